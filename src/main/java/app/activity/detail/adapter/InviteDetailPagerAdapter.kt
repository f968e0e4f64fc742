/*
 * Pages through a fixed list of invites, building one InviteDetailFragment for each position from
 * the invite at that index.
 */
package app.activity.detail.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.invite.dialog.InviteDetailFragment
import com.fenlatro.simul.model.InviteDetail
import androidx.fragment.app.FragmentPagerAdapter

/**
 * The fragment manager must not be null; the !! throws otherwise.
 */
class InviteDetailPagerAdapter(fragmentManager: FragmentManager?, private val inviteDetails:List<InviteDetail>) : FragmentPagerAdapter(fragmentManager!!) {

    override fun getItem(position: Int): Fragment {
        return InviteDetailFragment.newInstance(inviteDetails[position])
    }

    override fun getCount(): Int {
        return inviteDetails.size
    }

}
