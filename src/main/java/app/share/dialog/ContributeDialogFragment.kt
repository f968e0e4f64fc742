/*
 * Shows a bottom-style dialog that lets the signed-in user support an artist, venue or brand
 * profile, with actions loaded as a list of configs. The factory packs up to three profiles into
 * the arguments, onCreate picks the target user and entity from the first non-null one, and
 * onViewCreated builds the list and requests the support data. View-model results flow back
 * through observers registered in getViewModelList, which fill the adapter, update the follow
 * relation or open a moment. The adapter and relation are shared between those observers and the
 * click handler, so results must arrive only after the view has been created.
 */
package app.share.dialog

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fenlatro.simul.R
import com.fenlatro.simul.model.ArtistProfile
import com.fenlatro.simul.model.BrandProfile
import com.fenlatro.simul.model.ContributeConfig
import com.fenlatro.simul.model.Rl
import com.fenlatro.simul.model.VenueProfile
import com.fenlatro.simul.view.moment.MomentDetailActivity
import com.fenlatro.simul.view.publish.PublishFeelingActivity

import app.common.arch.mvvm.ApiException
import app.storage.LoginAccountPrefs
import app.base.BaseViewFragment
import app.core.viewmodel.EventViewModel
import app.checkin.list.ContributeConfigAdapter
import app.util.DensityUtils
import app.util.ToastUtils
import app.util.buildThumbnailUrl
import app.viewmodel.ContributeViewModel
import app.viewmodel.MomentViewModel
import app.viewmodel.ProfileViewModel
import app.widget.transform.CircleTransform
import com.squareup.picasso.Picasso

import kotlin.jvm.JvmStatic

class ContributeDialogFragment : BaseViewFragment() {

    companion object Factory {
        @JvmStatic
        fun newInstance(
            artistProfile: ArtistProfile? = null,
            venueProfile: VenueProfile? = null,
            brandProfile: BrandProfile? = null
        ): ContributeDialogFragment {
            // Any of the three profiles may be null; null values are still stored under their
            // keys, and onCreate treats a missing profile as absent.
            return ContributeDialogFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("artist_profile", artistProfile)
                    putParcelable("venue_profile", venueProfile)
                    putParcelable("brand_profile", brandProfile)
                }
            }
        }
    }

    private var artistProfile: ArtistProfile? = null
    private var venueProfile: VenueProfile? = null
    private var brandProfile: BrandProfile? = null
    /**
     * Id of the profile's entity, sent to the publish screen with profileType for the "Post"
     * action.
     */
    private var entityId: String? = null
    /**
     * Id of the profile's user; it drives the support, moment and follow requests.
     */
    private var userId: String? = null
    /**
     * Follow relation from the latest support result; the follow-status observer updates it in
     * place, so the support result must arrive first or the non-null assertion throws.
     */
    private var relation: Rl? = null
    private var profileType: Int = 0
    /**
     * Set by the "Simul" or "Comment" action and read when the moment result arrives, so the
     * detail screen opens in comment mode only after "Comment"; it is reset once a screen is
     * launched.
     */
    private var commentMode: Boolean = false

    private lateinit var growViewModel: ContributeViewModel
    private lateinit var userViewModel: ProfileViewModel
    private lateinit var momentViewModel: MomentViewModel
    private lateinit var contributeConfigAdapter: ContributeConfigAdapter

    /**
     * Error observers are stateless singletons, so one instance can be shared across fragment
     * instances; only the user errors include the code.
     */
    private object UserErrorObserver : Observer<ApiException> {
        override fun onChanged(t: ApiException) {
            ToastUtils.showToast("${t.code}:${t.message}")
        }
    }

    private object GrowErrorObserver : Observer<ApiException> {
        override fun onChanged(t: ApiException) {
            ToastUtils.showToast("${t.message}")
        }
    }

    private object MomentErrorObserver : Observer<ApiException> {
        override fun onChanged(t: ApiException) {
            ToastUtils.showToast("${t.message}")
        }
    }

    /**
     * Creates the three view models and registers every observer here; each observer touches
     * contributeConfigAdapter, which is only assigned in onViewCreated.
     */
    override fun getViewModelList(): List<EventViewModel> {
        return mutableListOf<EventViewModel>().also { list ->
            userViewModel = getViewModel(ProfileViewModel::class.javaObjectType)
            list.add(userViewModel)
            userViewModel.getFollowStatus().observe(
                this,
                Observer {
                    // Copies just the follow status into the existing relation and pushes it to
                    // the adapter so the follow row can redraw.
                    relation!!.followStatus = it.followStatus
                    contributeConfigAdapter.setRelation(relation!!)
                }
            )
            userViewModel.getErrors().observe(this, UserErrorObserver)

            growViewModel = getViewModel(ContributeViewModel::class.javaObjectType)
            list.add(growViewModel)
            growViewModel.support.observe(
                this,
                Observer {
                    val valText = requireView().findViewById<TextView>(R.id.gravity_val_text)
                    // Shows the contributed value, or "null" in the text when the support result
                    // has no contribute block.
                    valText.text = "已贡献引力 ${it.contribute?.contributeVal}"
                    relation = it.rl
                    contributeConfigAdapter.setRelation(relation!!)
                    // Both rl and contributeConfigs must be non-null in the support result,
                    // otherwise the assertions throw.
                    contributeConfigAdapter.replaceConfigs(it.contributeConfigs!!)
                }
            )
            growViewModel.error.observe(this, GrowErrorObserver)

            momentViewModel = getViewModel(MomentViewModel::class.javaObjectType)
            list.add(momentViewModel)
            momentViewModel.userMoments.observe(
                this,
                Observer { userMoments ->
                    // Opens the first post or feeling of the user's moments
                    val moments =
                        userMoments.filter { it.type == "POST" || it.type == "FEELING" }
                    // Only POST and FEELING entries count; other moment types are ignored, and an
                    // empty result just shows a toast.
                    if (moments.isEmpty()) {
                        ToastUtils.showToast("TA还未发过任何感受和动态哦")
                    } else {
                        // Only the first matching moment in list order is opened; the id comes
                        // from the nested post or feeling and may be null if that block is
                        // missing.
                        when (moments[0].type) {
                            "POST" -> {
                                val intent = Intent(activity, MomentDetailActivity::class.java)
                                intent.putExtra("id", moments[0].post?.post?.id)
                                intent.putExtra("type", moments[0].type)
                                intent.putExtra("comment", commentMode)
                                startActivity(intent)
                                // Reset before dismissing so a later moment result does not reuse
                                // comment mode.
                                commentMode = false
                                dismiss()
                            }
                            "FEELING" -> {
                                val intent = Intent(activity, MomentDetailActivity::class.java)
                                intent.putExtra("id", moments[0].feeling?.feeling?.id)
                                intent.putExtra("type", moments[0].type)
                                intent.putExtra("comment", commentMode)
                                startActivity(intent)
                                commentMode = false
                                dismiss()
                            }
                        }
                    }
                }
            )
            momentViewModel.errors.observe(this, MomentErrorObserver)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            artistProfile = it.getParcelable("artist_profile")
            venueProfile = it.getParcelable("venue_profile")
            brandProfile = it.getParcelable("brand_profile")
            // The first non-null profile wins in artist, venue, brand order, the same order used
            // for profileType.
            entityId =
                artistProfile?.user?.entityId ?: venueProfile?.user?.entityId
                        ?: brandProfile?.user?.entityId
            userId =
                artistProfile?.user?.id ?: venueProfile?.user?.id ?: brandProfile?.user?.id
            // Maps the profile kind to 1, 2 or 3, or 0 when none was given; if both artist and
            // venue are passed, artist wins and the type is 1.
            profileType = when {
                artistProfile != null -> 1
                venueProfile != null -> 2
                brandProfile != null -> 3
                else -> 0
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_dialog_profile_contribute, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val nameView = requireView().findViewById<TextView>(R.id.name_text)
        nameView.text = LoginAccountPrefs.user?.nickname

        // Level 1 and 2 get different badges at the end of the name; any other level, or no
        // signed-in user, clears the drawables.
        when (LoginAccountPrefs.user?.vipLevel) {
            1 -> {
                nameView.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.drawable.ic_user_level_vip_single, 0
                )
            }
            2 -> {
                nameView.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.drawable.ic_user_level_vip_system, 0
                )
            }
            else -> {
                nameView.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, 0, 0
                )
            }
        }

        // The pixel size is used for both thumbnail dimensions; if it comes out as 90 the request
        // asks for "90x90".
        val avatarImageSize =
            DensityUtils.dp2px(getContext2(), 30F)
        val requestBuilder = Picasso.get().load(
            LoginAccountPrefs.user?.avatarUrl()
                ?.buildThumbnailUrl("${avatarImageSize}x${avatarImageSize}", "${avatarImageSize}x${avatarImageSize}")
        )
        requestBuilder.transform(CircleTransform())
        val imageView = requireView().findViewById<ImageView>(R.id.avatar_image)
        requestBuilder.into(imageView)

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(getContext2())
        val divider = DividerItemDecoration(getContext2(), DividerItemDecoration.VERTICAL)
        val drawable = ContextCompat.getDrawable(getContext2(), R.drawable.color_divider)
        // The divider drawable is asserted non-null, so the color_divider resource must exist.
        divider.setDrawable(drawable!!)
        recyclerView.addItemDecoration(divider)
        contributeConfigAdapter = ContributeConfigAdapter(getContext2(), object : ContributeConfigAdapter.ContributeConfigClickListener {
            override fun onConfigClick(
                position: Int,
                contributeConfig: ContributeConfig
            ) {
                // Each action type is matched by exact string; unknown types do nothing.
                when (contributeConfig.type) {
                    "Simul" -> {
                        commentMode = false
                        // "Simul" and "Comment" both load the user's moments and differ only in
                        // commentMode, which the moment observer reads to build the intent; userId
                        // must be non-null here.
                        momentViewModel.loadUserMoments(false, userId!!)
                    }
                    "Comment" -> {
                        commentMode = true
                        momentViewModel.loadUserMoments(false, userId!!)
                    }
                    "Post" -> {
                        val intent = Intent(activity, PublishFeelingActivity::class.java)
                        // The publish screen receives the support flag with the profile type and
                        // entity id from onCreate.
                        intent.putExtra("support", true)
                        intent.putExtra("type", profileType)
                        intent.putExtra("id", entityId)
                        startActivity(intent)
                        dismiss()
                    }
                    "Follow" -> {
                        // The result comes back through the follow-status observer, which needs
                        // relation already set from the support load.
                        userViewModel.followUser(userId!!)
                    }
                    "SharePage" -> {
                        // Opens the share card as a child dialog, passing the inner entity of
                        // whichever profile was given.
                        ShareCardFragment
                            .newInstance(artistProfile?.artist, venueProfile?.venue, brandProfile?.brand)
                            .show(childFragmentManager, "b_profile_share")
                    }
                }
            }
        })
        recyclerView.adapter = contributeConfigAdapter

        val cancel = requireView().findViewById<TextView>(R.id.cancel)
        cancel.setOnClickListener {
            dismiss()
        }

        // Support data is requested only when a user id was found, so with no profile the list
        // stays empty.
        if (!userId.isNullOrEmpty()) {
            growViewModel.loadSupport(userId!!)
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }
}
