/*
 * Shows the invites of an InviteBucket as ViewPager pages inside a dialog window sized dp(325) by
 * dp(570). newInstance stores the bucket as a parcelable argument, onCreate reads it back, and
 * onViewCreated hands its inviteList to the pager adapter. onViewCreated throws if the bucket or
 * its list is missing. From onCreate until onDestroy the fragment is registered with the default
 * EventBus, and any BareEvent delivered on the main thread dismisses it.
 */
package app.invite.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import app.base.BaseSupportFragment
import app.event.BareEvent
import app.activity.detail.adapter.InviteDetailPagerAdapter
import app.util.dp
import com.fenlatro.simul.R
import com.fenlatro.simul.model.InviteBucket
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class InviteDialogFragment2 : BaseSupportFragment() {
    private var inviteBucket: InviteBucket? = null

    /**
     * Any BareEvent dismisses the dialog, whatever its contents.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dismissEvent(event: BareEvent) {
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration is paired with unregister in onDestroy, so events stop once the fragment is
        // destroyed.
        EventBus.getDefault().register(this)

        arguments?.let {
            inviteBucket = it.getParcelable("invite_bucket")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dialog?.setCancelable(true)
        dialog?.setCanceledOnTouchOutside(true)
        // The dialog and its window must exist by now, or the !! throws.
        val window = dialog?.window!!
        // The content view only supplies layout parameters for inflation; attach is false, so the
        // returned view is added by the fragment.
        val parentView = window.findViewById<View>(android.R.id.content) as ViewGroup
        val view = inflater.inflate(R.layout.fragment_invite_dialog, parentView, false)
        // A transparent window background leaves only the inflated layout visible.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.setLayout(dp(325), dp(570))
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val viewPager = requireView().findViewById<ViewPager>(R.id.view_pager)
        // Throws if the bucket or its inviteList is null, for example when newInstance was not
        // used.
        viewPager.adapter = InviteDetailPagerAdapter(childFragmentManager, inviteBucket?.inviteList!!)
    }

    companion object Factory {
        /**
         * Stores the bucket under "invite_bucket", the same key that onCreate reads back.
         */
        fun newInstance(inviteBucket: InviteBucket): InviteDialogFragment2 {
            val fragment = InviteDialogFragment2()
            val bundle = Bundle()
            bundle.putParcelable("invite_bucket", inviteBucket)
            fragment.arguments = bundle
            return fragment
        }
    }
}
