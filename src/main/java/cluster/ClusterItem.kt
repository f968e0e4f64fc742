/*
 * Pairs a map LatLng with the SceneItem shown at that point.
 */
package cluster

import com.amap.api.maps.model.LatLng
import com.fenlatro.simul.model.SceneItem

data class ClusterItem(val latLng: LatLng, val sceneItem: SceneItem) {
    val itemScene: SceneItem
        get() = sceneItem
}
