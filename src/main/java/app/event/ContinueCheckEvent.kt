/*
 * Data event whose equals and hashCode come from code and source.
 */
package app.event

data class ContinueCheckEvent(
    override val code: Int,
    override val source: String?
) : Event(code, source)
