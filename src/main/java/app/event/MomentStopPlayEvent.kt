/*
 * Payload-free data-class event whose generated members cover only code and source.
 */
package app.event

data class MomentStopPlayEvent(override val code: Int, override val source:String?) : Event(code, source)
