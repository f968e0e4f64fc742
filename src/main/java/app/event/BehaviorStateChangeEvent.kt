/*
 * Data event holding only a code and an optional source string.
 */
package app.event

data class BehaviorStateChangeEvent(
    override val code: Int,
    override val source: String?
) : Event(code, source)
