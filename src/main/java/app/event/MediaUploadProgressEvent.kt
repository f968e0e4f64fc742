/*
 * Data-class event that carries progress as a String rather than a number, along with code and
 * source.
 */
package app.event

data class MediaUploadProgressEvent(override val code:Int,val progress:String,override val source:String?) : Event(code, source)
