/*
 * Data event whose code and nullable source are passed to the superclass constructor.
 */
package app.event

data class CheckInTicketEvent(
    override val code: Int,
    override val source: String?
) : Event(code, source)
