/*
 * Adds nothing to Event: code and source are stored by Event itself, and since this is not a data
 * class, two instances are equal only if they are the same object.
 */
package app.event

class BareEvent(code: Int, source: String?) : Event(code,source) {

}
