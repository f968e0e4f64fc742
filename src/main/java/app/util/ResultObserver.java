/*
 * Bridges an RxJava Observer to the app's callback. onSubscribe stores the Disposable and asks an
 * optional UiHandler to show loading, and onComplete and onError ask it to hide loading. Each
 * outcome is forwarded as onNext, onComplete or onFailure, with an ApiException carrying a code
 * and a message. DataWrapper payloads are checked for a success code before being passed on.
 */
package app.util;

import android.content.Context;

import app.common.arch.mvvm.ApiException;
import com.fenlatro.simul.model.DataWrapper;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit2.HttpException;

public class ResultObserver<T> implements io.reactivex.Observer<T> {
    /**
     * Message 1 (show) and message 2 (hide) are sent only when this handler has been assigned;
     * both constructors leave it null.
     */
    public UiHandler handler;
    public Observer callback;

    public io.reactivex.disposables.Disposable disposable;


    public ResultObserver(Observer callback) {
        this.callback = callback;
    }

    public ResultObserver(Context context, Observer callback) {
        this.callback = callback;

    }

    public final void hideLoading() {
        if (handler != null) handler.obtainMessage(2).sendToTarget();
    }

    public final void showLoading() {
        if (handler != null) handler.obtainMessage(1).sendToTarget();
    }

    @Override
    public void onComplete() {
        hideLoading();
        callback.onComplete();
    }

    @Override
    public void onError(Throwable e) {
        hideLoading();
        // The listed HTTP statuses keep their own code, so 404 becomes ApiException(404, ...). Any
        // other status becomes code -1.
        if (e instanceof HttpException) {
            HttpException httpException = (HttpException) e;
            switch (httpException.code()) {
                case 400:
                    callback.onFailure(new ApiException(400, "请求语法有误"));
                    break;
                case 401:
                    callback.onFailure(new ApiException(401, "请求认证失败"));
                    break;
                case 403:
                    callback.onFailure(new ApiException(403, "资源拒绝访问"));
                    break;
                case 404:
                    callback.onFailure(new ApiException(404, "请求资源不存在"));
                    break;
                case 408:
                    callback.onFailure(new ApiException(408, "请求超时，请重试"));
                    break;
                case 500:
                    callback.onFailure(new ApiException(500, "服务器内部维护中，请稍后重试!"));
                    break;
                case 503:
                    callback.onFailure(new ApiException(503, "服务不可用，请联系管理员"));
                    break;
                case 502:
                    callback.onFailure(new ApiException(502, "网关错误"));
                    break;
                case 504:
                    callback.onFailure(new ApiException(504, "网关超时"));
                    break;
                default:
                    callback.onFailure(new ApiException(-1, "未知网络错误"));
                    break;
            }
        } else {
            // Order matters. ConnectException extends SocketException, and all these network
            // exceptions extend IOException, so the narrower checks must come first.
            // SocketException and any other IOException both report code 408.
            if (e instanceof UnknownHostException) {
                callback.onFailure(new ApiException(603, "未知主机错误"));
            } else if (e instanceof SocketTimeoutException) {
                callback.onFailure(new ApiException(601, "服务器连接超时，请稍后重试！"));
            } else if (e instanceof ConnectException) {
                callback.onFailure(new ApiException(602, "服务器连接出错，请稍后重试！"));
            } else if (e instanceof SocketException) {
                callback.onFailure(new ApiException(408, "服务器连接超时，请稍后重试！"));
            } else if (e instanceof IOException) {
                callback.onFailure(new ApiException(408, "网络连接超时，请稍后重试！"));
            } else if (e instanceof com.google.gson.JsonParseException) {
                callback.onFailure(new ApiException(604, "数据格式错误！"));
            } else {
                // Any other error reports -1 with the exception's own message, which can be null.
                callback.onFailure(new ApiException(-1, e.getMessage()));
            }
        }
    }


    @Override
    public void onNext(T baseRes) {
        if (baseRes instanceof DataWrapper) {
            int code = ((DataWrapper) baseRes).getCode();
            // Only codes 200 and 301 count as success. A wrapper with code 500, for example, goes
            // to onFailure with its own msg instead of onNext.
            if (code == 200 || code == 301) {
                callback.onNext(baseRes);
            } else {
                callback.onFailure(new ApiException(code, ((DataWrapper) baseRes).getMsg()));
            }
        } else {
            callback.onNext(baseRes);
        }
    }

    @Override
    public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
        // The Disposable is kept in a public field where the caller can dispose of it. Loading is
        // shown as soon as the subscription starts.
        this.disposable=disposable;
        showLoading();
    }
}
