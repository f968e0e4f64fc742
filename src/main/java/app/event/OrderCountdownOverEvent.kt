/*
 * Payload-free data-class event: two instances with equal code and source compare equal.
 */
package app.event

data class OrderCountdownOverEvent(override val code:Int, override val source:String?) : Event(code, source)
