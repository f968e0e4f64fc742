/*
 * Connects a moment repository to observable LiveData for screens that show moments, memories,
 * comments and replies. Each public method passes its arguments to one repository call along with
 * an anonymous ErrorCallback. Failures from every call go to the shared errors LiveData, while
 * each success goes to the LiveData for that operation. Paged loaders keep one PageInfo cursor per
 * list: a reset clears it, the call sends it, and a success stores the returned cursor so the next
 * call without a reset fetches the following page. Each success replaces the LiveData value with
 * only the newly fetched page, so observers that want a growing list must append the pages
 * themselves.
 */
package app.viewmodel

import androidx.lifecycle.MutableLiveData
import app.common.arch.mvvm.ApiException
import app.common.arch.mvvm.ErrorCallback
import app.core.viewmodel.EventViewModel
import app.repository.MomentRepository
import com.fenlatro.simul.model.CommentItem
import com.fenlatro.simul.model.Feeling
import com.fenlatro.simul.model.HashTag
import com.fenlatro.simul.model.Memory
import com.fenlatro.simul.model.Moment
import com.fenlatro.simul.model.Msg
import com.fenlatro.simul.model.PageInfo
import com.fenlatro.simul.model.PagedBucket
import com.fenlatro.simul.model.ReplyItem
import com.fenlatro.simul.model.St

/**
 * Callbacks assign LiveData through the value setter, which Android permits only on the main
 * thread, so the repository has to deliver onSuccess and onError there or the assignment throws.
 */
class MomentViewModel : EventViewModel() {
    /**
     * The repository receives this view model when it is built; one instance is created per view
     * model and every method below uses it.
     */
    private val repository: MomentRepository = MomentRepository(this)
    /**
     * Page cursors, one per paged list; null means start from the first page. They are public and
     * mutable, so a screen can reset or read them directly. If two loads overlap on one cursor,
     * both send the same value, and the later success decides what is stored.
     */
    var hashTagPage: PageInfo? = null
    var tagPage: PageInfo? = null
    var timestampPage: PageInfo? = null
    var feedPage: PageInfo? = null
    var userPage: PageInfo? = null
    var userMomentsPage: PageInfo? = null
    var memoriesPage: PageInfo? = null
    var commentsPage: PageInfo? = null
    var repliesPage: PageInfo? = null
    var activityPage: PageInfo? = null
    /**
     * Single error sink for all operations; an observer cannot tell from the exception alone which
     * call failed.
     */
    val errors = MutableLiveData<ApiException>()
    val feedMomentsFull = MutableLiveData<List<Moment>>()
    val feedMomentsFiltered = MutableLiveData<List<Moment>>()
    /**
     * Both loadTagMoments and loadHashTagMoments write here, so an observer sees the page from
     * whichever of the two succeeded last.
     */
    val tagMoments = MutableLiveData<List<Moment>>()
    val feedMoments = MutableLiveData<List<Moment>>()
    val entityMoments = MutableLiveData<List<Moment>>()
    val userMoments = MutableLiveData<List<Moment>>()
    val memories = MutableLiveData<List<Memory>>()
    val timestampMoments = MutableLiveData<List<Moment>>()
    val activityMoments = MutableLiveData<List<Moment>>()
    val momentLiveData = MutableLiveData<Moment>()
    val comments = MutableLiveData<List<CommentItem>>()
    val replies = MutableLiveData<List<ReplyItem>>()
    val stats = MutableLiveData<St>()
    val commentLiveData = MutableLiveData<CommentItem>()
    val replyLiveData = MutableLiveData<ReplyItem>()
    /**
     * Result streams for write operations. Each holds the Msg from the latest successful call that
     * targets it, and one stream can be fed by more than one method.
     */
    val feelingResult = MutableLiveData<Msg>()
    val cancelResult = MutableLiveData<Msg>()
    var likeResult = MutableLiveData<Msg>()
    var deleteResult = MutableLiveData<Msg>()
    var deleteReplyResult = MutableLiveData<Msg>()
    var reportResult = MutableLiveData<Msg>()
    val feelings = MutableLiveData<List<Feeling>>()
    /**
     * Loads a page of moments for a tag, optionally narrowed by city code and criteria; both are
     * nullable and passed through unchanged. Passing refresh as true restarts from the first page,
     * while false continues from tagPage.
     */
    fun loadTagMoments(refresh: Boolean, tagId: String, cityCode: String?, criteria: String?) {
        if (refresh) {
            tagPage = null
        }
        // The cursor is read at call time, so the reset above must happen first, or a refresh
        // would fetch the next page instead of the first.
        return repository.fetchTagMoments(tagPage, tagId, cityCode, criteria, object :
            ErrorCallback<PagedBucket<Moment>> {
            override fun onError(exception: ApiException) {
                errors.value = exception
            }

            override fun onSuccess(data: PagedBucket<Moment>) {
                tagPage = data.pageInfo
                // Moments whose nested feeling type is exactly "AUDIO" are dropped. A missing
                // feeling or inner feeling gives null, which is not equal to "AUDIO", so those
                // moments stay. For example, a page with types TEXT, AUDIO and null yields two
                // moments. A page of only audio moments yields an empty list, while tagPage still
                // advances.
                tagMoments.value = data.items.filter {m ->
                    m.feeling?.feeling?.type != "AUDIO"
                }
            }
        })
    }
    /**
     * The flag here works the other way round from the refresh loaders: loadMore false clears the
     * cursor and starts over, and true continues. The cursor is feedPage and the output is
     * entityMoments.
     */
    fun loadEntityMoments(loadMore: Boolean, entityId: String, entityType: String, userId: String?) {
        if (!loadMore) {
            feedPage = null
        }
        repository.fetchEntityMoments(
            feedPage,
            entityId,
            entityType,
            userId,
            object : ErrorCallback<PagedBucket<Moment>> {
                override fun onError(exception: ApiException) {
                    errors.value = exception
                }

                override fun onSuccess(data: PagedBucket<Moment>) {
                    feedPage = data.pageInfo
                    entityMoments.value = data.items.filter {m ->
                        m.feeling?.feeling?.type != "AUDIO"
                    }
                }
            })
    }

    /**
     * Follows the same paging pattern as loadTagMoments, keyed by the hashtag id with its own
     * hashTagPage cursor, but it publishes into the same tagMoments stream.
     */
    fun loadHashTagMoments(refresh: Boolean, hashTag: HashTag) {
        if (refresh) {
            hashTagPage = null
        }
        // A null hashtag id is replaced with an empty string, and the request is still sent.
        return repository.fetchHashtagMoments(
            hashTagPage,
            hashTag.id ?: "",
            object : ErrorCallback<PagedBucket<Moment>> {
                override fun onError(exception: ApiException) {
                    errors.value = exception
                }

                override fun onSuccess(data: PagedBucket<Moment>) {
                    hashTagPage = data.pageInfo
                    tagMoments.value = data.items.filter {m ->
                        m.feeling?.feeling?.type != "AUDIO"
                    }
                }

            })
    }

    /**
     * Loads profile moments with the userPage cursor and publishes them to feedMoments, filtering
     * out audio moments in the same way as the tag loader.
     */
    fun loadUserFeed(loadMore: Boolean, userId: String) {
        if (!loadMore) {
            userPage = null
        }
        repository.fetchProfileMoments(userPage, userId, object : ErrorCallback<PagedBucket<Moment>> {
            override fun onError(exception: ApiException) {
                errors.value = exception
            }

            override fun onSuccess(data: PagedBucket<Moment>) {
                userPage = data.pageInfo
                feedMoments.value = data.items.filter {m ->
                    m.feeling?.feeling?.type != "AUDIO"
                }
            }
        })
    }

    /**
     * Works like loadUserFeed but calls fetchUserMoments, with userMomentsPage as the cursor and
     * userMoments as the output.
     */
    fun loadUserMoments(loadMore: Boolean, userId: String) {
        if (!loadMore) {
            userMomentsPage = null
        }
        repository.fetchUserMoments(userMomentsPage, userId, object : ErrorCallback<PagedBucket<Moment>> {
            override fun onError(exception: ApiException) {
                errors.value = exception
            }

            override fun onSuccess(data: PagedBucket<Moment>) {
                userMomentsPage = data.pageInfo
                userMoments.value = data.items.filter {m ->
                    m.feeling?.feeling?.type != "AUDIO"
                }
            }
        })
    }

    /**
     * Pages a user's moments relative to a timestamp, which may be null and is passed on as is;
     * refresh as true clears timestampPage. Both the stored cursor and the given timestamp are
     * sent on every call.
     */
    fun loadTimestampMoments(refresh: Boolean, timestamp: Long?, userId: String) {
        if (refresh) {
            timestampPage = null
        }
        return repository.fetchUserMomentsBefore(
            timestampPage,
            timestamp,
            userId,
            object : ErrorCallback<PagedBucket<Moment>> {
                override fun onError(exception: ApiException) {
                    errors.value = exception
                }

                override fun onSuccess(data: PagedBucket<Moment>) {
                    timestampPage = data.pageInfo
                    timestampMoments.value = data.items.filter {m ->
                        m.feeling?.feeling?.type != "AUDIO"
                    }
                }
            })
    }

    /**
     * Not paged: the full feeling list for a tag replaces the feelings value on success.
     */
    fun loadTagFeelings(tagId: String) {
        return repository.fetchTagFeelings(tagId, object : ErrorCallback<List<Feeling>> {
            override fun onError(exception: ApiException) {
                errors.value = exception
            }

            override fun onSuccess(data: List<Feeling>) {
                feelings.value = data
            }
        })
    }

    /**
     * Removes the current feeling on a piece of content through the repository's deleteSimul call
     * and publishes the reply to cancelResult.
     */
    fun cancelContentFeeling(contentType: String, contentId: String) {
        return repository.deleteSimul(
            contentType,
            contentId,
            object : ErrorCallback<Msg> {
                override fun onError(exception: ApiException) {
                    errors.value = exception
                }

                override fun onSuccess(data: Msg) {
                    cancelResult.value = data
                }
            })
    }

    /**
     * Memories are paged like moments but are not filtered, so every returned item reaches
     * memories.
     */
    fun loadMemories(loadMore: Boolean, userId: String) {
        if (!loadMore) {
            memoriesPage = null
        }
        return repository.fetchUserMemories(memoriesPage, userId, object : ErrorCallback<PagedBucket<Memory>> {
            override fun onError(exception: ApiException) {
                errors.value = exception
            }

            override fun onSuccess(data: PagedBucket<Memory>) {
                memoriesPage = data.pageInfo
                memories.value = data.items
            }
        })
    }

    /**
     * Sends a numeric feeling value for the given content; activityId may be null. The server
     * reply goes to feelingResult.
     */
    fun updateFeeling(
        curSimulVal: Int,
        activityId: String?,
        contentId: String,
        contentType: String
    ) {
        return repository.setSimulValue(
            curSimulVal, activityId, contentId, contentType,
            object : ErrorCallback<Msg> {
                override fun onError(exception: ApiException) {
                    errors.value = exception
                }

                override fun onSuccess(data: Msg) {
                    feelingResult.value = data
                }
            })
    }

    /**
     * Deletes a moment by id through the repository's deleteMoment call.
     */
    fun deletePost(postId: String) {
        return repository.deleteMoment(postId, object : ErrorCallback<Msg> {
            override fun onError(exception: ApiException) {
                errors.value = exception
            }

            override fun onSuccess(data: Msg) {
                likeResult.value = data
            }
        })
    }

    /**
     * Fetches a single moment by id and type. Unlike the lists, the result is not filtered, so an
     * audio moment is delivered here too.
     */
    fun loadMoment(contentId: String, contentType: String) {
        return repository.fetchMomentDetail(contentId, contentType, object : ErrorCallback<Moment> {
            override fun onError(exception: ApiException) {
                errors.value = exception
            }

            override fun onSuccess(data: Moment) {
                momentLiveData.value = data
            }
        })
    }

    /**
     * Comments follow the loadMore convention: false clears commentsPage before the request.
     */
    fun loadComments(loadMore: Boolean, contentId: String, contentType: String) {
        if (!loadMore) {
            commentsPage = null
        }
        return repository.fetchCommentList(
            commentsPage,
            contentId,
            contentType,
            object : ErrorCallback<PagedBucket<CommentItem>> {
                override fun onError(exception: ApiException) {
                    errors.value = exception
                }

                override fun onSuccess(data: PagedBucket<CommentItem>) {
                    commentsPage = data.pageInfo
                    // Each successful page also replaces stats with the bucket's st field, so the
                    // stats match the latest page fetched rather than the first.
                    comments.value = data.items
                    stats.value = data.st
                }
            })
    }

    /**
     * Pages moments tied to an activity, using activityPage and activityMoments, and drops audio
     * moments like the other moment loaders.
     */
    fun loadActivityMoments(loadMore: Boolean, activityId:String) {

        if (!loadMore) {
            activityPage = null
        }
        repository.fetchActivityMoments(activityPage, activityId, object : ErrorCallback<PagedBucket<Moment>> {
            override fun onError(exception: ApiException) {
                errors.value = exception
            }
            override fun onSuccess(data: PagedBucket<Moment>) {
                activityPage = data.pageInfo
                activityMoments.value = data.items.filter {m ->
                    m.feeling?.feeling?.type != "AUDIO"
                }
            }
        })

    }
    /**
     * Pages the replies for one comment with repliesPage; fromTimestamp may be null and is sent
     * with every call. The cursor is not tied to commentId, so switching comments without passing
     * loadMore as false sends the previous comment's cursor.
     */
    fun loadReplies(loadMore: Boolean, commentId: String, fromTimestamp: Long?) {
        if (!loadMore) {
            repliesPage = null
        }
        return repository.fetchCommentReplies(
            repliesPage, commentId, fromTimestamp, object : ErrorCallback<PagedBucket<ReplyItem>> {
                override fun onError(exception: ApiException) {
                    errors.value = exception
                }

                override fun onSuccess(data: PagedBucket<ReplyItem>) {
                    repliesPage = data.pageInfo
                    replies.value = data.items
                }
            })
    }

    /**
     * Posts a comment; on success the created CommentItem goes to commentLiveData, and the
     * comments list is left untouched.
     */
    fun addComment(activityId: String?, contentId: String, contentType: String, text: String) {
        return repository.postComment(
            activityId,
            contentId,
            contentType,
            text,
            object : ErrorCallback<CommentItem> {
                override fun onError(exception: ApiException) {
                    errors.value = exception
                }

                override fun onSuccess(data: CommentItem) {
                    commentLiveData.value = data
                }
            })
    }

    /**
     * Posts a reply to a comment, optionally addressed to another reply through toReplyId. The new
     * item goes to replyLiveData, and replies is left as is.
     */
    fun addReply(commentId: String, contentId: String, text: String, toReplyId: String?) {
        return repository.postReply(
            commentId,
            contentId,
            text,
            toReplyId,
            object : ErrorCallback<ReplyItem> {
                override fun onError(exception: ApiException) {
                    errors.value = exception
                }

                override fun onSuccess(data: ReplyItem) {
                    replyLiveData.value = data
                }
            })
    }

    /**
     * Removes a feeling within an activity through the repository's deleteFeeling call.
     */
    fun deleteFeeling(feelingId: String, activityId: String) {
        return repository.deleteFeeling(
            feelingId,
            activityId,
            object : ErrorCallback<Msg> {
                override fun onError(exception: ApiException) {
                    errors.value = exception
                }

                override fun onSuccess(data: Msg) {
                    likeResult.value = data
                }
            })
    }

    /**
     * Deletes a comment and sends the success to deleteResult. Neither comments nor stats is
     * updated here, so the list needs a reload or a local removal.
     */
    fun deleteComment(id: String, contentId: String, contentType: String) {
        return repository.deleteComment(
            id,
            contentId,
            contentType,
            object : ErrorCallback<Msg> {
                override fun onError(exception: ApiException) {
                    errors.value = exception
                }

                override fun onSuccess(data: Msg) {
                    deleteResult.value = data
                }
            })
    }

    /**
     * Deletes one reply of a comment and reports the result to deleteReplyResult; replies is not
     * changed.
     */
    fun deleteReply(commentId: String, replyId: String) {
        return repository.deleteReply(
            commentId,
            replyId,
            object : ErrorCallback<Msg> {
                override fun onError(exception: ApiException) {
                    errors.value = exception
                }

                override fun onSuccess(data: Msg) {
                    deleteReplyResult.value = data
                }
            })
    }

    /**
     * Files a violation report with a type and free text for the given content; the reply goes to
     * reportResult.
     */
    fun reportContent(
        contentId: String,
        contentType: String,
        violationType: String,
        violationContent: String
    ) {
        return repository.reportViolation(contentId, contentType, violationType, violationContent,
            object : ErrorCallback<Msg> {
                override fun onError(exception: ApiException) {
                    errors.value = exception
                }

                override fun onSuccess(data: Msg) {
                    reportResult.value = data
                }
            })
    }
}
