/*
 * Process-wide, lazily created singleton that builds and caches Retrofit service proxies.
 * getService keys the cache by host plus interface name. On a miss, createRetrofit builds a fresh
 * OkHttp client and Retrofit instance for that host, so each host and interface pair gets its own
 * client.
 */
package app.common.arch.mvvm

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class RetrofitManager {

    companion object {
        private val instanceLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { RetrofitManager() }
        val instance: RetrofitManager
            get() = instanceLazy.value
    }

    private val serviceCache = ConcurrentHashMap<String, Any?>()

    private fun createRetrofit(baseUrl: String): Retrofit {
        // All three timeouts are 20 seconds, and every client carries HeaderInterceptor.
        val builder = OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .connectTimeout(20, TimeUnit.SECONDS)
            .addInterceptor(HeaderInterceptor())

        val client = builder.build()
        // Scalars is registered before Gson because Retrofit uses the first converter that accepts
        // a type, so String and primitive bodies bypass Gson.
        val retrofit = Retrofit.Builder()
            .client(client)
            .baseUrl(baseUrl)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
        return retrofit
    }

    /**
     * Returns the cached service for this host and interface when one is present. Otherwise it builds one and
     * stores it for later calls.
     */
    fun <T> getService(clazz: Class<T>, host: String): T {
        val cacheKey = host + "|" + clazz.name
        if (serviceCache.containsKey(cacheKey)) {
            val cachedService = serviceCache[cacheKey] as? T
            if (cachedService != null) {
                return cachedService
            }
        }
        val requestService: T = createRetrofit(host).create(clazz)
        serviceCache[cacheKey] = requestService
        return requestService
    }
}
