/*
 * Holds a single nullable ryToken string in a plain, non-Parcelable data class.
 */
package com.fenlatro.simul.model

data class RYToken(
    var ryToken: String?
)
