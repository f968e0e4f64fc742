/*
 * Drives group chat screens through two helpers: GroupApi for tokens, group details, members,
 * notices, tags and group actions, and a UserViewModel from the repository package for following
 * users. Each method fires one request with an ErrorCallback and posts the outcome to a LiveData
 * field, and all failures share error. Members and notices are paged, with cursors in memberPage
 * and noticePage that a call with loadMore false clears. The quit, invite, dismiss, announcement
 * and nickname actions all report to lastMsg.
 */
package app.viewmodel

import app.common.arch.mvvm.ApiException
import app.common.arch.mvvm.ErrorCallback
import app.repository.GroupApi
import app.repository.UserViewModel
import app.core.viewmodel.EventViewModel
import com.fenlatro.simul.model.FollowStatus
import com.fenlatro.simul.model.GroupInfo
import com.fenlatro.simul.model.Member
import com.fenlatro.simul.model.Msg
import com.fenlatro.simul.model.MsgTag
import com.fenlatro.simul.model.NoticeItem
import com.fenlatro.simul.model.PageInfo
import com.fenlatro.simul.model.PagedBucket
import com.fenlatro.simul.model.PrivateInfo
import com.fenlatro.simul.model.RYToken
import androidx.lifecycle.MutableLiveData

/**
 * 群聊ViewModel
 *
 */
class GroupViewModel : EventViewModel(){
    /**
     * Shared by every request in this class, including followUser, so the value alone does not
     * show which call failed.
     */
    val error = MutableLiveData<ApiException>()
    val token = MutableLiveData<RYToken>()
    val groupInfo = MutableLiveData<GroupInfo>()
    val notices = MutableLiveData<List<NoticeItem>>()
    val privateInfo = MutableLiveData<PrivateInfo>()
    val members = MutableLiveData<List<Member>>()
    val msgTags = MutableLiveData<List<MsgTag>>()
    val followStatus = MutableLiveData<FollowStatus>()
    val groupResult = MutableLiveData<Msg>()
    /**
     * Receives the results of quitting, answering an invite, dismissing, and updating the
     * announcement or nickname. If two of these run at once, observers cannot tell the results
     * apart, and postValue may drop all but the last.
     */
    val lastMsg = MutableLiveData<Msg>()
    val muteResult = MutableLiveData<Msg>()
    val stickieResult = MutableLiveData<Msg>()
    /**
     * Kept apart from lastMsg so that adding members can be observed on its own; setStickie and
     * setMute likewise have stickieResult and muteResult.
     */
    val memberAddResult = MutableLiveData<Msg>()
    val reportUrl = MutableLiveData<String>()

    private val groupRepo = GroupApi(this)
    /**
     * Follow requests go through this UserViewModel, which is built with this view model as its
     * argument.
     */
    private val followRepo = UserViewModel(this)

    /**
     * Paging cursors: null starts from the beginning, and each is replaced only when a page
     * arrives, so a failed call keeps the old cursor.
     */
    var noticePage: PageInfo? = null
    var memberPage: PageInfo? = null

    /**
     * 获取融云Token
     */
    fun loadToken() {
        groupRepo.getRongToken(object : ErrorCallback<RYToken> {
            override fun onSuccess(data: RYToken) {
                token.postValue(data)
            }

            override fun onError(exception: ApiException) {
            error.postValue(exception)
            }
        })
    }

    /**
     * 获取群信息
     */
    fun loadGroupInfo(targetId: String) {
        groupRepo.fetchGroupInfo(targetId,object : ErrorCallback<GroupInfo>{
            override fun onSuccess(data: GroupInfo) {
                groupInfo.postValue(data)
            }

            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

        })
    }

    /**
     * 获取群成员
     */
    fun loadMembers(loadMore : Boolean, targetId: String ) {
        // Example: loadMembers(false, g1) sends null, and the returned PageInfo is stored;
        // loadMembers(true, g1) then sends it. memberPage is not keyed by targetId, so a new group
        // needs loadMore false first.
        if (!loadMore) {
            memberPage = null
        }
        groupRepo.listGroupMembers(memberPage,targetId,object : ErrorCallback<PagedBucket<Member>> {
            override fun onSuccess(data: PagedBucket<Member>) {
                // Posts just this page's members; the observer has to merge pages when loading
                // more.
                members.postValue(data.items)
                memberPage = data.pageInfo
            }

            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

        })
    }

    /**
     * 加载公告列表
     *
     */
    fun loadNotices(loadMore: Boolean) {
        if (!loadMore) {
            noticePage = null
        }
        // No group or target ID goes with this request; noticePage alone selects the page.
        groupRepo.listNotices(noticePage, object : ErrorCallback<PagedBucket<NoticeItem>> {
            override fun onSuccess(data: PagedBucket<NoticeItem>) {
                notices.postValue(data.items)
                noticePage = data.pageInfo
            }

            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }
        })
    }

    /**
     * 获取私人信息
     */
    fun loadPrivateInfo(targetId: String) {
        groupRepo.getPrivateInfo(targetId,object : ErrorCallback<PrivateInfo>{
            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

            override fun onSuccess(data: PrivateInfo) {
                privateInfo.postValue(data)
            }

        })
    }

    /**
     * 获取标签
     */
    fun loadMsgTags(groupId: String) {
        groupRepo.listMsgTags(groupId,object : ErrorCallback<PagedBucket<MsgTag>>{
            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

            override fun onSuccess(data: PagedBucket<MsgTag>) {
                // Only the items are posted and the result's pageInfo is dropped, so this method
                // has no load-more path.
                msgTags.postValue(data.items)
            }

        })
    }

    /**
     * 退出群聊
     */
    fun loadGroupStatus(groupId: String) {
        // Sends the quit-group request for groupId; the reply lands in lastMsg, not in a status
        // field.
        groupRepo.quitGroup(groupId,object : ErrorCallback<Msg>{
            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

            override fun onSuccess(data: Msg) {
                lastMsg.postValue(data)
            }

        })
    }

    /**
     * 获取活动群信息
     */
    fun loadActivityGroup(activityId: String) {
        groupRepo.getActivityGroup(activityId,object : ErrorCallback<GroupInfo>{
            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

            override fun onSuccess(data: GroupInfo) {
                // Shares groupInfo with loadGroupInfo, so observers hold whichever reply is posted
                // last.
                groupInfo.postValue(data)
            }

        })
    }
    /**
     * 接受或拒绝群邀请
     */
    fun handleAction(action: Int, id: String) {
        // action is passed to operateInvite unchanged; no range check happens here.
        groupRepo.operateInvite(action,id,object : ErrorCallback<Msg>{
            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

            override fun onSuccess(data: Msg) {
                lastMsg.postValue(data)
            }

        })
    }

    /**
     * 解散群聊
     */
    fun loadGroupMsg(targetId: String) {
        // Sends the dismiss request for targetId and reports through lastMsg.
        groupRepo.dismissGroup(targetId,object : ErrorCallback<Msg>{
            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

            override fun onSuccess(data: Msg) {
                lastMsg.postValue(data)
            }

        })
    }

    /**
     * 更新公告
     */
    fun setAnnouncement(groupId: String, announcement: String) {
        groupRepo.updateAnnouncement(groupId,announcement,object : ErrorCallback<Msg>{
            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

            override fun onSuccess(data: Msg) {
                lastMsg.postValue(data)
            }

        })
    }

    /**
     * 更新群昵称
     */
    fun setNickname(groupId: String, nickname: String) {
        groupRepo.setGroupNickname(groupId,nickname,object : ErrorCallback<Msg>{
            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

            override fun onSuccess(data: Msg) {
                lastMsg.postValue(data)
            }

        })
    }

    /**
     * 添加成员
     */
    fun addMembers(groupId: String, userIds: Array<String>) {
        groupRepo.addGroupMembers(groupId,userIds,object : ErrorCallback<Msg>{
            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

            override fun onSuccess(data: Msg) {
                memberAddResult.postValue(data)
            }

        })
    }

    /**
     * 更新置顶状态
     */
    fun setStickie(stickie: Int, targetId: String, type: String) {
        // stickie and type go to setTop unchanged; the reply is posted to stickieResult.
        groupRepo.setTop(stickie, targetId, type,object : ErrorCallback<Msg>{
            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

            override fun onSuccess(data: Msg) {
                stickieResult.postValue(data)
            }

        })
    }

    /**
     * 更新免打扰设置
     */
    fun setMute(mute:Int , targetId: String, type: String) {
        // mute and type are forwarded as given; the reply is posted to muteResult.
        groupRepo.setMute(mute, targetId, type,object : ErrorCallback<Msg>{
            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

            override fun onSuccess(data: Msg) {
                muteResult.postValue(data)
            }

        })
    }

    /**
     * 关注用户
     */
    fun followUser(userId: String ) {
        // The callback type is FollowStatus?, so followStatus may be posted null and observers
        // must handle that.
        followRepo.followUser(userId,object : ErrorCallback<FollowStatus?>{
            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

            override fun onSuccess(data: FollowStatus?) {
                followStatus.postValue(data)
            }

        })
    }
}
