/*
 * Shows a dismissible artist card built from an ArtistProfile passed in the fragment arguments,
 * choosing its layout by whether the current user follows the artist. newInstance stores the
 * profile, onCreate reads it back, and onViewCreated checks it and asks ProfileViewModel for the
 * follow status. getViewModelList creates both view models and attaches every observer, so it must
 * run before onViewCreated uses userViewModel. When the status arrives, a non-zero value fills the
 * followed layout and requests the artist's activities, which ArtistViewModel returns for a
 * horizontal list. A zero value fills the unfollowed layout with tags, summary and a follow
 * button.
 */
package app.share.dialog

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.model.Artist
import com.fenlatro.simul.model.ArtistProfile
import com.fenlatro.simul.model.FollowStatus
import com.fenlatro.simul.view.activity.ActivityDetailActivity
import com.fenlatro.simul.view.artist.ArtistProfileActivity
import de.hdodenhof.circleimageview.CircleImageView
import app.activity.list.ActivityCardAdapter
import app.base.BaseViewFragment
import app.common.arch.mvvm.ApiException
import app.core.viewmodel.EventViewModel
import app.util.ToastUtils
import app.viewmodel.ArtistViewModel
import app.viewmodel.ProfileViewModel
import java.util.ArrayList
import com.squareup.picasso.Picasso
import androidx.recyclerview.widget.DividerItemDecoration

/**
 * Both layouts live in one inflated view and are switched by visibility; every lookup goes through
 * requireView(), so observers must only fire while the view exists.
 */
class ArtistDetailFragment : BaseViewFragment() {

    /**
     * Stays null when no arguments were given or the parcel was absent; onViewCreated reports that
     * case with a toast instead of loading anything.
     */
    private var profile: ArtistProfile? = null
    private lateinit var userViewModel: ProfileViewModel
    private lateinit var artistViewModel: ArtistViewModel
    private val activityClickListener = ActivityClickHandler()
    /**
     * Assigned only in onViewCreated when the profile has an artist, which is also the only path
     * that requests the follow status, so the status observer sees it initialised.
     */
    private lateinit var artist: Artist


    companion object {
        @JvmStatic
        fun newInstance(profile: ArtistProfile?): ArtistDetailFragment {
            return ArtistDetailFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("artist_detail", profile)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            profile = it.getParcelable("artist_detail")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.bottom_share_overwrite_dialog_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Three outcomes: a profile with an artist and a non-empty userId starts the follow-status
        // load, a missing userId shows one toast, and a missing profile or artist shows the other,
        // leaving the progress bar visible.
        profile?.let {
            if (it.artist != null) {
                artist = it.artist!!
               if (!TextUtils.isEmpty(artist.userId)) {
                   // userViewModel is lateinit, so this throws unless getViewModelList has already
                   // assigned it.
                   userViewModel.loadFollowStatus(artist.userId!!)
               } else {
                   ToastUtils.showToast("艺术家ID不存在，请检查")
               }
            } else {
                ToastUtils.showToast("缺少艺术家信息，请检查")
            }
        } ?: ToastUtils.showToast("缺少艺术家信息，请检查")
    }

    /**
     * Returns both view models so the base class can manage them, and registers observers with the
     * fragment as owner, so they stay registered for the fragment's whole lifecycle.
     */
    override fun getViewModelList(): List<EventViewModel>? {
        val list = ArrayList<EventViewModel>()
        userViewModel = getViewModel(ProfileViewModel::class.java)
        artistViewModel = getViewModel(ArtistViewModel::class.java)
        list.add(userViewModel)
        list.add(artistViewModel)

        userViewModel.getFollowStatus().observe(this, object : Observer<FollowStatus> {
            override fun onChanged(status: FollowStatus) {
                requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                // Any non-zero status counts as followed: 0 shows the unfollowed layout, while 1
                // or 2 both show the followed one.
                if (status.followStatus != 0) {
                    requireView().findViewById<LinearLayout>(R.id.followed_layout).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.unfollowed_layout).visibility = View.GONE
                    // Logo is loaded from its URL by Picasso; an empty or null logo falls back to
                    // the bundled default avatar.
                    if (!TextUtils.isEmpty(artist.logo)) {
                        Picasso.get().load(artist.logo)
                            .into(requireView().findViewById<CircleImageView>(R.id.artist_avatar1))
                    } else {
                        requireView().findViewById<CircleImageView>(R.id.artist_avatar1).setImageResource(R.drawable.default_avatar)
                    }
                    // A null name shows the fixed placeholder text; an empty but non-null name is
                    // shown as empty.
                    requireView().findViewById<TextView>(R.id.artist_name1).text = artist.name ?: "无名氏"
                    // Only vipLevel 1 gets the trailing badge; every other value clears the
                    // compound drawables, so a redraw after a level change leaves no stale badge.
                    if (artist.vipLevel == 1) {
                        requireView().findViewById<TextView>(R.id.artist_name1)
                            .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.v, 0)
                    } else {
                        requireView().findViewById<TextView>(R.id.artist_name1)
                            .setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    }
                    // if vip_title is not empty
                    if (artist.vipTitle != null && !TextUtils.isEmpty(artist.vipTitle!!.trim())) {
                        requireView().findViewById<TextView>(R.id.artist_vip_title1).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.artist_vip_title1).text = artist.vipTitle
                    } else {
                        requireView().findViewById<TextView>(R.id.artist_vip_title1).visibility = View.GONE
                    }
                    // setOnClickListener replaces any earlier listener, so repeated status
                    // emissions do not stack handlers.
                    requireView().findViewById<LinearLayout>(R.id.to_artist_detail)
                        .setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                // Dismissing first closes the card before the profile screen
                                // opens; artist.id may be null and is passed through unchanged.
                                dismiss()
                                ArtistProfileActivity.start(activity, artist.id)
                            }
                        })
                    requireView().findViewById<TextView>(R.id.cancel_text)
                        .setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                dismiss()
                            }
                        })

                    // Activities are requested only in the followed state; the unfollowed branch
                    // never fills the recycler view.
                    artistViewModel.loadArtistActivities(false, artist.id!!, "All")
                } else {
                    requireView().findViewById<LinearLayout>(R.id.unfollowed_layout).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.followed_layout).visibility = View.GONE
                    if (!TextUtils.isEmpty(artist.logo)) {
                        Picasso.get().load(artist.logo)
                            .into(requireView().findViewById<CircleImageView>(R.id.artist_avatar))
                    } else {
                        requireView().findViewById<CircleImageView>(R.id.artist_avatar).setImageResource(R.drawable.default_avatar)
                    }
                    requireView().findViewById<TextView>(R.id.artist_name).text = artist.name ?: "无名氏"
                    if (artist.vipLevel == 1) {
                        requireView().findViewById<TextView>(R.id.artist_name)
                            .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.v, 0)
                    } else {
                        requireView().findViewById<TextView>(R.id.artist_name)
                            .setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    }
                    // if vip_title is not empty
                    if (artist.vipTitle != null && !TextUtils.isEmpty(artist.vipTitle!!.trim())) {
                        requireView().findViewById<TextView>(R.id.artist_vip_title).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.artist_vip_title).text = artist.vipTitle
                    } else {
                        requireView().findViewById<TextView>(R.id.artist_vip_title).visibility = View.GONE
                    }
                    // if tags is not empty
                    if (profile!!.user != null && (profile!!.user!!.tags != null && !TextUtils.isEmpty(profile!!.user!!.tags!!.trim()))) {
                        requireView().findViewById<TextView>(R.id.artist_tags).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.artist_tags).text = profile!!.user!!.tags
                    } else {
                        requireView().findViewById<TextView>(R.id.artist_tags).visibility = View.GONE
                    }
                    // if summary is not empty
                    if (artist.abstractInfo != null && !TextUtils.isEmpty(artist.abstractInfo!!.trim())) {
                        requireView().findViewById<TextView>(R.id.artist_summary).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.artist_summary).text = artist.abstractInfo
                    } else {
                        requireView().findViewById<TextView>(R.id.artist_summary).visibility = View.GONE
                    }
                    requireView().findViewById<TextView>(R.id.to_detail)
                        .setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                dismiss()
                                ArtistProfileActivity.start(activity, artist.id)
                            }
                        })
                    // The button is disabled on tap to block repeat requests; in the code shown it
                    // is re-enabled only by the error observer below.
                    requireView().findViewById<Button>(R.id.follow_button)
                        .setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                requireView().findViewById<Button>(R.id.follow_button).isEnabled = false
                                // userId was checked non-empty in onViewCreated before this layout
                                // could appear, so the assertion holds here.
                                userViewModel.followUser(artist.userId!!)
                            }
                        })
                    requireView().findViewById<TextView>(R.id.cancel_text)
                        .setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                dismiss()
                            }
                        })
                }
            }

        })

        // Any follow-status or follow failure hides the progress bar, re-enables the follow button
        // and toasts the message.
        userViewModel.getErrors().observe(this, object : Observer<ApiException> {
            override fun onChanged(e: ApiException) {
                requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                requireView().findViewById<Button>(R.id.follow_button).isEnabled = true
                ToastUtils.showToast(e.message.toString())
            }
        })

        // The emitted value is cast without checking its element type; null and an empty list are
        // treated the same way.
        artistViewModel.activityListData.observe(this, object : Observer<Any> {
            override fun onChanged(data: Any?) {
                renderActivities(data as List<ActivityDetail>?)
            }

            private fun renderActivities(activityList: List<ActivityDetail>?) {
                // Empty result: the tip text replaces the list, so a later empty emission also
                // hides a previously shown list.
                if (activityList == null || activityList.isEmpty()) {
                    requireView().findViewById<TextView>(R.id.empty_tips).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.empty_tips).text = "该艺术家最近没有活动哦"
                    requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                } else {
                    requireView().findViewById<TextView>(R.id.empty_tips).visibility = View.GONE
                    requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                    // A new horizontal layout manager and adapter are created on every non-empty
                    // emission, replacing the previous ones.
                    requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
                        LinearLayoutManager(getContext2(), LinearLayoutManager.HORIZONTAL, false)
                    // The count check keeps repeated emissions from adding another divider each
                    // time; only the first non-empty render adds one.
                    if (requireView().findViewById<RecyclerView>(R.id.recycler_view).itemDecorationCount == 0) {
                        val itemDecoration = DividerItemDecoration(getContext2(), LinearLayout.HORIZONTAL)
                        itemDecoration.setDrawable(resources.getDrawable(R.drawable.divider_vertical_empty))
                        requireView().findViewById<RecyclerView>(R.id.recycler_view)
                            .addItemDecoration(itemDecoration)
                    }
                    // Each card click is routed to the single ActivityClickHandler held in
                    // activityClickListener.
                    val adapter = ActivityCardAdapter(getContext2(), activityClickListener)
                    adapter.setData(activityList)
                    requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
                }
            }
        })

        // One shared ErrorObserver instance serves every subscription, since it keeps no state of
        // its own.
        artistViewModel.errorData.observe(this, ErrorObserver.instance)
        return list
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    // class for receiving click activity event
    private inner class ActivityClickHandler : ActivityCardAdapter.OnItemClickListener {
        /**
         * Opens the activity screen for the clicked item's inner activity id, which may be null;
         * the position argument is not used.
         */
        override fun onItemClick(position: Int, item: ActivityDetail) {
            ActivityDetailActivity.start(activity, item.activity?.id, null)
        }
    }

    // class for receiving error event.
    private class ErrorObserver : Observer<ApiException> {
        override fun onChanged(e: ApiException?) {
            // Shows the exception message as a toast; a null message becomes the text "null"
            // through toString.
            ToastUtils.showToast(e!!.message.toString())
        }

        companion object {
            val instance = ErrorObserver()
        }
    }

}
