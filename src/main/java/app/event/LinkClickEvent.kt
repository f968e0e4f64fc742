/*
 * Data-class event that carries a non-null Link along with code and source.
 */
package app.event

import com.fenlatro.simul.model.Link

data class LinkClickEvent(override val code:Int,val link: Link,override val source:String?) : Event(code, source)
