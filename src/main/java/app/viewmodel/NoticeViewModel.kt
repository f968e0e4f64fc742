/*
 * Backs a notice list through NoticeRepository: it pages through notices, loads a NoticeData
 * summary, and marks one or all notices read. Results go to separate LiveData fields, except that
 * both mark-read calls report into msg, and every failure goes into error. The notice list is
 * paged with pageInfo, which a fresh load resets and only a successful response advances.
 */
package app.viewmodel

import androidx.lifecycle.MutableLiveData
import app.common.arch.mvvm.ApiException
import app.common.arch.mvvm.ErrorCallback
import app.core.viewmodel.EventViewModel
import app.repository.NoticeRepository
import com.fenlatro.simul.model.Msg
import com.fenlatro.simul.model.NoticeData
import com.fenlatro.simul.model.NoticeItem
import com.fenlatro.simul.model.PageInfo
import com.fenlatro.simul.model.PagedBucket
import com.orhanobut.logger.Logger

class NoticeViewModel : EventViewModel() {

    private val repository = NoticeRepository(this)
    val notices = MutableLiveData<List<NoticeItem>>()
    val noticeData = MutableLiveData<NoticeData>()
    val msg = MutableLiveData<Msg>()
    val error = MutableLiveData<ApiException>()

    // Paging cursor of the last loaded page; cleared when loading from the start
    var pageInfo: PageInfo? = null


    fun loadNotices(loadMore: Boolean) {
        // Without loadMore the cursor is cleared, so the repository is asked for the first page.
        // With loadMore, the cursor from the last success is reused, and after an error that means
        // the same page again.
        if (!loadMore) {
            pageInfo = null
        }
        repository.fetchNotices(
            pageInfo,
            object : ErrorCallback<PagedBucket<NoticeItem>> {
                override fun onError(exception: ApiException) {
                    error.value = exception
                }

                override fun onSuccess(data: PagedBucket<NoticeItem>) {
                    // Holds only the latest page, not an accumulated list. pageInfo is assigned
                    // after this line, so an observer notified by this assignment still sees the
                    // previous cursor.
                    notices.value = data.items
                    pageInfo = data.pageInfo
                }
            }
        )
    }

    fun loadNoticeData() {
        repository.fetchNoticeData(
            object : ErrorCallback<NoticeData> {
                override fun onError(exception: ApiException) {
                    // Logs the code and message before publishing the error; no other callback in
                    // this class logs.
                    Logger.d("${exception.code}---${exception.message}")
                    error.value = exception

                }

                override fun onSuccess(data: NoticeData) {
                    noticeData.value = data
                }
            }
        )
    }


    fun markNoticeRead(id: String) {
        repository.markNoticeRead(
            id,
            object : ErrorCallback<Msg> {
                override fun onError(exception: ApiException) {
                    error.value = exception
                }

                override fun onSuccess(data: Msg) {
                    msg.value = data
                }
            }
        )
    }

    /**
     * Reuses msg, so an observer of msg cannot tell this reply from markNoticeRead's.
     */
    fun markAllNoticesRead() {
        repository.markAllRead(
            object : ErrorCallback<Msg> {
                override fun onError(exception: ApiException) {
                    error.value = exception
                }

                override fun onSuccess(data: Msg) {
                    msg.value = data
                }
            }
        )
    }

}
