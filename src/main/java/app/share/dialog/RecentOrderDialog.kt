/*
 * Shows a choice of list order, pre-checks the radio button that matches the type passed in, and
 * reports the user's pick through EventBus before closing. A caller builds it with newInstance,
 * and onCreate reads that argument back into recentType. onViewCreated then sets the initial check
 * and only afterwards attaches the change listener, so the preset neither posts an event nor
 * dismisses the dialog.
 */
package app.share.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import app.base.BaseViewFragment
import app.event.RecentTypeEvent
import com.fenlatro.simul.R
import org.greenrobot.eventbus.EventBus

class RecentOrderDialog : BaseViewFragment() {

    /**
     * Null when no arguments were given; null or any value other than the two known types falls to
     * the recommended option.
     */
    private var recentType: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            recentType = it.getString("recent_type")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_recent_order_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This runs before the listener below is set; setting the check after it would fire
        // onCheckedChanged and post the preset as if the user had picked it.
        when(recentType) {
            "RECENTBEGIN" -> {
                requireView().findViewById<RadioButton>(R.id.recent_begin_radio).isChecked = true
            }
            "RECENTPUBLISH" -> {
                requireView().findViewById<RadioButton>(R.id.recent_publish_radio).isChecked = true
            }
            else -> {
                requireView().findViewById<RadioButton>(R.id.rcmd_order).isChecked = true
            }
        }

        // RadioGroup calls this only when the checked button changes, so tapping the option that
        // is already checked neither posts nor dismisses, and cancel_text is then the way out.
        requireView().findViewById<RadioGroup>(R.id.radio_group).setOnCheckedChangeListener {  _, checkedId ->
            when (checkedId) {
                R.id.recent_begin_radio -> {
                    EventBus.getDefault().post(RecentTypeEvent(0, "RECENTBEGIN"))

                    dismiss()
                }
                R.id.recent_publish_radio -> {
                    EventBus.getDefault().post(RecentTypeEvent(0, "RECENTPUBLISH"))

                    dismiss()
                }
                else -> {
                    // An empty type selects the recommended order
                    EventBus.getDefault().post(RecentTypeEvent(0, ""))

                    dismiss()
                }
            }
        }
        requireView().findViewById<TextView>(R.id.cancel_text).setOnClickListener {
            dismiss()
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object Factory {
        @JvmStatic
        fun newInstance(recentType: String): RecentOrderDialog {
            return RecentOrderDialog().apply {
                // The key must match the one onCreate reads, or recentType stays null and the
                // recommended option is shown.
                arguments = Bundle().apply {
                    putString("recent_type", recentType)
                }
            }
        }
    }
}
