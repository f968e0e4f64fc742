/*
 * Exposes activity operations to the UI by forwarding each call to one ActivityRepository and
 * turning its callback into a LiveData update. Every failure from any call is posted to the shared
 * error LiveData, while each success goes to the LiveData matched to that call; msg and
 * activityDetail are each written by more than one call. The paged loaders keep one PageInfo
 * cursor each: a call with loadMore false clears it, the repository receives the cursor, and a
 * successful reply replaces it with the returned page info so the next loadMore call continues
 * from there. Results are published with postValue, so they may come from any thread and reach
 * observers later on the main thread.
 */
package app.viewmodel

import app.common.arch.mvvm.ApiException
import app.common.arch.mvvm.ErrorCallback
import app.repository.ActivityRepository
import app.core.viewmodel.EventViewModel
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.model.ActivityItem
import com.fenlatro.simul.model.Msg
import com.fenlatro.simul.model.PageInfo
import com.fenlatro.simul.model.PagedBucket
import com.fenlatro.simul.model.St
import com.fenlatro.simul.model.StEntity
import com.fenlatro.simul.model.SuggestResult
import androidx.lifecycle.MutableLiveData

class ActivityViewModel : EventViewModel() {
    /**
     * Each of these five cursors is owned by one loader: myActivityPage by loadUserActivities,
     * activityPage by loadActivities, searchPage by searchActivities, typePage by
     * loadTypedActivities and supportPage by loadSupportActivities. Null means no page info is
     * sent, which is both the start state and the state after a call with loadMore false.
     */
    var myActivityPage: PageInfo? = null
    var activityPage: PageInfo? = null
    var searchPage: PageInfo? = null
    var typePage: PageInfo? = null
    var supportPage: PageInfo? = null

    /**
     * This is the single failure sink for every method in the class. If several values are posted
     * before the main thread runs, postValue delivers only the latest one.
     */
    val error: MutableLiveData<ApiException> = MutableLiveData<ApiException>()
    /**
     * createActivity, joinActivity and cancelActivity all post here, so a msg observer receives
     * the replies of all three.
     */
    val msg: MutableLiveData<Msg> = MutableLiveData<Msg>()
    val stEntity: MutableLiveData<StEntity> = MutableLiveData<StEntity>()
    /**
     * The list LiveData hold only the items of the latest page returned, not an accumulated list.
     * An observer that asked for more must append the new items itself.
     */
    val userActivities: MutableLiveData<List<ActivityDetail>> = MutableLiveData<List<ActivityDetail>>()
    val typedActivities: MutableLiveData<List<ActivityDetail>> = MutableLiveData<List<ActivityDetail>>()
    val supportActivities: MutableLiveData<List<ActivityDetail>> = MutableLiveData<List<ActivityDetail>>()
    val recommendedActivities: MutableLiveData<List<ActivityDetail>> = MutableLiveData<List<ActivityDetail>>()
    val activityDetail: MutableLiveData<ActivityDetail> = MutableLiveData<ActivityDetail>()
    val activityList: MutableLiveData<List<ActivityDetail>> = MutableLiveData<List<ActivityDetail>>()
    val searchResults: MutableLiveData<List<ActivityItem>> = MutableLiveData<List<ActivityItem>>()
    val st: MutableLiveData<St> = MutableLiveData<St>()
    val result: MutableLiveData<String> = MutableLiveData<String>()

    /**
     * The repository is built once and used by every method. Each call passes an anonymous
     * ErrorCallback whose onError and onSuccess route the outcome to the LiveData above.
     */
    private val activityRepo = ActivityRepository(this@ActivityViewModel)

    /**
     * 推荐的活动
     */
    fun loadRecommended() {
        // The literal 1 is forwarded unchanged and this loader keeps no cursor, so every call
        // sends the same arguments.
        activityRepo.listRecommendedActivities(1, object : ErrorCallback<List<ActivityDetail>>  {
            override  fun onError(exception: ApiException) {
                error.postValue(exception)
            }

            override  fun onSuccess(data: List<ActivityDetail>) {
                recommendedActivities.postValue(data)
            }
        })
    }
    /**
     * 查看用户活动状态
     */
    fun loadStatus(type: Int, id: String) {
        activityRepo.getActivitySt(type, id, object : ErrorCallback<St> {
            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

            override fun onSuccess(data: St) {
                st.postValue(data)
            }
        })
    }

    fun loadActivities(loadMore:Boolean, id: String?) {
        // Example: loadActivities(false, id) clears activityPage and sends null. A success stores
        // the returned PageInfo, and loadActivities(true, id) then sends that PageInfo, so
        // activityList receives only the second page's items. Calling with loadMore true before
        // any success still sends null.
        if (!loadMore) {
            activityPage = null
        }
        activityRepo.listActivitiesById(activityPage, id,
            object : ErrorCallback<PagedBucket<ActivityDetail>>  {
                override fun onError(exception: ApiException) {
                    error.postValue(exception)
                }

                override fun onSuccess(data: PagedBucket<ActivityDetail>) {
                    // The cursor is replaced only on success. After an error it keeps its last
                    // value, so a retry with loadMore true sends the same cursor again.
                    activityPage = data.pageInfo
                    activityList.postValue(data.items)
                }
            })
    }

    fun loadUserActivities(loadMore:Boolean,userId: String) {
        if (!loadMore) {
            myActivityPage = null
        }
        activityRepo.listUserActivities(myActivityPage, userId,
            object : ErrorCallback<PagedBucket<ActivityDetail>>  {
                override fun onError(exception: ApiException) {
                    error.postValue(exception)
                }

                override fun onSuccess(data: PagedBucket<ActivityDetail>) {
                    // Here the items are posted before the cursor is stored, the reverse of the
                    // order used by the other paged loaders.
                    userActivities.postValue(data.items)
                    myActivityPage = data.pageInfo
                }
            })
    }

    /**
     * 搜索活动列表
     *
     * @param keyword         关键字
     * @param cityCode        城市代码
     * @param status          活动状态
     * @param simulTicket     模拟票
     */
    fun searchActivities(
        loadMore: Boolean,
        keyword: String? = null,
        cityCode: String? = null,
        status: String? = null,
        simulTicket: Int? = 0,
        recentType: String? = null,
        tagId: String? = null,
        fromTimestamp: Long? = null,
        toTimestamp: Long? = null ,
    ) {
        // Only searchPage is reset. The filter values are not stored in this class, so a loadMore
        // call has to pass them again to continue the same query.
        if (!loadMore) {
            searchPage = null
        }

        // The cursor is placed after the filters, following the repository's parameter order.
        // simulTicket defaults to 0 rather than null, while every other filter defaults to null.
        activityRepo.searchActivityItems(keyword, cityCode, status, simulTicket, recentType, tagId, fromTimestamp, toTimestamp,  searchPage,
            object : ErrorCallback<PagedBucket<ActivityItem>>  {
                override fun onError(exception: ApiException) {
                    error.postValue(exception)
                }

                override fun onSuccess(data: PagedBucket<ActivityItem>) {
                    searchPage = data.pageInfo
                    searchResults.postValue(data.items)
                }
            })
    }
    fun loadSupportActivities(quietly: Boolean, loadMore:Boolean,keyword: String,support :Boolean) {
        if (!loadMore) {
            supportPage = null
        }
        // quietly, keyword and support are forwarded as given. supportPage follows the same
        // reset-then-replace cycle as the other cursors.
        activityRepo.searchActivityDetails(quietly, supportPage, keyword, support,
            object : ErrorCallback<PagedBucket<ActivityDetail>>  {
                override fun onError(exception: ApiException) {
                    error.postValue(exception)
                }

                override fun onSuccess(data: PagedBucket<ActivityDetail>) {
                    supportPage = data.pageInfo
                    supportActivities.postValue(data.items)
                }
            })
    }
    /**
     * 创建活动
     */
    fun createActivity(
        name: String,
        time: String?,
        venue: String?,
        others: String?
    ) {

        activityRepo.createActivity(name, time, venue, others,
            object : ErrorCallback<Msg>  {
                override fun onError(exception: ApiException) {
                    error.postValue(exception)
                }

                // The reply shares msg with joinActivity and cancelActivity.
                override fun onSuccess(data: Msg) {
                    msg.postValue( data)
                }
            })
    }


    /**
     * 活动文档
     *
     * @param activityId 活动ID
     */
    fun loadActivityText(activityId: String) {
        // The description arrives as a plain String and is posted to result, which no other method
        // in this class writes.
        activityRepo.getActivityDescription(activityId, object : ErrorCallback<String>  {
            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

            override fun onSuccess(data: String) {
                result.postValue( data)
            }
        })
    }

    /**
     * 加入活动
     *
     * @param activityId 活动ID
     */
    fun joinActivity(activityId: String) {
        activityRepo.signUpActivity(activityId, object : ErrorCallback<Msg>  {
            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

            override fun onSuccess(data: Msg) {
                msg.postValue( data)
            }
        })
    }

    /**
     * 删除/取消活动
     *
     * @param activityId 活动ID
     */
    fun cancelActivity(activityId: String) {
        activityRepo.deleteActivity(activityId, object : ErrorCallback<Msg>  {
            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

            override fun onSuccess(data: Msg) {
                msg.postValue( data)
            }
        })
    }

    /**
     * 已参加活动详情
     *
     * @param activityId 活动ID
     */
    fun loadActivityDetail(quietly: Boolean, activityId: String) {
        // This loader and loadActivityDetailSimple both post to activityDetail. If both are in
        // flight, observers keep whichever reply is posted last. Only this one forwards quietly.
        activityRepo.getActivityDetail(quietly, activityId, object : ErrorCallback<ActivityDetail>  {
            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

            override fun onSuccess(data: ActivityDetail) {
                activityDetail.postValue( data)
            }
        })
    }

    /**
     * 参加活动信息
     *
     * @param activityId 活动ID
     */
    fun loadActivityDetailSimple(activityId: String) {
        // This call takes no quietly flag, but its reply goes to the same activityDetail as
        // loadActivityDetail.
        activityRepo.loadActivityDetail(activityId, object : ErrorCallback<ActivityDetail>  {
            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

            override fun onSuccess(data: ActivityDetail) {
                activityDetail.postValue( data)
            }
        })
    }

    fun loadStEntity(activityId: String) {
        // The reply goes to stEntity, a LiveData separate from the st that loadStatus fills.
        activityRepo.getActivityStEntity(activityId, object : ErrorCallback<StEntity> {
            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

            override fun onSuccess(data: StEntity) {
                stEntity.postValue( data)
            }
        })
    }

    /**
     * 根据不同的活动类型获取活动列表（分页）
     */
    fun loadTypedActivities(quietly: Boolean, loadMore: Boolean, id:String ,type: Int) {
        // One typePage serves every type. Switching type with loadMore true would send the cursor
        // left by the previous type, so a new type or id needs loadMore false.
        if (!loadMore) {
            typePage = null
        }
        activityRepo.listActivitiesByType(quietly, typePage, id, type,
            object : ErrorCallback<PagedBucket<ActivityDetail>>  {
                override fun onError(exception: ApiException) {
                    error.postValue(exception)
                }

                override fun onSuccess(data: PagedBucket<ActivityDetail>) {
                    typePage = data.pageInfo
                    typedActivities.postValue(data.items )
                }
            })
    }

    /**
     * Its only writer is submitActivity, below.
     */
    val suggestResult: MutableLiveData<SuggestResult> = MutableLiveData<SuggestResult>()

    /**
     * 提交活动线索
     */
    fun submitActivity(link: String?, name: String?, startTime: Long?, endTime: Long?, image: String?, content: String?) {
        // All six arguments may be null and are forwarded unchanged. startTime and endTime are
        // passed straight through as Long values.
        activityRepo.submitActivity(link, name, startTime, endTime, image, content,
            object : ErrorCallback<SuggestResult> {
                override fun onError(exception: ApiException) {
                    error.postValue(exception)
                }

                override fun onSuccess(data: SuggestResult) {
                    suggestResult.postValue(data)
                }
            })
    }
}
