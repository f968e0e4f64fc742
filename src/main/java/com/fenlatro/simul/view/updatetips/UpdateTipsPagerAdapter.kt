/*
 * Creates each page afresh from its position, which is stored in the arguments so that a page
 * restored by FragmentStatePagerAdapter finds its picture again. Only the current page is resumed.
 */
package com.fenlatro.simul.view.updatetips

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.fenlatro.simul.R

/**
 * The three pages of the what-is-new pager, one picture each.
 */
class UpdateTipsPagerAdapter(fm: FragmentManager) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Has to match the size of PAGES, since getItem's position indexes that array.
     */
    override fun getCount() = 3

    override fun getItem(position: Int): Fragment = TipPageFragment().apply {
        arguments = Bundle().apply { putInt("position", position) }
    }

    class TipPageFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            // The layout's root must be an ImageView for this cast to succeed.
            val image = inflater.inflate(R.layout.fragment_update_tip, container, false) as ImageView
            image.setImageResource(PAGES[requireArguments().getInt("position")])
            return image
        }
    }

    companion object {
        private val PAGES = intArrayOf(R.drawable.update_tip_1, R.drawable.update_tip_2, R.drawable.update_tip_3)
    }
}
