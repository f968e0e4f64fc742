/*
 * Fetches hashtag categories and searches hashtags by keyword through HashTagRepository. Item
 * lists are posted to categories or hashTags, and any failure goes to the shared error field.
 */
package app.viewmodel

import app.common.arch.mvvm.ApiException
import app.common.arch.mvvm.ErrorCallback
import app.repository.HashTagRepository
import app.core.viewmodel.EventViewModel
import com.fenlatro.simul.model.HashTagCategoryItem
import com.fenlatro.simul.model.HashTagItem
import com.fenlatro.simul.model.Msg
import com.fenlatro.simul.model.PageInfo
import com.fenlatro.simul.model.PagedBucket
import androidx.lifecycle.MutableLiveData

/**
 * HashTag
 */
class HashTagViewModel : EventViewModel() {
    val error = MutableLiveData<ApiException>()
    val hashTagResult = MutableLiveData<Msg>()
    val categories = MutableLiveData<List<HashTagCategoryItem>>()
    val hashTags = MutableLiveData<List<HashTagItem>>()

    /**
     * Search cursor. This class never resets it, so a caller starts a fresh search by setting it
     * to null, which works because the property is public.
     */
    var hashTagPage: PageInfo? = null

    private val hashTagRepo = HashTagRepository(this)

    /**
     * 获取标签类目
     */
    fun loadCategories() {
        hashTagRepo.loadHashTagCategories(object : ErrorCallback<PagedBucket<HashTagCategoryItem>> {
            override fun onSuccess(data: PagedBucket<HashTagCategoryItem>) {
                categories.postValue(data.items)
            }

            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }
        })
    }

    /**
     * 标签列表
     */
    fun searchHashTags( keyword: String) {
        // The keyword is sent with the current hashTagPage, which becomes the returned PageInfo on
        // success. A second keyword therefore continues from the first search's cursor unless
        // hashTagPage was set to null.
        hashTagRepo.searchHashTags(keyword, hashTagPage, object : ErrorCallback<PagedBucket<HashTagItem>> {
            override fun onSuccess(data: PagedBucket<HashTagItem>) {
                hashTags.postValue(data.items)
                hashTagPage = data.pageInfo
            }

            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }
        })
    }

}
