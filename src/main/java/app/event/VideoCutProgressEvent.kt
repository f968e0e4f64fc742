/*
 * Data-class event that carries progress as a String, along with code and source.
 */
package app.event

data class VideoCutProgressEvent(override val code: Int, val progress: String, override val source: String?) : Event(code, source)
