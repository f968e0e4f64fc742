package app.event

import com.fenlatro.simul.model.Media

/**
 * Media chosen for the cover album outside the cover screen (from my moments' images).
 */
data class SelectMediaEvent(
    override val code: Int,
    val mediaList: List<Media>,
    override val source: String?
) : Event(code, source)
