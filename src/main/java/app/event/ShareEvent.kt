/*
 * Data event carrying only an integer code and a nullable source.
 */
package app.event

data class ShareEvent(
    override val code: Int,
    override val source: String?
) : Event(code, source)
