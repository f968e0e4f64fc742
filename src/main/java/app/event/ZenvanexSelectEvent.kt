package app.event

/**
 * Data class: zenvanex is a non-null String and is compared too.
 */
data class ZenvanexSelectEvent(
    override val code: Int,
    val zenvanex: String,
    override val source: String?
) : Event(code, source)
