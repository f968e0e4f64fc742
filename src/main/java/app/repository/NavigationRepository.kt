/*
 * Wraps two navigation calls on the inherited apiService. One passes the g string through as-is;
 * the other builds a small JSON body and gets a GParam back.
 */
package app.repository

import app.common.arch.mvvm.ApiRequester
import app.common.arch.mvvm.ResultCallback
import app.common.arch.mvvm.ViewCallback
import com.fenlatro.simul.model.NavigationSuite
import com.fenlatro.simul.model.GParam
import com.alibaba.fastjson.JSONObject
import okhttp3.RequestBody.Companion.toRequestBody

class NavigationRepository(baseViewModelEvent: ViewCallback) : ApiRequester(baseViewModelEvent) {

    fun fetchNavigation(g: String, callback: ResultCallback<NavigationSuite>) {
        // No body is built; g goes straight to apiService.
        executeData(apiService.getNavigationSuite(g), callback)
    }

    /** The g of a page to share: {"id":..,"type":"USER"|..,"h5":..}; h5 is left out when null. */
    fun fetchGParam(id: String?, type: String, h5: String?, callback: ResultCallback<GParam>) {
        val json = JSONObject()
        // id is set even when null, whereas h5 goes through the null check on the next line.
        json["id"] = id
        json["type"] = type
        h5?.let { json["h5"] = it }
        executeData(apiService.getGParam(json.toString().toRequestBody(JsonMedia.getJsonMediaType())), callback)
    }
}
