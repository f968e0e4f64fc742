/*
 * Redeclares only source; code goes straight to Event, and equality is by identity because this is
 * not a data class.
 */
package app.event

class SourceEvent(code:Int, override val source: String?) : Event(code,source) {

}
