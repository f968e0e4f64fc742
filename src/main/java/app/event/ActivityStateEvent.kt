/*
 * Payload-free data event; two instances are equal when code and source match.
 */
package app.event

data class ActivityStateEvent(
    override val code: Int,
    override val source: String?
) : Event(code, source)
