/*
 * Data event that overrides the superclass code and source properties with constructor values.
 */
package app.event

data class ReadAllNoticeEvent(
    override val code: Int,
    override val source: String?
) : Event(code, source)
