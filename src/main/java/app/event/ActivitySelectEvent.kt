/*
 * Data event carrying an ActivityDetail along with its code and nullable source.
 */
package app.event

import com.fenlatro.simul.model.ActivityDetail

data class ActivitySelectEvent(
    override val code: Int,
    val activityDetail: ActivityDetail,
    override val source: String?
) : Event(code, source)
