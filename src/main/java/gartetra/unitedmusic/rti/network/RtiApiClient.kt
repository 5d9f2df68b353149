/*
 * Creates Retrofit service proxies for apiBaseUrl that parse JSON with Gson and send requests
 * through an OkHttp client with a disk cache in the app's cache directory.
 */
package gartetra.unitedmusic.rti.network

import android.content.Context

import okhttp3.Cache
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RtiApiClient(private val apiBaseUrl:String) {


    private fun getBuilder(): Retrofit.Builder {
        val builder = Retrofit.Builder().baseUrl(apiBaseUrl)
        return builder
    }

    fun <T> getService(context: Context, serviceClass: Class<T>) : T {

        // 10 * 1024 * 1024 = 10,485,760 bytes.
        val cacheSize = (10 * 1024 * 1024).toLong()
        val cache = Cache(context.cacheDir,cacheSize )
        val httpClientBuilder = OkHttpClient.Builder().cache(cache)
        return getBuilder()
            .addConverterFactory(GsonConverterFactory.create())
            .client(httpClientBuilder.build())
            .build()
            .create(serviceClass)
    }
}
