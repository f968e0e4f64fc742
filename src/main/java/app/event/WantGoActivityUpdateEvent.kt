/*
 * Data-class event carrying only code and source, with each parameter on its own line.
 */
package app.event

data class WantGoActivityUpdateEvent(
    override val code: Int,
    override val source: String?
) : Event(code, source)
