/*
 * Builds a plain AlertDialog. Its negative button has no listener and only closes the dialog,
 * while its positive button posts ProfileFillOverEvent for the profile-fill screens to act on.
 */
package com.fenlatro.simul.view.signin

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.event.ProfileFillOverEvent
import org.greenrobot.eventbus.EventBus

/**
 * Asks before leaving the profile-fill steps ("先这样"); leaving closes every step.
 */
class CancelDialog : DialogFragment() {

    companion object {
        @JvmStatic
        fun newInstance() = CancelDialog()
    }

    /**
     * Created in onCreateDialog, so DialogFragment can rebuild it after recreation.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage("资料还没有填完，确定先这样吗？")
            .setNegativeButton("继续填写", null)
            .setPositiveButton("先这样") { _, _ -> EventBus.getDefault().post(ProfileFillOverEvent(0, null)) }
            .create()
}
