/*
 * Declares an abstract class with no members, for subclasses to extend.
 */
package e.q

abstract class j_2
