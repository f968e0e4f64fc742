package app.viewmodel

import androidx.lifecycle.MutableLiveData
import app.common.arch.mvvm.ApiException
import app.common.arch.mvvm.ErrorCallback
import app.core.viewmodel.EventViewModel
import com.fenlatro.simul.model.Msg
import com.fenlatro.simul.model.PageInfo
import com.fenlatro.simul.model.PagedBucket
import com.fenlatro.simul.model.TemplateView
import app.repository.UserViewModel as UserRepository

/**
 * "biu": sending biu to a user and the list of who biu-ed a user. The about and album screens
 * read the send's answer and errors under their own names (sentData/biuLiveData/getBiuData,
 * socialErrorData/errorLiveData/getErrorData); they are the same LiveData.
 */
class SocialViewModel : EventViewModel() {

    private val repository = UserRepository(this)
    private val biuData = MutableLiveData<Msg>()
    private val error = MutableLiveData<ApiException>()
    private val biuUsers = MutableLiveData<List<TemplateView>>()
    private var biuUsersPage: PageInfo? = null

    val sentData get() = biuData
    val biuLiveData get() = biuData
    val socialErrorData get() = error
    val errorLiveData get() = error

    fun biuUsersData() = biuUsers
    fun errorData() = error
    fun pageInfo() = biuUsersPage
    fun getBiuData() = biuData
    fun getErrorData() = error

    /** count: the day's running total for the user, sent whole. */
    fun biu(userId: String, count: Int) = repository.biuUser(userId, count, object : ErrorCallback<Msg> {
        override fun onSuccess(data: Msg) = biuData.postValue(data)
        override fun onError(exception: ApiException) = error.postValue(exception)
    })

    fun loadBiuUsers(loadMore: Boolean, userId: String) {
        if (!loadMore) {
            biuUsersPage = null
        }
        repository.getBiuUsers(biuUsersPage, userId, object : ErrorCallback<PagedBucket<TemplateView>> {
            override fun onSuccess(data: PagedBucket<TemplateView>) {
                biuUsersPage = data.pageInfo
                biuUsers.value = data.items
            }

            override fun onError(exception: ApiException) {
                error.value = exception
            }
        })
    }
}
