/*
 * Non-data class carrying a Tag; code and source go straight to the superclass.
 */
package app.event

import com.fenlatro.simul.model.Tag

class TagEvent(
    code: Int,
    val tag: Tag,
    source: String?
) : Event(code, source)
