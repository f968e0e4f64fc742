/*
 * Built through newInstance, which parcels the user into the arguments. onViewCreated reads the
 * user back, fills the inflated fragment_map_user views and makes the whole view the tap target.
 */
package com.fenlatro.simul.view.nearby

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.util.buildThumbnailUrl
import com.fenlatro.simul.R
import com.fenlatro.simul.model.User
import com.fenlatro.simul.view.user.UserProfileActivity
import com.squareup.picasso.Picasso

/**
 * 地图底部弹层里的用户：头像、昵称和信号，点击进入TA的主页。
 */
class UserProfileFragment : Fragment() {

    companion object {
        fun newInstance(user: User): UserProfileFragment = UserProfileFragment().apply {
            arguments = Bundle().apply { putParcelable("user", user) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_map_user, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without a user, the layout keeps its default content and no click listener is set.
        val user = requireArguments().getParcelable<User>("user") ?: return
        view.findViewById<TextView>(R.id.nickname_text).text = user.nickname
        // A blank or missing sign sets null text, which clears the field; any other sign is
        // wrapped in quotes.
        view.findViewById<TextView>(R.id.signal_text).text = user.sign?.takeIf { it.isNotBlank() }?.let { "“$it”" }
        user.avatarUrl?.takeIf { it.isNotBlank() }?.let {
            // The placeholder shows while loading. With no avatar url nothing is loaded, and the
            // layout's own image stays.
            Picasso.get().load(it.buildThumbnailUrl()).placeholder(R.drawable.avatar_default)
                .into(view.findViewById<ImageView>(R.id.avatar_image))
        }
        // The profile is opened by the user's id alone.
        view.setOnClickListener { UserProfileActivity.start(activity, user.id) }
    }
}
