/*
 * Data-class event with no payload beyond code and source, so equality compares just those two
 * values.
 */
package app.event

data class ExitGroupEvent(override val code:Int, override val source:String?) : Event(code, source)
