/*
 * Shows the users who contributed to a GravityInfo, or an empty hint when there are none. The
 * list's margins depend on whose profile it is. newInstance stores the GravityInfo and user id as
 * arguments, onCreate reads them back into fields, and onViewCreated passes the stored GravityInfo
 * to bindUsers. bindUsers switches between the empty hint and the list and sends item clicks to
 * NavigationRouter.openProfile. It then sets the list's margins by comparing the stored user id
 * with the logged-in account.
 */
package app.share.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseAndroidXFragment
import app.checkin.list.ContributeListAdapter
import app.storage.LoginAccountPrefs
import app.util.DensityUtils
import app.util.NavigationRouter
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ContributeUser
import com.fenlatro.simul.model.GravityInfo

class ContributeUserDialog : BaseAndroidXFragment() {
    private var userAdapter: ContributeListAdapter? = null
    /**
     * Both fields stay null when the dialog is built without arguments. bindUsers then shows the
     * empty hint and compares a null id.
     */
    private var gravityInfo: GravityInfo? = null
    private var userId: String? = null

    companion object Factory {
        fun newInstance(gravityInfo: GravityInfo, userId: String): ContributeUserDialog {
            val dialog = ContributeUserDialog()
            val bundle = Bundle()
            bundle.putParcelable("gravity_info", gravityInfo)
            bundle.putString("user_id", userId)
            dialog.arguments = bundle
            return dialog
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            gravityInfo = it.getParcelable("gravity_info")
            userId = it.getString("user_id")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_contribute_user, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindUsers(gravityInfo)
    }

    fun bindUsers(gravityInfo: GravityInfo?) {
        // A null gravityInfo, a null contributeUsers and an empty contributeUsers all take the
        // empty branch.
        if (gravityInfo?.contributeUsers.isNullOrEmpty()) {
            val emptyTips = requireView().findViewById<TextView>(R.id.empty_tips)
            emptyTips.visibility = View.VISIBLE

            val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)
            recyclerView.visibility = View.GONE
        } else {
            val emptyTips = requireView().findViewById<TextView>(R.id.empty_tips)
            emptyTips.visibility = View.GONE

            val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)
            recyclerView.visibility = View.VISIBLE
            recyclerView.layoutManager = LinearLayoutManager(getContext2())
            userAdapter = ContributeListAdapter(getContext2(), object : ContributeListAdapter.OnItemClickListener {
                override fun onItemClick(position: Int, contributeUser: ContributeUser) {
                    // Fields along the user chain may be null. A null type reaches openProfile as
                    // the text "null", and null ids are passed through unchanged.
                    NavigationRouter.openProfile(activity,
                        contributeUser.user?.user?.type.toString(),
                        contributeUser.user?.user?.id,
                        contributeUser.user?.user?.entityId
                    )
                }
            })
            recyclerView.adapter = userAdapter
            // This branch is reached only when the list was non-empty at the check above, which
            // the !! relies on.
            userAdapter?.submitUsers(gravityInfo?.contributeUsers!!)
        }

        // A local copy of the field gives the comparison a stable value. If both this id and the
        // logged-in user's id are null, they compare equal and the own-profile margins apply.
        val userId = userId
        // the own profile gets no bottom margin
        if (userId == LoginAccountPrefs.getUser()?.id) {
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)
            // The cast requires the RecyclerView's parent to be a FrameLayout, or it throws
            // ClassCastException. The top margin is 20 in both branches; the bottom margin is 0
            // here and 90 in the other branch. Reassigning layoutParams makes the change take
            // effect.
            val params = recyclerView.layoutParams as FrameLayout.LayoutParams
            params.setMargins(
                DensityUtils.dp2px2(getContext2(), 0F), DensityUtils.dp2px2(getContext2(), 20F),
                DensityUtils.dp2px2(getContext2(), 0F), DensityUtils.dp2px2(getContext2(), 0F)
            )
            recyclerView.layoutParams = params
        } else {
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)
            val params = recyclerView.layoutParams as FrameLayout.LayoutParams
            params.setMargins(
                DensityUtils.dp2px2(getContext2(), 0F), DensityUtils.dp2px2(getContext2(), 20F),
                DensityUtils.dp2px2(getContext2(), 0F), DensityUtils.dp2px2(getContext2(), 90F)
            )
            recyclerView.layoutParams = params
        }
    }
}
