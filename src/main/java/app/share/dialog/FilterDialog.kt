/*
 * Lets the user pick one of four activity-state filters and broadcasts the choice over the default
 * EventBus as an ActivityStateEvent. The current state arrives through the fragment arguments and
 * is read in onCreate. onViewCreated uses it to pre-check the matching radio before the change
 * listener is attached. Picking a different option posts the event and closes the dialog, while
 * cancel closes it without posting.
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
import app.event.ActivityStateEvent
import com.fenlatro.simul.R
import org.greenrobot.eventbus.EventBus

class FilterDialog : BaseViewFragment() {

    /**
     * Expected to be All, OnGoing, HasNotBegun or HasEnd; null or any other value leaves the
     * radios untouched by this code.
     */
    private var state: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            state = it.getString("state")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_filter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Pre-checking runs before setOnCheckedChangeListener, so restoring the current state
        // neither posts an event nor dismisses the dialog.
        state?.let {
            when (it) {
                "All" -> {
                    val allRadio = view.findViewById<RadioButton>(R.id.all_radio)
                    allRadio.isChecked = true
                }
                "OnGoing" -> {
                    val onGoingRadio = view.findViewById<RadioButton>(R.id.on_going_radio)
                    onGoingRadio.isChecked = true
                }
                "HasNotBegun" -> {
                    val notBeginRadio = view.findViewById<RadioButton>(R.id.not_begin_radio)
                    notBeginRadio.isChecked = true
                }
                "HasEnd" -> {
                    val hasEndedRadio = view.findViewById<RadioButton>(R.id.has_ended_radio)
                    hasEndedRadio.isChecked = true
                }
            }
        }

        val radioGroup = view.findViewById<RadioGroup>(R.id.radio_group)
        radioGroup.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                // This fires only when the checked id changes, so tapping the option that is
                // already checked posts nothing and keeps the dialog open.
                when (checkedId) {
                    R.id.all_radio -> {
                        // Every branch posts 0 as the first argument, and each string equals one
                        // of the values matched above, so a posted state can be passed back
                        // through newInstance and be pre-checked.
                        EventBus.getDefault().post(ActivityStateEvent(0, "All"))
                        dismiss()
                    }
                    R.id.on_going_radio -> {
                        EventBus.getDefault().post(ActivityStateEvent(0, "OnGoing"))
                        dismiss()
                    }
                    R.id.not_begin_radio -> {
                        EventBus.getDefault().post(ActivityStateEvent(0, "HasNotBegun"))
                        dismiss()
                    }
                    R.id.has_ended_radio -> {
                        EventBus.getDefault().post(ActivityStateEvent(0, "HasEnd"))
                        dismiss()
                    }
                }
            }
        })

        // Closes the dialog without posting, so listeners keep their previous state.
        val cancelText = view.findViewById<TextView>(R.id.cancel_text)
        cancelText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }

        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Lets Java callers use FilterDialog.newInstance directly; the state is stored under the
         * key that onCreate reads.
         */
        @JvmStatic
        fun newInstance(
            state: String
        ): FilterDialog =
            FilterDialog().apply {
                arguments = Bundle().apply {
                    putString("state", state)
                }
            }
    }
}
