/*
 * Fetches and marks notices through the inherited apiService. Only the paged list builds a JSON
 * body; the other three calls pass their argument, or nothing, to apiService directly.
 */
package app.repository

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.fenlatro.simul.model.Msg
import com.fenlatro.simul.model.NoticeData
import com.fenlatro.simul.model.NoticeItem
import com.fenlatro.simul.model.PageInfo
import com.fenlatro.simul.model.PagedBucket
import app.common.arch.mvvm.ApiRequester
import app.common.arch.mvvm.ResultCallback
import app.common.arch.mvvm.ViewCallback
import okhttp3.RequestBody.Companion.toRequestBody

class NoticeRepository(baseViewModelEvent: ViewCallback) : ApiRequester(baseViewModelEvent) {

    fun fetchNotices(info: PageInfo?, callback: ResultCallback<PagedBucket<NoticeItem>>) {
        val payload = JSONObject()
        info?.let { payload["pageInfo"] = JSON.toJSON(it) as JSONObject }
        // "params" is always sent as an empty object, even when pageInfo is null and omitted.
        payload["params"] = JSONObject()
        val body = payload.toString().toRequestBody(JsonMedia.jsonMediaType)
        executeData(apiService.listAllNotices(body), callback)
    }

    fun fetchNoticeData(callback: ResultCallback<NoticeData>) {
        executeData(apiService.getGeneralNotices(), callback)
    }

    fun markNoticeRead(id: String, callback: ResultCallback<Msg>) {
        // Both mark-read calls go through execute rather than executeData and report back with a
        // Msg.
        execute(apiService.markNoticeRead(id), callback)
    }

    fun markAllRead(callback: ResultCallback<Msg>) {
        execute(apiService.markAllNoticesRead(), callback)
    }
}
