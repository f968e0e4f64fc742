/*
 * Exposes box office, ticket and check-in requests to the UI as LiveData, forwarding each call to
 * one repository and posting its reply. Every request follows the same path: the repository gets a
 * callback, success posts the result to that request's own LiveData, and any failure goes to the
 * shared error LiveData. Three paged lists each keep a page cursor that is cleared for a fresh
 * load and replaced by the page info of each successful response. Because LiveData.postValue
 * delivers on the main thread, the callbacks may run on any thread, but if several posts land
 * before delivery, observers see only the last one.
 */
package app.viewmodel

import androidx.lifecycle.MutableLiveData
import app.common.arch.mvvm.ApiException
import app.common.arch.mvvm.ErrorCallback
import app.repository.ActivityApi
import app.core.viewmodel.EventViewModel
import com.fenlatro.simul.model.BoxOfficeInfo
import com.fenlatro.simul.model.CheckInActivity
import com.fenlatro.simul.model.Msg
import com.fenlatro.simul.model.PageInfo
import com.fenlatro.simul.model.PagedBucket
import com.fenlatro.simul.model.St
import com.fenlatro.simul.model.TicketCheckInfo
import com.fenlatro.simul.model.TicketData
import com.fenlatro.simul.model.TicketInfo
import com.fenlatro.simul.model.UserBoxOfficeItem

class BoxOfficeViewModel : EventViewModel() {

    /**
     * Set only by loadStatistics on success and left unset until the first successful call.
     */
    val statistics = MutableLiveData<St>()

    /**
     * Paging cursor for loadBoxOfficeList: null asks for the first page, and it changes only on
     * success, so a failed load-more leaves it unchanged and retrying asks for the same page
     * again.
     */
    var boxOfficePage: PageInfo? = null
    /**
     * Each post holds only the items of the page just loaded, not the whole list so far, so an
     * observer must append them when loading more and replace its list otherwise.
     */
    val boxOfficeList = MutableLiveData<List<BoxOfficeInfo>>()

    /**
     * Paging cursor for loadUserItems, kept by the same rules as boxOfficePage.
     */
    var userItemPage: PageInfo? = null
    val userItemList = MutableLiveData<List<UserBoxOfficeItem>>()

    /**
     * Paging cursor for loadCheckInActivities, kept by the same rules as boxOfficePage.
     */
    var checkInPage: PageInfo? = null
    val checkInList = MutableLiveData<List<CheckInActivity>>()

    val boxOfficeInfo = MutableLiveData<BoxOfficeInfo>()

    val checkInMsg = MutableLiveData<Msg>()

    val emailMsg = MutableLiveData<Msg>()

    val ticketCheckInfo = MutableLiveData<TicketCheckInfo>()

    val ticketInfo = MutableLiveData<TicketInfo>()

    val ticketData = MutableLiveData<TicketData>()

    /**
     * Shared by every request in this class, so the value alone does not show which call failed.
     */
    val error = MutableLiveData<ApiException>()

    /**
     * Built with this view model as its argument; every method below goes through this one
     * instance.
     */
    private val boxOfficeRepository = ActivityApi(this)

    fun loadStatistics() {
        boxOfficeRepository.getStatistics(object : ErrorCallback<St> {
            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

            override fun onSuccess(data: St) {
                statistics.postValue(data)
            }
        })
    }

    /**
     * For example, loadBoxOfficeList(false, ...) sends a null page, stores the returned pageInfo,
     * and a later loadBoxOfficeList(true, ...) sends that stored pageInfo to fetch the next page.
     */
    fun loadBoxOfficeList(loadMore: Boolean, userId: String, status: String) {
        // Start again from the first page unless loading more
        if (!loadMore) {
            boxOfficePage = null
        }
        boxOfficeRepository.listUserBoxOffice(
            boxOfficePage,
            userId,
            status,
            object : ErrorCallback<PagedBucket<BoxOfficeInfo>> {
                override fun onError(exception: ApiException) {
                    error.postValue(exception)
                }

                override fun onSuccess(data: PagedBucket<BoxOfficeInfo>) {
                    // The cursor is stored before the items are posted, so a load-more started by
                    // an observer of boxOfficeList already sees the new page info.
                    boxOfficePage = data.pageInfo
                    boxOfficeList.postValue(data.items)
                }
            })
    }

    fun loadBoxOfficeInfo(activityId: String) {
        boxOfficeRepository.getBoxOfficeInfo(activityId, object : ErrorCallback<BoxOfficeInfo> {
            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

            override fun onSuccess(data: BoxOfficeInfo) {
                boxOfficeInfo.postValue(data)
            }
        })
    }

    /**
     * Pages through a single activity's user items, filtered by status, the same way
     * loadBoxOfficeList pages through a user's entries.
     */
    fun loadUserItems(loadMore: Boolean, activityId: String, status: String) {
        // Start again from the first page unless loading more
        if (!loadMore) {
            userItemPage = null
        }
        boxOfficeRepository.listActivityUserBoxOffice(
            userItemPage,
            activityId,
            status,
            object : ErrorCallback<PagedBucket<UserBoxOfficeItem>> {
                override fun onError(exception: ApiException) {
                    error.postValue(exception)
                }

                override fun onSuccess(data: PagedBucket<UserBoxOfficeItem>) {
                    userItemPage = data.pageInfo
                    userItemList.postValue(data.items)
                }
            })
    }

    /**
     * Unlike the other two paged loads, this one sends only the cursor, with no id or status
     * filter.
     */
    fun loadCheckInActivities(loadMore: Boolean) {
        // Start again from the first page unless loading more
        if (!loadMore) {
            checkInPage = null
        }
        boxOfficeRepository.listCheckInActivities(
            checkInPage,
            object : ErrorCallback<PagedBucket<CheckInActivity>> {
                override fun onError(exception: ApiException) {
                    error.postValue(exception)
                }

                override fun onSuccess(data: PagedBucket<CheckInActivity>) {
                    checkInPage = data.pageInfo
                    checkInList.postValue(data.items)
                }
            })
    }

    /**
     * Calls the repository's cancelActivityCheckIn for this activity and posts its reply message
     * to checkInMsg.
     */
    fun notifyCheckIn(activityId: String) {
        boxOfficeRepository.cancelActivityCheckIn(activityId, object : ErrorCallback<Msg> {
            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

            override fun onSuccess(data: Msg) {
                checkInMsg.postValue(data)
            }
        })
    }

    /**
     * Sends the activity id and ticket number together and posts the returned check result to
     * ticketCheckInfo.
     */
    fun checkInTicket(activityId: String, ticketNo: String) {
        boxOfficeRepository.checkInTicket(
            activityId,
            ticketNo,
            object : ErrorCallback<TicketCheckInfo> {
                override fun onError(exception: ApiException) {
                    error.postValue(exception)
                }

                override fun onSuccess(data: TicketCheckInfo) {
                    ticketCheckInfo.postValue(data)
                }
            })
    }

    /**
     * The reply message goes to emailMsg, kept apart from checkInMsg so each screen action has its
     * own observer.
     */
    fun sendTicketEmail(activityId: String, email: String) {
        boxOfficeRepository.sendTicketEmail(activityId, email, object : ErrorCallback<Msg> {
            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

            override fun onSuccess(data: Msg) {
                emailMsg.postValue(data)
            }
        })
    }

    fun loadTicketData(activityId: String) {
        boxOfficeRepository.getTicketData(activityId, object : ErrorCallback<TicketData> {
            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

            override fun onSuccess(data: TicketData) {
                ticketData.postValue(data)
            }
        })
    }

    /**
     * The quietly flag is passed unchanged to getTicketInfo; this class does not read it.
     */
    fun loadTicketInfo(quietly: Boolean, activityId: String) {
        boxOfficeRepository.getTicketInfo(quietly, activityId, object : ErrorCallback<TicketInfo> {
            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

            override fun onSuccess(data: TicketInfo) {
                ticketInfo.postValue(data)
            }
        })
    }

}
