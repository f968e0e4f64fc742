/*
 * Payload-free data-class event; its equals, hashCode and copy cover only code and source.
 */
package app.event

data class FinishPageEvent(override val code:Int,override val source:String?) : Event(code, source)
