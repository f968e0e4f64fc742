/*
 * Data-class event holding only code and source, so two instances are equal exactly when both
 * values match.
 */
package app.event

data class MomentMuteEvent(override val code: Int, override val source: String?) : Event(code, source)
