/*
 * Data event carrying a Link along with its code and nullable source.
 */
package app.event

import com.fenlatro.simul.model.Link

data class AddLinkEvent(
    override val code: Int,
    val link: Link,
    override val source: String?
) : Event(code, source)
