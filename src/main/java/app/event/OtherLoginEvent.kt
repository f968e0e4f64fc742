/*
 * Data-class event with just the code and source fields and no other payload.
 */
package app.event

data class OtherLoginEvent(override val code:Int, override val source:String?) : Event(code, source)
