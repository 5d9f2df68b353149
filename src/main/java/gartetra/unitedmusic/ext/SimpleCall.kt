/*
 * Turns Retrofit's two callback methods into one lambda: a response arrives with a null throwable,
 * and a failure arrives with a null response.
 */
package gartetra.unitedmusic.ext

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

open class SimpleCall<T>(private val callback: (call: Call<T>, response: Response<T>?, throwable: Throwable?) -> Unit) : Callback<T> {
    override fun onResponse(call: Call<T>, response: Response<T>?) = callback.invoke(call, response, null)

    override fun onFailure(call: Call<T>, t: Throwable?) = callback.invoke(call, null, t)
}
