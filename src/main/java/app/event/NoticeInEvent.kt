/*
 * Data-class event holding just code and source, compared by value.
 */
package app.event

data class NoticeInEvent(override val code:Int, override val source:String?) : Event(code, source)
