/*
 * Data-class event that carries a non-null Moment, alongside code and source.
 */
package app.event

import com.fenlatro.simul.model.Moment

data class MomentUpdateEvent(override val code:Int, val moment: Moment, override val source:String?) : Event(code, source)
