/*
 * Data event with no payload beyond its code and optional source.
 */
package app.event

data class PaySuccessEvent(
    override val code: Int,
    override val source: String?
) : Event(code, source)
