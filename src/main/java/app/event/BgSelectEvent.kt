/*
 * Payload-free data event; source may be null, but a code is required.
 */
package app.event

data class BgSelectEvent(
    override val code: Int,
    override val source: String?
) : Event(code, source)
