/*
 * Builds and caches the Retrofit service for the core API, along with the OkHttp client that the
 * Retrofit services in this package share. Both are created lazily on first request. clearNetwork
 * drops only the service, so the next getInstance rebuilds it against whatever base URL is
 * current, while the client is kept. The client's interceptor tags each JSON object response with
 * the path it came from. Helper checks decide whether a URL points at the app's own hosts or is a
 * deep link for a given push open type.
 */
package com.veltaza.feedc.network

import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.models.enums.PushOpenType
import com.veltaza.feedc.network.api.FeedcApiService
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.utils.Logger

import java.io.IOException
import java.net.URL
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object NetworkManager {
    /**
     * Built with the base URL as it stood at creation. A later base URL change takes effect only
     * after clearNetwork.
     */
    private var apiService: FeedcApiService? = null
    private var okHttpClient: OkHttpClient? = null

    val instance: FeedcApiService @JvmName("instance") get() = getInstance()
    val httpClient: OkHttpClient @JvmName("httpClient") get() = getHttpClient()

    fun getInstance(): FeedcApiService {
        if (apiService == null) {
            createApi()
        }
        return apiService!!
    }

    fun clearNetwork() {
        apiService = null
    }

    fun getHttpClient(): OkHttpClient {
        if (okHttpClient == null) {
            okHttpClient = initHttpClient()
        }
        return okHttpClient!!
    }

    private fun initHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .addInterceptor(object : Interceptor {
                @Throws(IOException::class)
                override fun intercept(chain: Interceptor.Chain): Response {
                    val request = chain.request()
                    // A timeout is passed on to the caller
                    var response = chain.proceed(request)
                    val mediaType = response.body()?.contentType()
                    // Reads the whole body into memory. This consumes the original body, so a new
                    // one must be built from this string before returning.
                    var body = response.body()?.string()
                    // Only JSON object bodies are rewritten. Arrays, plain text or a missing body
                    // fail to parse and are passed on unchanged.
                    try {
                        val jsonBodyObject = JSONObject(body)
                        Logger.logDebug("Response body JSON: $jsonBodyObject")
                        // Joins the path segments with slashes, so /core/users/login becomes
                        // core/users/login. deleteCharAt then drops the trailing slash.
                        val url = StringBuilder()
                        for (string in request.url().pathSegments()) {
                            url.append("$string/")
                        }
                        url.deleteCharAt(url.lastIndex)
                        jsonBodyObject.put("method_url", "$url")
                        body = "$jsonBodyObject"
                    } catch (e: Throwable) {
                        Logger.logDebug("Response body string: $body")
                    }

                    // Rebuilds the response with the original content type and the possibly
                    // rewritten body.
                    return response.newBuilder()
                        .body(ResponseBody.create(mediaType, body))
                        .build()
                }
            })
            .build()
    }

    private fun createApi() {
        apiService = Retrofit.Builder()
            .baseUrl(getBaseUrl())
            .client(getHttpClient())
            .addConverterFactory(GsonConverterFactory.create(JsonUtils.getGSON()))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(FeedcApiService::class.java)
    }

    /**
     * True only when the URL parses and its host is exactly one of the listed hosts. A null or
     * malformed URL throws and gives false, and unlisted subdomains do not match.
     */
    fun isFeedcLink(url: String?): Boolean {
        return try {
            URL(url).run {
                listOf("test.socialapp.example", "socialapp.example", "share.socialapp.example", "dev2.socialapp.example").contains(host)
            }
        } catch (throwable: Throwable) {
            false
        }
    }

    fun isFeedcDeepLink(url: String?, type: PushOpenType = PushOpenType.ANY): Boolean {
        // ANY widens the check to every open type's lowercase name.
        var typeList = listOf(type.name.lowercase())

        if (type == PushOpenType.ANY)
            typeList = PushOpenType.values().map { it.name.lowercase() }

        url?.split('/')?.run {
            return if (size > 2 && (url.startsWith("socialapp") || isFeedcLink(url))) {
                typeList.contains(getOrNull(size - 2)) && getOrNull(size - 1)?.isNotEmpty() == true
            } else {
                false
            }
        }
        return false
    }

    const val PROD_BASE_URL = "https://api2.socialapp.example/core/"
    const val TEST_BASE_URL = "https://api-staging.socialapp.example/core/"

    /**
     * A stored server URL overrides both constants and gets core/ appended, so a stored root
     * ending in a slash resolves to its core path.
     */
    private fun getBaseUrl(): String {
        SharedPreferenceManager.serverUrl?.let { return it + "core/" }
        return if (SharedPreferenceManager.isRelease()) PROD_BASE_URL else TEST_BASE_URL
    }
}
