/*
 * Hosts two child fragments for one userId, a moment list and a moment grid, inside
 * fragment_container, and switches between them with a radio group. The list is put in place first
 * in onViewCreated. Checking the second radio button then switches to the grid through the same
 * listener used for user taps. Children are created lazily, cached in fields and hidden or shown
 * rather than replaced, so each keeps its state. The radio group is shown or hidden by
 * ScrollEvents from EventBus, between registration in onCreate and unregistration in onDestroy.
 */
package app.moment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import app.base.BaseAndroidXFragment
import app.event.ScrollEvent
import app.moment.preview.MomentListFragment
import app.moment.preview.MomentPreviewFragment
import com.fenlatro.simul.R
import com.orhanobut.logger.Logger
import kotlinx.android.synthetic.main.fragment_tab.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TabFragment : BaseAndroidXFragment(){

    companion object Factory {

        fun newInstance(userId: String): TabFragment {
            val fragment = TabFragment()

            val args = Bundle()
            args.putString("user_id", userId)
            fragment.arguments = args

            return fragment
        }
    }

    /**
     * Read from the arguments in onCreate; later code dereferences it with !!, so a missing
     * user_id throws once the view is created.
     */
    var userId: String? = null

    /**
     * The child currently visible; showFragment uses it as the one to hide.
     */
    private var currentFragment: Fragment? = null
    private var listFragment: MomentListFragment? = null
    private var gridFragment: MomentPreviewFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registration lasts until onDestroy, longer than the view, which is why scrollEvent first
        // checks view for null.
        EventBus.getDefault().register(this)

        arguments?.let {
            userId = it.getString("user_id")
            Logger.d(userId)

        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val rootView =  inflater.inflate(R.layout.fragment_tab, container, false)

        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // On every view creation a fresh list fragment replaces whatever the container held.
        listFragment = MomentListFragment.newInstance(userId!!)
        currentFragment = listFragment
        val transaction = childFragmentManager.beginTransaction()
        transaction.replace(R.id.fragment_container, listFragment!!)
        transaction.commit()

        radio_group.setOnCheckedChangeListener(object :  RadioGroup.OnCheckedChangeListener{
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                when (checkedId) {
                    R.id.radio_button_1 -> {
                        if (listFragment == null) {
                            listFragment = MomentListFragment.newInstance(userId!!)
                        }
                        // currentFragment is passed as the fragment to hide.
                        showFragment(currentFragment, listFragment!!)
                    }
                    R.id.radio_button_2 -> {
                        if (gridFragment == null) {
                            gridFragment = MomentPreviewFragment.newInstance(null, null, userId, 0)
                        }
                        showFragment(currentFragment, gridFragment!!)
                    }
                }
            }
        })

        // This fires the change listener only if it changes the checked state; then the grid is
        // added and the list just placed is hidden.
        radio_button_2.isChecked = true
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun scrollEvent(event: ScrollEvent) {
        if (view == null) return
        // Code 1 shows the radio group; any other code hides it with GONE, so the container can
        // take the freed space.
        if (event.code == 1) {
            val visible = radio_group.visibility == View.VISIBLE
            if (!visible) {
                radio_group.visibility = View.VISIBLE
            }
        } else {
            val visible = radio_group.visibility == View.VISIBLE
            if (visible) {
                radio_group.visibility = View.GONE
            }
        }
    }

    private fun showFragment(from: Fragment?, to: Fragment) {
        // Identity comparison: selecting the tab that is already visible runs no transaction.
        if (currentFragment !== to) {
            currentFragment = to
            val transaction = childFragmentManager.beginTransaction()
            // The first visit adds the child; later visits only show the existing instance.
            if (!to.isAdded) {
                // from is currentFragment, which onViewCreated sets before any tab change, so the
                // double-bang holds in the normal order.
                transaction.hide(from!!).add(R.id.fragment_container, to).commit()
            } else {
                transaction.hide(from!!).show(to).commit()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
