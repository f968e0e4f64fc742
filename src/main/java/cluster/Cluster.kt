/*
 * Gathers ClusterItems around a fixed center LatLng for AMap marker clustering. Items are only
 * appended through addItem, and size and items read the same list.
 */
package cluster

import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker

class Cluster(centerLatLng: LatLng) {
    private val mCenterLatLng: LatLng = centerLatLng
    private val mClusterItems: MutableList<ClusterItem>

    init {
        mClusterItems = ArrayList()
    }

    val center: LatLng
        get() = mCenterLatLng

    fun addItem(clusterItem: ClusterItem) {
        mClusterItems.add(clusterItem)
    }

    fun setMarker(marker: Marker?) {

    }

    val size: Int
        get() = mClusterItems.size

    val items: List<ClusterItem>
        get() = mClusterItems
}
