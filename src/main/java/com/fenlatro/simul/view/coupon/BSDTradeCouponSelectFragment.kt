/*
 * Lets the user pick a coupon from two lists, usable and unusable, and reports the choice over
 * EventBus. newInstance packs the coupon data and the current selection into arguments, onCreate
 * reads them back, and onViewCreated decides which lists and tips are visible and fills them.
 * Tapping a usable coupon or the "not use" text posts a CouponSelectEvent and then calls
 * dismiss(). The unusable list only displays its items. If the fragment is created without
 * newInstance, couponEntity stays null and both lists end up hidden.
 */
package com.fenlatro.simul.view.coupon

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.CouponEntity
import com.fenlatro.simul.model.CouponItem
import app.base.BaseViewFragment
import app.coupon.list.CouponListAdapter
import app.coupon.list.CouponSelectAdapter
import app.event.CouponSelectEvent
import org.greenrobot.eventbus.EventBus

class BSDTradeCouponSelectFragment : BaseViewFragment() {
    /**
     * Both fields stay null until onCreate reads the arguments. selectedCouponItem may also be
     * null when nothing was chosen earlier.
     */
    private var couponEntity: CouponEntity? = null
    private var selectedCouponItem: CouponItem? = null

    companion object Factory {
        @JvmStatic
        fun newInstance(
            item: CouponItem?,
            couponItems: CouponEntity,
        ): BSDTradeCouponSelectFragment {
            // Keeping both values in arguments means they come back with the fragment after it is
            // recreated. item may be null.
            return BSDTradeCouponSelectFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("coupon_entity", couponItems)
                    putParcelable("selected_coupon_item", item)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.also {
            couponEntity = it.getParcelable("coupon_entity")
            selectedCouponItem = it.getParcelable("selected_coupon_item")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.view_trade_coupon_select, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.not_use_coupon_text).also {
            it.setOnClickListener {
                // Posts an event that carries no coupon, so declining still notifies subscribers
                // before the fragment closes.
                EventBus.getDefault().post(CouponSelectEvent(0, null, null))
                dismiss()
            }
        }

        // Visibility works as follows. With no usable and no unusable coupons, both lists and the
        // tips are hidden. With no usable but some unusable coupons, only the unusable list and
        // its tips are shown. With some usable coupons, the usable list is shown and the unusable
        // part is decided the same way again below. A null couponEntity counts as empty for both
        // lists.
        if (couponEntity?.usableCoupons.isNullOrEmpty()) {
            requireView().findViewById<RecyclerView>(R.id.usable_recycler_view).also {
                it.visibility = View.GONE
            }

            if (couponEntity?.unusableCoupons.isNullOrEmpty()) {
                requireView().findViewById<RecyclerView>(R.id.unusable_recycler_view).also {
                    it.visibility = View.GONE
                }
                requireView().findViewById<LinearLayout>(R.id.unusable_tips_layout).also {
                    it.visibility = View.GONE
                }
            } else {
                requireView().findViewById<RecyclerView>(R.id.unusable_recycler_view).also {
                    it.visibility = View.VISIBLE
                }
                requireView().findViewById<LinearLayout>(R.id.unusable_tips_layout).also {
                    it.visibility = View.VISIBLE
                }

                requireView().findViewById<RecyclerView>(R.id.unusable_recycler_view).also {
                    // Vertical scrolling is turned off on the list itself.
                    it.layoutManager = object : LinearLayoutManager(getContext2()) {
                        override fun canScrollVertically(): Boolean {
                            return false
                        }
                    }
                    val adapter = CouponListAdapter(getContext2())
                    it.adapter = adapter
                    // The !! holds because the surrounding branch has already found this list
                    // non-null and non-empty.
                    adapter.setData(couponEntity?.unusableCoupons!!)
                }
            }
        } else {
            requireView().findViewById<RecyclerView>(R.id.usable_recycler_view).also {
                it.visibility = View.VISIBLE
            }
            requireView().findViewById<RecyclerView>(R.id.usable_recycler_view).also {
                it.layoutManager = object : LinearLayoutManager(getContext2()) {
                    override fun canScrollVertically(): Boolean {
                        return false
                    }
                }
                // Only the usable list gets separators, drawn with divider_standard_line. The !!
                // requires that drawable to exist.
                val divider = DividerItemDecoration(getContext2(), DividerItemDecoration.VERTICAL)
                divider.setDrawable(ContextCompat.getDrawable(getContext2(), R.drawable.divider_standard_line)!!)
                it.addItemDecoration(divider) //添加分割线

                // A tap posts the chosen coupon and closes the fragment at once, with no separate
                // confirm step.
                val selectAdapter =
                    CouponSelectAdapter(getContext2(), object : CouponSelectAdapter.OnItemClickListener {
                        override fun onItemClick(couponItem: CouponItem) {
                            EventBus.getDefault().post(CouponSelectEvent(0, couponItem, null))
                            dismiss()
                        }
                    })
                it.adapter = selectAdapter
                // The earlier selection is passed to the adapter together with the list.
                selectAdapter.setData(couponEntity?.usableCoupons!!, selectedCouponItem)
            }

            // The unusable list is handled the same way as in the branch above.
            if (couponEntity?.unusableCoupons.isNullOrEmpty()) {
                requireView().findViewById<RecyclerView>(R.id.unusable_recycler_view).also {
                    it.visibility = View.GONE
                }
                requireView().findViewById<LinearLayout>(R.id.unusable_tips_layout).also {
                    it.visibility = View.GONE
                }
            } else {
                requireView().findViewById<RecyclerView>(R.id.unusable_recycler_view).also {
                    it.visibility = View.VISIBLE
                }
                requireView().findViewById<LinearLayout>(R.id.unusable_tips_layout).also {
                    it.visibility = View.VISIBLE
                }

                requireView().findViewById<RecyclerView>(R.id.unusable_recycler_view).also {
                    it.layoutManager = object : LinearLayoutManager(getContext2()) {
                        override fun canScrollVertically(): Boolean {
                            return false
                        }
                    }
                    // Unusable coupons go to CouponListAdapter, which receives no click listener
                    // here, so they cannot be picked.
                    val adapter = CouponListAdapter(getContext2())
                    it.adapter = adapter
                    adapter.setData(couponEntity?.unusableCoupons!!)
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
