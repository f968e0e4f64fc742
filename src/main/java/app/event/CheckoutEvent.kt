/*
 * Data event; copy() can change code or source while keeping the other.
 */
package app.event

data class CheckoutEvent(
    override val code: Int,
    override val source: String?
) : Event(code, source)
