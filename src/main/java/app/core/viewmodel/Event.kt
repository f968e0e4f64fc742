/*
 * Base event type holding an integer code that subclasses may override.
 */
package app.core.viewmodel

open class Event(open val code: Int)
