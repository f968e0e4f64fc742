/*
 * Base type holding an integer code and a nullable source string; both are open so that subclasses
 * can redeclare them as their own properties.
 */
package app.event

open class Event(open val code: Int, open val source: String?) {
}
