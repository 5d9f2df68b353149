/*
 * Defines a Retrofit service for the MediaWiki query API with two searches. They differ in how
 * pages are found: one uses a title prefix search and the other a full-text search. Each also runs
 * a one-result text search whose info includes a suggestion. create wires the service to an OkHttp
 * client with a 10 MiB disk cache and optional header logging, and takes the base URL from
 * resources; callers execute or enqueue the returned Call.
 */
package gartetra.unitedmusic.wikipedia.network

import android.content.Context
import java.io.File
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import gartetra.unitedmusic.R
import gartetra.unitedmusic.wikipedia.model.WikipediaResponse
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

interface WikipediaApi {

    /**
     * Prefix variant: gpssearch picks up to 15 pages, with plain-text intro extracts, 200 px
     * thumbnails and cache headers of 7200 seconds; %7C is an encoded pipe separating the prop
     * values.
     */
    @GET("?uselang=it&gpsoffset=0&format=json&exlimit=15&gpslimit=15&maxage=7200&srwhat=text&piprop=thumbnail&smaxage=7200&converttitles=1&srinfo=suggestion&gpsnamespace=0&pithumbsize=200&srlimit=1&srnamespace=0&generator=prefixsearch&continue=&redirects=1&formatversion=2&action=query&prop=extracts%7Cpageterms%7Cpageimages&pilimit=15&exintro=1&list=search&explaintext=1")
    fun searchForContent(@Query("gpssearch") gpsQuery: String, @Query("srsearch") srQuery: String): Call<WikipediaResponse>

    /**
     * Full-text variant: gsrsearch picks the pages, and exlimit here is 1 rather than 15.
     */
    @GET("?list=search&gsrlimit=15&redirects=1&exintro=1&continue=&converttitles=1&srinfo=suggestion&gsroffset=0&explaintext=1&sroffset=0&gsrnamespace=0&pithumbsize=200&srwhat=text&maxage=7200&uselang=it&prop=extracts%7Cpageterms%7Cpageimages&pilimit=15&piprop=thumbnail&action=query&format=json&smaxage=7200&exlimit=1&srlimit=1&srnamespace=0&generator=search&formatversion=2")
    fun searchForContentFullText(@Query("gsrsearch") gpsQuery: String, @Query("srsearch") srQuery: String): Call<WikipediaResponse>

    companion object {
        val LOG: Boolean = false

        fun create(context: Context): WikipediaApi {
            // Retrofit rejects a base URL whose path does not end in a slash.
            val baseUrl = context.getString(R.string.wiki_api_baseurl)
            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.level = if (LOG) HttpLoggingInterceptor.Level.HEADERS else HttpLoggingInterceptor.Level.NONE

            val cache = Cache(File(context.cacheDir, "cache"), 10 * 1024 * 1024)

            val client = OkHttpClient.Builder().addInterceptor(loggingInterceptor).cache(cache).build()
            return Retrofit.Builder().addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .baseUrl(baseUrl).build().create(WikipediaApi::class.java)
        }
    }
}
