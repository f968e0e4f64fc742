/*
 * Data event; destructuring yields the code first, then the source.
 */
package app.event

data class ScrollEvent(
    override val code: Int,
    override val source: String?
) : Event(code, source)
