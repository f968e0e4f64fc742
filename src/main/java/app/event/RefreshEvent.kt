/*
 * Payload-free data event identified by its code, with a nullable source.
 */
package app.event

data class RefreshEvent(
    override val code: Int,
    override val source: String?
) : Event(code, source)
