/*
 * Builds and caches the Retrofit service for the posts API, rooted one level above the core API
 * path. It reuses NetworkManager's shared OkHttp client, so the same timeouts and response
 * interceptor apply. Its cached service is cleared independently of NetworkManager's.
 */
package com.veltaza.feedc.network

import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.network.api.PostsApiService
import com.veltaza.feedc.network.parser.JsonUtils

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object PostsNetworkManager {

    private var apiService: PostsApiService? = null

    val instance: PostsApiService @JvmName("instance") get() = getInstance()
    val baseUrl: String @JvmName("baseUrl") get() = getBaseUrl()

    fun getInstance(): PostsApiService {

        if (apiService == null) {
            createApi()
        }

        return apiService!!
    }

    fun clearNetwork() {
        apiService = null
    }

    /**
     * A stored server URL is returned as is, without the core/ suffix that NetworkManager adds.
     * Otherwise the release flag picks the constant.
     */
    fun getBaseUrl(): String {
        SharedPreferenceManager.serverUrl?.let { return it }
        return if (SharedPreferenceManager.isRelease()) PROD_BASE_URL else TEST_BASE_URL
    }

    private fun createApi() {
        apiService = Retrofit.Builder()
            .baseUrl(getBaseUrl())
            .client(NetworkManager.getHttpClient())
            .addConverterFactory(GsonConverterFactory.create(JsonUtils.getGSON()))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(PostsApiService::class.java)
    }

    const val PROD_BASE_URL = "https://api2.socialapp.example/"
    const val TEST_BASE_URL = "https://api-staging.socialapp.example/"
}
