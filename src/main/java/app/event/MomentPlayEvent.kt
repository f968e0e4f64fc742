/*
 * Data-class event with nothing beyond code and source; value equality applies.
 */
package app.event

data class MomentPlayEvent(override val code:Int, override val source:String?) : Event(code, source)
