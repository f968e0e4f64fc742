/*
 * Data-class event with only code and source; copy and equals use both.
 */
package app.event

data class WithdrawSuccessEvent(override val code: Int,override val source: String?) : Event(code, source)
