/*
 * Loads two lists through HomeRepository, the activity intros and the user items, and exposes each
 * as LiveData for a screen to observe. Each load passes an ErrorCallback whose onSuccess copies
 * the response's items into its own LiveData and whose onError posts the exception to the shared
 * error field.
 */
package app.viewmodel

import androidx.lifecycle.MutableLiveData
import app.common.arch.mvvm.ApiException
import app.common.arch.mvvm.ErrorCallback
import app.core.viewmodel.EventViewModel
import app.repository.HomeRepository
import com.fenlatro.simul.model.IndexActivityIntro
import com.fenlatro.simul.model.PagedBucket
import com.fenlatro.simul.model.UserItem

class HomeViewModel : EventViewModel() {

    private val repository = HomeRepository(this)

    /**
     * Receives only data.items from each response, and the bucket's paging data is not kept, so
     * every call replaces the list instead of extending it.
     */
    val indexActivities = MutableLiveData<List<IndexActivityIntro>>()

    val userItems = MutableLiveData<List<UserItem>>()
    /**
     * Both loads write here, so its value alone does not show which request failed.
     */
    val error = MutableLiveData<ApiException>()

    fun loadIndexActivities() {
        repository.loadActivityIntros(object : ErrorCallback<PagedBucket<IndexActivityIntro>> {
            override fun onError(exception: ApiException) {
                error.value = exception
            }

            override fun onSuccess(data: PagedBucket<IndexActivityIntro>) {
                indexActivities.value = data.items
            }
        })
    }


    fun loadUserItems() {
        repository.loadUsers(object : ErrorCallback<PagedBucket<UserItem>> {
            override fun onError(exception: ApiException) {
                error.value = exception
            }

            override fun onSuccess(data: PagedBucket<UserItem>) {
                userItems.value = data.items
            }
        })
    }

}
