/*
 * Shows a customer-service contact dialog that can be dismissed with the back button or the close
 * icon, but not by tapping outside. getViewModel registers observers for the contact and for
 * errors, and onViewCreated then starts the fetch. When a contact arrives, showContactInfo fills
 * in the WeChat id and the nickname texts and wires up the chat button. The chat button opens a
 * private conversation unless the other-login flag is set.
 */
package app.share.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import app.common.arch.mvvm.ApiException
import app.base.BaseSupportFragment
import app.storage.SimulDataPrefs
import app.core.viewmodel.EventViewModel
import app.util.ToastUtils
import app.viewmodel.ContributeViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.model.CsContact
import io.rong.imkit.RongIM
import io.rong.imlib.model.Conversation

class ContactDialog2 : BaseSupportFragment() {
    /**
     * Assigned only in getViewModel, and used by onViewCreated, so getViewModel must have run
     * before the view is created or access throws UninitializedPropertyAccessException.
     */
    private lateinit var growViewModel: ContributeViewModel

    override fun getViewModel(): EventViewModel {
        growViewModel = getViewModel(ContributeViewModel::class.java)
        // Each emitted contact rewrites the texts and rebinds the chat button, so a repeated load
        // simply overwrites the earlier values.
        growViewModel.csContact.observe(this, Observer { csContact: CsContact ->
            showContactInfo(csContact)
        })
        growViewModel.error.observe(this, ErrorToastObserver())
        return growViewModel
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Back press cancels the dialog but an outside tap does not, and the transparent window
        // background lets the layout's own shape show instead of the default dialog frame.
        val window = dialog?.window
        dialog?.setCancelable(true)
        dialog?.setCanceledOnTouchOutside(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return inflater.inflate(R.layout.dialog_contact2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only starts the request; the result comes back through the csContact observer registered
        // in getViewModel.
        growViewModel.loadCsContact()
        requireView().findViewById<ImageView>(R.id.close_image)
            .setOnClickListener(View.OnClickListener { v: View -> this.dismiss() })
    }

    private fun showContactInfo(contact: CsContact) {
        val wxId = contact.contact.wxId
        // With a three-character id the builder holds eight characters, so the span covers indices
        // 5 to 8. SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the colour.
        val wxText = SpannableStringBuilder("客服微信：$wxId")
        // highlight the id that follows the five-character label
        wxText.setSpan(
            ForegroundColorSpan(Color.parseColor("#FFED5167")),
            5, wxText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        requireView().findViewById<TextView>(R.id.wx_text).setText(wxText)
        requireView().findViewById<TextView>(R.id.simul_text).setText("或APP内私信「" + contact.user?.nickname + "」品牌号。")
        requireView().findViewById<Button>(R.id.chat_button).setText("和「" + contact.user?.nickname + "」聊聊")
        requireView().findViewById<Button>(R.id.chat_button).setOnClickListener(View.OnClickListener { v: View? ->
            // chatting is blocked while the account is signed in on another client
            if (SimulDataPrefs.getBoolean("other_login")) {
                ToastUtils.showToast("该账号已在其他客户端登录，暂不能聊天")
            } else {
                // The user id travels both as the conversation target and as an extra in this
                // bundle.
                val bundle = Bundle()
                bundle.putString("user_id", contact.user?.id)
                RongIM.getInstance().startConversation(
                    getContext2(),
                    Conversation.ConversationType.PRIVATE,
                    contact.user?.id,
                    contact.user?.nickname,
                    bundle
                )
                // The dialog closes only after a conversation starts; in the blocked case it stays
                // open after the toast.
                dismiss()
            }
        })
    }

    companion object {
        /**
         * Takes no arguments, because all content is fetched after the view is created.
         */
        fun newInstance(): ContactDialog2 {
            return ContactDialog2()
        }
    }

    /**
     * Turns each emitted API error into a toast showing its message text.
     */
    internal class ErrorToastObserver : Observer<ApiException?> {
        override fun onChanged(error: ApiException?) {
            ToastUtils.showToast(error!!.message.toString())
        }
    }
}
