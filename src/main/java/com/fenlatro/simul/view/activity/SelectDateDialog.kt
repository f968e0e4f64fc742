/*
 * Inflates two date pickers; confirm formats each one, posts both in one SelectDateEvent on the
 * default EventBus and closes, while cancel closes without posting.
 */
package com.fenlatro.simul.view.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.event.SelectDateEvent
import com.fenlatro.simul.R
import org.greenrobot.eventbus.EventBus
import java.util.Locale

/**
 * 活动时间: picks a start and an end date and posts them as a SelectDateEvent.
 */
class SelectDateDialog : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_select_date, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.cancel).setOnClickListener { dismiss() }
        view.findViewById<TextView>(R.id.confirm).setOnClickListener {
            val start = text(view.findViewById(R.id.start_date_picker))
            val end = text(view.findViewById(R.id.end_date_picker))
            EventBus.getDefault().post(SelectDateEvent(start, end))
            dismiss()
        }
    }

    /**
     * DatePicker months start at 0, hence + 1: month 2, day 5 is written "03-05", with the year
     * padded to four digits; the fixed locale keeps the digits Western whatever the device locale.
     */
    private fun text(picker: DatePicker) =
        String.format(Locale.CHINA, "%04d-%02d-%02d", picker.year, picker.month + 1, picker.dayOfMonth)

    companion object {
        @JvmStatic
        fun create(): SelectDateDialog = SelectDateDialog()
    }
}
