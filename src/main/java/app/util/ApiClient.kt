package app.util

import app.common.arch.mvvm.ApiRequester
import com.fenlatro.simul.model.DataWrapper
import com.fenlatro.simul.model.Moment
import com.fenlatro.simul.model.PublishConfigParam
import com.fenlatro.simul.model.QiNiuToken
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.RequestBody

/**
 * The publishing requests: each is sent on the io thread and answered on the main thread to the
 * given ResultObserver, which sorts the DataWrapper codes and errors for its callback.
 */
object ApiClient {

    private val apiService get() = ApiRequester(null).getApiService()

    private fun <T> subscribe(observable: Observable<T>, observer: ResultObserver<T>) {
        observable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(observer)
    }

    fun getQiNiuToken(observer: ResultObserver<DataWrapper<QiNiuToken>>) {
        subscribe(apiService.getQiniuToken(), observer)
    }

    fun getPublishConfig(observer: ResultObserver<DataWrapper<PublishConfigParam>>, activityId: String) {
        subscribe(apiService.getUploadAccessConfig(activityId), observer)
    }

    fun createMoment(observer: ResultObserver<DataWrapper<Moment>>, body: RequestBody) {
        subscribe(apiService.createFeeling(body), observer)
    }

    fun createPost(observer: ResultObserver<DataWrapper<Moment>>, body: RequestBody) {
        subscribe(apiService.createPost(body), observer)
    }
}
