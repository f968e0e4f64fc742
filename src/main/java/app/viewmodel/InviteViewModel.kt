/*
 * Drives invitation screens: each public method forwards its arguments to the invite repository
 * with an ErrorCallback, and that callback writes the result into one of the LiveData fields
 * below. Failures from every call go to the single error field. Activity details are paged through
 * pageInfo, which loadActivityDetails resets or reuses depending on loadMore and advances from
 * each successful response.
 */
package app.viewmodel

import androidx.lifecycle.MutableLiveData
import app.common.arch.mvvm.ApiException
import app.common.arch.mvvm.ErrorCallback
import app.core.viewmodel.EventViewModel
import app.repository.InviteViewModel as InviteRepository
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.model.InviteBucket
import com.fenlatro.simul.model.InviteDetail
import com.fenlatro.simul.model.InviteResult
import com.fenlatro.simul.model.Msg
import com.fenlatro.simul.model.PageInfo
import com.fenlatro.simul.model.PagedBucket
import com.fenlatro.simul.model.St

class InviteViewModel : EventViewModel() {

    /**
     * The repository class has the same name as this class, so it is imported under the alias
     * InviteRepository to avoid the clash.
     */
    private val repository = InviteRepository(this)

    val inviteBucket = MutableLiveData<InviteBucket>()
    /**
     * Both loadInviteDetail and loadInvitedUserDetail write here, so observers see whichever
     * response arrived last.
     */
    val inviteDetail = MutableLiveData<InviteDetail>()
    val msg = MutableLiveData<Msg>()
    val inviteResult = MutableLiveData<InviteResult>()

    val activityDetails = MutableLiveData<List<ActivityDetail>>()
    /**
     * Set from the st of each activity page, alongside activityDetails.
     */
    val st = MutableLiveData<St>()

    // Paging cursor of the last loaded page; cleared when loading from the start
    var pageInfo: PageInfo? = null

    val error = MutableLiveData<ApiException>()


    fun loadInviteDetail(invitedId: String) {
        repository.getInviteDetail(invitedId, object :ErrorCallback<InviteDetail>{
            override fun onError(exception: ApiException) {
                error.value = exception
            }

            override fun onSuccess(data: InviteDetail) {
                inviteDetail.value = data
            }
        })
    }

    /**
     * Looks up an invite by activity and invited user instead of by invite id. The result lands in
     * the same inviteDetail field as loadInviteDetail.
     */
    fun loadInvitedUserDetail(activityId: String, invitedUserId: String, invitedUserType: Int) {
        repository.queryInviteByActivity(
            activityId,
            invitedUserId,
            invitedUserType,
            object :ErrorCallback<InviteDetail>{
                override fun onError(exception: ApiException) {
                    error.value = exception
                }

                override fun onSuccess(data: InviteDetail) {
                    inviteDetail.value = data
                }


            }

        )
    }


    fun loadInviteBuckets() {
        repository.getInviteBucket(object :ErrorCallback<InviteBucket>{
            override fun onError(exception: ApiException) {
                error.value = exception
            }

            override fun onSuccess(data: InviteBucket) {
                inviteBucket.value = data
            }
        })
    }


    fun updateInviteStatus(inviteId: String, inviteStatus: String) {
        repository.updateInviteStatus(
            inviteId,
            inviteStatus,
            object :ErrorCallback<Msg>{
                override fun onError(exception: ApiException) {
                    error.value = exception
                }

                override fun onSuccess(data: Msg) {
                    msg.value = data
                }
            })
    }


    /**
     * inviteWord may be null and is passed on unchanged. The repository call is sendInvite, and
     * its InviteResult goes to inviteResult.
     */
    fun createInvite(
        activityId: String,
        inviteWord: String?,
        invitedUserId: String,
        invitedUserType: Int
    ) {
        repository.sendInvite(activityId,
            inviteWord, invitedUserId, invitedUserType,
            object :ErrorCallback<InviteResult>{
                override fun onError(exception: ApiException) {
                    error.value = exception
                }

                override fun onSuccess(data: InviteResult) {
                    inviteResult.value = data
                }
            })
    }

    fun loadActivityDetails(loadMore: Boolean, userId: String) {
        // A fresh load clears the cursor, so the repository receives null and starts from the
        // first page. With loadMore, the cursor from the last success is sent.
        if (!loadMore) {
            pageInfo = null
        }
        repository.getActivityPage(
            pageInfo,
            userId,
            object :ErrorCallback<PagedBucket<ActivityDetail>>{
                override fun onError(exception: ApiException) {
                    error.value = exception
                }

                override fun onSuccess(data: PagedBucket<ActivityDetail>) {
                    // Replaces the list with this page's items only; nothing here combines pages.
                    activityDetails.value = data.items
                    st.value = data.st
                    // The cursor advances only here. After an error it stays put, so a retry with
                    // loadMore requests the same page again.
                    pageInfo = data.pageInfo
                }
            })
    }
}
