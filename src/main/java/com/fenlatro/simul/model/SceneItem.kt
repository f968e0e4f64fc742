/*
 * Parcelable map entry grouping a user, a venue, distance text and an activity list with a
 * position that latLng() converts to an AMap LatLng.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import com.amap.api.maps.model.LatLng
import kotlinx.android.parcel.Parcelize

@Parcelize
data class SceneItem(
    val coordinate: Coordinate? = null,
    val user: User? = null,
    val recentActivityCount: Int = 0,
    val distance: String? = null,
    val venue: Venue? = null,
    val activities: List<ActivityDetail>? = null,
) : Parcelable {
    // Prefers the coordinate, falls back to the venue's position
    fun latLng(): LatLng? {
        var latLng: LatLng? = null

        // When a coordinate is present and building its LatLng throws, the venue is not tried.
        if (coordinate != null) {
            try {
                latLng = LatLng(coordinate.latitude, coordinate.longitude, false)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (venue != null) {
            try {
                latLng = LatLng(venue.latitude, venue.longitude, false)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Null when neither source exists or construction threw; exceptions are only printed.
        return latLng
    }
}
