package app.invite.dialog

import android.view.View
import app.event.BareEvent
import org.greenrobot.eventbus.EventBus

object PostDismissClickListener : View.OnClickListener {
    // InviteDialogFragment2 dismisses itself when it receives this event
    override fun onClick(v: View?) {
        // The event carries 0 and null. The subscriber ignores both fields.
        EventBus.getDefault().post(BareEvent(0, null))
    }
}
