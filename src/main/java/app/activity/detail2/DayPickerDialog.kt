/*
 * Shows a three-choice day picker as a fragment. The caller passes the current day through
 * newInstance, onCreate reads it back from the arguments, and onViewCreated pre-checks the
 * matching radio button. Choosing a different button posts a SourceEvent with code 0 and the
 * chosen day key on the default EventBus, then dismisses. The cancel text dismisses without
 * posting anything.
 */
package app.activity.detail2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import app.base.BaseViewFragment
import app.event.SourceEvent
import com.fenlatro.simul.R
import org.greenrobot.eventbus.EventBus

class DayPickerDialog : BaseViewFragment() {

    private var day: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        day = arguments?.getString("day")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_select_day, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Null or unrecognised day values fall back to the first button. For example,
        // newInstance(null) opens with the "TODAY" button checked.
        val radioButtonId = when (day) {
            "TODAY" -> R.id.radio_button_1
            "TOMORROW" -> R.id.radio_button_2
            "AFTERTOMORROW" -> R.id.radio_button_3
            else -> R.id.radio_button_1
        }

        // The button is checked before the change listener is set below, so this preselection
        // posts no event and does not dismiss.
        view.findViewById<RadioButton>(radioButtonId).apply {
            isChecked = true
        }

        // The listener fires only when the checked id changes. Tapping the already-checked button
        // therefore does nothing, and the dialog stays open until another day or cancel is chosen.
        view.findViewById<RadioGroup>(R.id.radio_group)
                .setOnCheckedChangeListener { group, checkedId ->
                    when (checkedId) {
                        R.id.radio_button_1 -> {
                            EventBus.getDefault().post(SourceEvent(0, "TODAY"))
                            dismiss()
                        }
                        R.id.radio_button_2 -> {
                            EventBus.getDefault().post(SourceEvent(0, "TOMORROW"))
                            dismiss()
                        }
                        R.id.radio_button_3 -> {
                            EventBus.getDefault().post(SourceEvent(0, "AFTERTOMORROW"))
                            dismiss()
                        }
                    }
                }

        view.findViewById<TextView>(R.id.cancel).setOnClickListener {
            dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object Factory {
        @JvmStatic
        fun newInstance(day: String?): DayPickerDialog = DayPickerDialog().apply {
            arguments = Bundle().apply {
                putString("day", day)
            }
        }
    }
}
