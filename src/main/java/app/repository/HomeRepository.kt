/*
 * Loads two unfiltered lists, activity intros and intro users. Each is fetched by posting an empty
 * JSON body and passing the call and callback to executeData.
 */
package app.repository

import com.alibaba.fastjson.JSONObject
import com.fenlatro.simul.model.IndexActivityIntro
import com.fenlatro.simul.model.PagedBucket
import com.fenlatro.simul.model.UserItem
import app.common.arch.mvvm.ApiRequester
import app.common.arch.mvvm.ResultCallback
import app.common.arch.mvvm.ViewCallback
import okhttp3.RequestBody.Companion.toRequestBody

class HomeRepository(baseViewModelEvent: ViewCallback) : ApiRequester(baseViewModelEvent) { 
    fun loadActivityIntros(
        callback: ResultCallback<PagedBucket<IndexActivityIntro>>
    ) {
        // JSONObject().toString() yields {}, so the endpoint receives an empty object rather than
        // no body.
        val body = JSONObject().toString().toRequestBody(JsonMedia.jsonMediaType)

        executeData(
            apiService.listActivityIntros(body),
            callback
        )
    }

    fun loadUsers(
        callback: ResultCallback<PagedBucket<UserItem>>
    ) {
        // Sends the same empty {} body as loadActivityIntros.
        val body = JSONObject().toString().toRequestBody(JsonMedia.jsonMediaType)

        executeData(
            apiService.listSceneIntroUsers(body),
            callback
        )
    }
}
