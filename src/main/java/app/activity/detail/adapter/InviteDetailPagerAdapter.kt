package app.activity.detail.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.invite.dialog.InviteDetailFragment
import com.fenlatro.simul.model.InviteDetail
import e.o.a.m_2

/**
 * fragmentManager must be non-null; a null throws at construction.
 */
class InviteDetailPagerAdapter(fragmentManager: FragmentManager?, private val inviteDetails:List<InviteDetail>) : m_2(fragmentManager!!) {

    /**
     * Each page gets a new fragment for the InviteDetail at that position.
     */
    override fun a(position: Int): Fragment {
        return InviteDetailFragment.newInstance(inviteDetails[position])
    }

    override fun getCount(): Int {
        return inviteDetails.size
    }

}
