/*
 * Data event with only a code and a nullable source; equality compares both.
 */
package app.event

data class ActivitySharedEvent(
    override val code: Int,
    override val source: String?
) : Event(code, source)
