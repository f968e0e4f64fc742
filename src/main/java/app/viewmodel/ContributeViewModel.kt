/*
 * Wraps ContributeRepository for the tipping screens. Each load method sends one request with an
 * ErrorCallback and posts the result to its own LiveData field, while every failure goes to the
 * shared error field. Only the contributor list keeps state between calls, in contributePage,
 * which loadContributors clears or reuses depending on loadMore.
 */
package app.viewmodel

import app.common.arch.mvvm.ApiException
import app.common.arch.mvvm.ErrorCallback
import app.repository.ContributeRepository
import app.core.viewmodel.EventViewModel
import com.fenlatro.simul.model.ContributeCategoryData
import com.fenlatro.simul.model.ContributeUser
import com.fenlatro.simul.model.CsContact
import com.fenlatro.simul.model.GravityInfo
import com.fenlatro.simul.model.Msg
import com.fenlatro.simul.model.PageInfo
import com.fenlatro.simul.model.PagedBucket
import com.fenlatro.simul.model.SupportInfo
import androidx.lifecycle.MutableLiveData

/**
 * 打赏
 */
class ContributeViewModel : EventViewModel(){
    /**
     * One error field serves all five requests, so an observer cannot tell from the value alone
     * which call failed.
     */
    val error = MutableLiveData<ApiException>()
    val gravity = MutableLiveData<GravityInfo>()
    val contributeResult = MutableLiveData<Msg>()
    val support = MutableLiveData<SupportInfo>()
    val contributors = MutableLiveData<List<ContributeUser>>()
    val categoryData = MutableLiveData<ContributeCategoryData>()
    val csContact = MutableLiveData<CsContact>()

    /**
     * Cursor for the contributor list. Null means start over, and it is replaced only after a
     * successful page, so a failed request leaves it where it was.
     */
    var contributePage: PageInfo? = null

    private val contributeRepo = ContributeRepository(this)

    /**
     * 获取Gravity信息
     */
    fun loadGravity(userId: String) {
        contributeRepo.loadGravityInfo(userId,object : ErrorCallback<GravityInfo> {
            override fun onSuccess(data: GravityInfo) {
                gravity.postValue(data)
            }

            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }
        })
    }

    /**
     * 获取支持信息
     */
    fun loadSupport(userId: String) {
        contributeRepo.loadSupportInfo(userId,object : ErrorCallback<SupportInfo> {
            override fun onSuccess(data: SupportInfo) {
                support.postValue(data)
            }

            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }
        })
    }

    /**
     * 打赏列表
     */
    fun loadContributors(loadMore : Boolean, userId: String) {
        // Example: loadContributors(false, u) sends null, and the returned PageInfo is kept; a
        // later loadContributors(true, u) sends that PageInfo. The cursor is not tied to userId,
        // so switching users needs loadMore false.
        if (!loadMore) {
            contributePage = null
        }
        contributeRepo.loadContributors(contributePage,userId,object : ErrorCallback<PagedBucket<ContributeUser>> {
            override fun onSuccess(data: PagedBucket<ContributeUser>) {
                contributePage = data.pageInfo
                // Posts only this page's items, not an accumulated list; observers must append
                // them when loading more.
                contributors.postValue(data.items)
            }

            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }
        })
    }

    /**
     * 打赏类目
     */
    fun loadCategory() {
        contributeRepo.loadContributeCategories(object : ErrorCallback<ContributeCategoryData> {
            override fun onSuccess(data: ContributeCategoryData) {
                categoryData.postValue(data)
            }

            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }
        })
    }

    /**
     * 获取客服联系方式
     */
    fun loadCsContact() {
        contributeRepo.loadContactInfo(object : ErrorCallback<CsContact> {
            override fun onSuccess(data: CsContact) {
                csContact.postValue(data)
            }

            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }
        })
    }
}
