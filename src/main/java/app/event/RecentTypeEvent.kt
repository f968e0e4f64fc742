/*
 * Data event; its generated toString includes both code and source.
 */
package app.event

data class RecentTypeEvent(
    override val code: Int,
    override val source: String?
) : Event(code, source)
