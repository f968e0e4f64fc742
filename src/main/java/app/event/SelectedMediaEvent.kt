package app.event

import com.fenlatro.simul.model.Media

/**
 * Media chosen for the cover album outside the cover screen (e.g. from my moments' images).
 */
data class SelectedMediaEvent(val mediaList: List<Media>)
