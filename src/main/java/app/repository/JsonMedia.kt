/*
 * Holds the single JSON media type shared by every API request body.
 */
package app.repository

import okhttp3.MediaType.Companion.toMediaTypeOrNull

object JsonMedia {
    @JvmField
    val jsonMediaType = "application/json".toMediaTypeOrNull()

    fun getJsonMediaType() = jsonMediaType
}
