/*
 * Data event; equal instances need a matching code and source, including null.
 */
package app.event

data class TagChangeEvent(
    override val code: Int,
    override val source: String?
) : Event(code, source)
