/*
 * Data event with a code and optional source, and no extra payload.
 */
package app.event

data class ZenvanexRemoveEvent(
    override val code: Int,
    override val source: String?
) : Event(code, source)
