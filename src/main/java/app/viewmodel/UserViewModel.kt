package app.viewmodel

import androidx.lifecycle.MutableLiveData
import app.common.arch.mvvm.ApiException
import app.common.arch.mvvm.ErrorCallback
import app.core.viewmodel.EventViewModel
import app.repository.JsonMedia
import com.alibaba.fastjson.JSONObject
import com.fenlatro.simul.model.QiNiuToken
import com.fenlatro.simul.model.UserProfile
import com.fenlatro.simul.model.UserProfileMsg
import okhttp3.RequestBody.Companion.toRequestBody
import app.repository.UserViewModel as UserRepository

/**
 * The profile-fill screens' view model: the upload token, the signal options and the profile
 * update whose answer carries the updated user.
 */
class UserViewModel : EventViewModel() {

    private val repository = UserRepository(this)
    private val error = MutableLiveData<ApiException>()
    private val profileMsg = MutableLiveData<UserProfileMsg>()
    private val userProfile = MutableLiveData<UserProfile>()
    private val qiNiuToken = MutableLiveData<QiNiuToken>()
    private val signals = MutableLiveData<List<String>>()

    fun errorLiveData() = error
    fun getError() = error
    fun profileMsgLiveData() = profileMsg
    fun getUpdateProfileResult() = profileMsg
    fun userProfileLiveData() = userProfile
    fun qiNiuTokenLiveData() = qiNiuToken
    fun getSignalList() = signals

    private fun <T> into(target: MutableLiveData<T>) = object : ErrorCallback<T> {
        override fun onSuccess(data: T) = target.postValue(data)
        override fun onError(exception: ApiException) = error.postValue(exception)
    }

    fun requestQiNiuToken() = repository.getUploadToken(into(qiNiuToken))

    /** The options of one profile field, e.g. "SIGN" for the signals. */
    fun fetchTags(fieldType: String) = repository.getFieldOptions(fieldType, into(signals))

    /** Sends only the fields given, as the repository's updateProfile does. */
    fun updateProfile(
        avatar: String? = null,
        city: String? = null,
        birthDate: Long? = null,
        constellation: String? = null,
        signature: String? = null
    ) {
        val json = JSONObject()
        avatar?.takeIf { it.isNotBlank() }?.let { json["avartarKey"] = it }
        city?.takeIf { it.isNotEmpty() }?.let { json["city"] = it }
        birthDate?.takeIf { it != 0L }?.let { json["birthDate"] = it }
        constellation?.takeIf { it.isNotBlank() }?.let { json["constellation"] = it }
        signature?.takeIf { it.isNotBlank() }?.let { json["signature"] = it.trim { c -> c <= ' ' } }
        repository.execute(
            repository.getApiService().updateProfileForUser(json.toString().toRequestBody(JsonMedia.getJsonMediaType())),
            into(profileMsg)
        )
    }
}
