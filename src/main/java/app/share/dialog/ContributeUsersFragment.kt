/*
 * Shows a three-column grid of contributors taken from the GravityInfo in the fragment arguments,
 * or an empty-state layout when none qualify. newInstance packs the GravityInfo and a user id into
 * a Bundle, and onCreate reads them back into fields. onViewCreated then passes the GravityInfo to
 * bindContributeUsers once the view exists. bindContributeUsers filters the users, switches
 * between the empty layout and the RecyclerView, and wires a ContributorAdapter whose item clicks
 * open a profile. It also sets the list's bottom margin by comparing the stored user id with the
 * logged-in account.
 */
package app.share.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseAndroidXFragment
import app.storage.LoginAccountPrefs
import app.checkin.list.ContributorAdapter
import app.util.DensityUtils
import app.util.NavigationRouter
import app.widget.decoration.GridSpacingItemDecoration
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ContributeUser
import com.fenlatro.simul.model.GravityInfo
import com.fenlatro.simul.model.User

class ContributeUsersFragment : BaseAndroidXFragment() {
    /**
     * Created anew on each non-empty bind and stays null while the empty layout is shown.
     */
    private var contributeUsersAdapter: ContributorAdapter? = null

    private var gravityInfo: GravityInfo? = null
    /**
     * Compared with the logged-in account's id to choose the list's bottom margin; null when the
     * arguments lack it.
     */
    private var userId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            gravityInfo = it.getParcelable(GRAVITY_INFO)
            userId = it.getString(USER_ID)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_user_contributor_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run after inflation, since bindContributeUsers finds every view through
        // requireView().
        bindContributeUsers(gravityInfo)
    }

    /**
     * Public, so it can be called again with new data while the view exists; each call throws if
     * the view is gone, because all lookups use requireView().
     */
    fun bindContributeUsers(
        gravityInfo: GravityInfo?
    ) {
        // Keeps only contributors whose honorLevel is above zero, so levels 0, 2 and 5 yield two
        // entries; a null gravityInfo or contributor list gives null, which the check below treats
        // like an empty list.
        val users =
            gravityInfo?.contributeUsers?.filter { user -> user.contribute?.honorLevel!! > 0 }

        if (users.isNullOrEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.empty_layout)
                .setVisibility(View.VISIBLE)
            requireView().findViewById<RecyclerView>(R.id.recycler_view)
                .setVisibility(View.GONE)
        } else {
            requireView().findViewById<LinearLayout>(R.id.empty_layout)
                .setVisibility(View.GONE)
            requireView().findViewById<RecyclerView>(R.id.recycler_view)
                .setVisibility(View.VISIBLE)

            // Three columns, matching the span count given to the spacing decoration below.
            requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
                GridLayoutManager(getContext2(), 3)

            contributeUsersAdapter = ContributorAdapter(
                getContext2(),
                object : ContributorAdapter.OnContributorClickListener {
                    override fun onItemClick(position: Int, contributeUser: ContributeUser) {
                        // The nested user may be null; then type.toString() yields the string
                        // "null" and both ids are passed as null.
                        val user: User? = contributeUser.user?.user
                        NavigationRouter.openProfile(
                            activity,
                            user?.type.toString(),
                            user?.id,
                            user?.entityId
                        )
                    }
                })
            requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter =
                contributeUsersAdapter
            requireView().findViewById<RecyclerView>(R.id.recycler_view)
                .addItemDecoration(
                    GridSpacingItemDecoration(
                        3,
                        DensityUtils.dpToPx(context, 18f), false
                    )
                )

            // Receives the filtered list, not the raw contributeUsers.
            contributeUsersAdapter?.addContributors(users)
        }

        // Runs after either branch above, so the margins are set even when the grid is hidden. If
        // userId equals the logged-in id, the bottom margin is 0dp; otherwise it is 90dp. Two
        // nulls also count as equal, giving 0dp.
        if (userId == LoginAccountPrefs.getUser()?.id) {
            // The cast requires the RecyclerView's parent in the layout to be a FrameLayout.
            val layoutParams = requireView().findViewById<RecyclerView>(R.id.recycler_view)
                .layoutParams as FrameLayout.LayoutParams
            layoutParams.setMargins(
                DensityUtils.dpToPx(getContext2(), 32f),
                DensityUtils.dpToPx(getContext2(), 20f),
                DensityUtils.dpToPx(getContext2(), 32f),
                DensityUtils.dpToPx(getContext2(), 0f)
            )
            // Reassigning layoutParams makes the view lay out again with the changed margins.
            requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutParams = layoutParams
        } else {
            val layoutParams = requireView().findViewById<RecyclerView>(R.id.recycler_view)
                .layoutParams as FrameLayout.LayoutParams
            layoutParams.setMargins(
                DensityUtils.dpToPx(getContext2(), 32f),
                DensityUtils.dpToPx(getContext2(), 20f),
                DensityUtils.dpToPx(getContext2(), 32f),
                DensityUtils.dpToPx(getContext2(), 90f)
            )
            requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutParams = layoutParams
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object ContributeUsersFactory {
        /**
         * These keys are shared by newInstance and onCreate; renaming only one side loses the
         * value.
         */
        const val GRAVITY_INFO = "gravity_info"
        const val USER_ID = "user_id"

        /**
         * Storing values in the arguments Bundle lets them survive when the system re-creates the
         * fragment.
         */
        fun newInstance(
            gravityInfo: GravityInfo,
            userId: String
        ): ContributeUsersFragment {
            return ContributeUsersFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(GRAVITY_INFO, gravityInfo)
                    putString(USER_ID, userId)
                }
            }
        }
    }
}
