/*
 * Data-class event with code and source only, so equality compares those two values.
 */
package app.event

data class UpdateProfileEvent(override val code:Int, override val source:String?) : Event(code, source)
