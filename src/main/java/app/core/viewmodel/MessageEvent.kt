/*
 * Event with a mutable message that starts empty and is set after construction.
 */
package app.core.viewmodel

class MessageEvent(override val code: Int) : Event(code) {
    var message = ""
}
