/*
 * Data event carrying an ActivityDetail; equality also compares that detail.
 */
package app.event

import com.fenlatro.simul.model.ActivityDetail

data class ActivityUpdateEvent(
    override val code: Int,
    val activityDetail: ActivityDetail,
    override val source: String?
) : Event(code, source)
