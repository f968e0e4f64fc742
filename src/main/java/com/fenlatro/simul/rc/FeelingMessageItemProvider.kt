/*
 * Renders chat messages that carry a FeelingMessage as a card, and opens a detail screen when one
 * is tapped. The chat framework calls newView to inflate the layout and store a ViewHolder in the
 * view's tag. bindView then casts that holder back to fill in the author, the activity name and a
 * feeling preview chosen by the feeling's type, so newView must run before bindView for any view.
 */
package com.fenlatro.simul.rc

import android.content.Context
import android.content.Intent
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import de.hdodenhof.circleimageview.CircleImageView
import com.squareup.picasso.Picasso
import io.rong.imkit.model.ProviderTag
import io.rong.imkit.model.UIMessage
import io.rong.imkit.widget.provider.IContainerItemProvider
import com.fenlatro.simul.R

@ProviderTag(messageContent = FeelingMessage::class)
class FeelingMessageItemProvider:IContainerItemProvider.MessageProvider<FeelingMessage>() {
    /**
     * Starts the detail screen only when the shared item has an activity; otherwise it returns
     * without doing anything. The feeling id is added only when a feeling exists, so the receiver
     * may get activity_id alone.
     */
    override fun onItemClick(view: View, position: Int, feelingMessage: FeelingMessage, mge: UIMessage?) {
        val intent = Intent("com.fenlatro.simul.intent.action.ACTIVITY_DETAIL")
        // Limits the implicit action to this app's own package so that only this app's components
        // can resolve it.
        intent.`package` = view.context.packageName
        val activity = feelingMessage.share?.activity ?: return
        intent.putExtra("activity_id", activity.id)
        feelingMessage.share?.feeling?.let { intent.putExtra("feeling_id", it.id) }
        view.context.startActivity(intent)
    }

    override fun bindView(view: View, position: Int, feelingMessage: FeelingMessage, message: UIMessage) {
        val holder = view.tag as ViewHolder
        holder.nameText.text = feelingMessage.share?.authorUser?.nickname
        holder.activityNameText.text = feelingMessage.share?.activity?.name
        // A null or empty avatar URL falls back to the bundled default avatar drawable.
        if (TextUtils.isEmpty(feelingMessage.share?.authorUser?.avatarUrl)){
            holder.avatarImage.setImageResource(R.drawable.ic_default_avatar_feeling)
        }else{
            Picasso.get().load(feelingMessage.share?.authorUser?.avatarUrl).into(holder.avatarImage)
        }
        // Nothing more is shown when the shared item carries no feeling
        if (feelingMessage.share?.feeling != null) {
            // The type picks the preview. TEXT shows the text layout over the activity cover,
            // IMAGE and VIDEO show the feeling thumbnail with the play icon only for VIDEO, and
            // any other type shows just the activity cover.
            when(feelingMessage.share?.feeling?.type){
                "TEXT"->{
                    holder.playImage.visibility = View.GONE
                    holder.textFeelingLayout.visibility = View.VISIBLE
                    holder.feelingText.text = feelingMessage.share!!.feeling!!.content
                    Picasso.get().load(feelingMessage.share?.activity?.coverUrl).into(holder.feelingImage)
                }
                "IMAGE"->{
                    holder.playImage.visibility = View.GONE
                    holder.textFeelingLayout.visibility = View.GONE
                    // The thumbnail loads only when its URL is non-empty; otherwise the image view
                    // keeps whatever drawable it already holds.
                    if (!TextUtils.isEmpty(feelingMessage.share!!.feeling!!.thumbnailUrl)){
                        Picasso.get().load(feelingMessage.share!!.feeling!!.thumbnailUrl).into(holder.feelingImage)
                    }
                }
                "VIDEO"->{
                    holder.playImage.visibility = View.VISIBLE
                    holder.textFeelingLayout.visibility = View.GONE
                    if (!TextUtils.isEmpty(feelingMessage.share!!.feeling!!.thumbnailUrl)){
                        Picasso.get().load(feelingMessage.share!!.feeling!!.thumbnailUrl).into(holder.feelingImage)
                    }
                }
                else->{
                    holder.playImage.visibility = View.GONE
                    holder.textFeelingLayout.visibility = View.GONE
                    Picasso.get().load(feelingMessage.share?.activity?.coverUrl).into(holder.feelingImage)
                }
            }
        }

    }

    override fun newView(context: Context, group: ViewGroup): View {
        // Inflates without a parent; the holder stored in the tag below is what bindView casts
        // back.
        val view = LayoutInflater.from(context).inflate(R.layout.item_feeling_message,null)
        val holder = ViewHolder()
        holder.avatarImage = view.findViewById(R.id.avatarImage)
        holder.nameText = view.findViewById(R.id.nameText)
        holder.activityNameText = view.findViewById(R.id.activityNameText)
        holder.feelingImage = view.findViewById(R.id.feedImage)
        holder.playImage = view.findViewById(R.id.playImage)
        holder.textFeelingLayout = view.findViewById(R.id.textFeelingLayout)
        holder.feelingText = view.findViewById(R.id.feelingText)
        view.tag = holder
        return view
    }

    /**
     * Every field is lateinit and assigned only in newView, so reading one before then throws
     * UninitializedPropertyAccessException.
     */
    class ViewHolder{
        lateinit var avatarImage: CircleImageView
        lateinit var nameText: TextView
        lateinit var activityNameText: TextView
        lateinit var feelingImage: ImageView
        lateinit var playImage: ImageView
        lateinit var textFeelingLayout: LinearLayout
        lateinit var feelingText: TextView
    }

    /**
     * Returns the same fixed label for every message, whatever its content.
     */
    override fun getContentSummary(feelingMessage: FeelingMessage): Spannable {
        return SpannableString("[感受信息]")
    }
}
