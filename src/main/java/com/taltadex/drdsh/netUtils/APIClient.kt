/*
 * The client getter builds one Retrofit with an interceptor that adds the token, and reuses it
 * until the base URL changes. getResponse runs a Call<String> from it and sends the reply either
 * to the callback or to an error toast. In both cases it closes the progress dialog first.
 */
package com.taltadex.drdsh.netUtils

import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import com.taltadex.drdsh.utils.AppPreferences
import com.taltadex.drdsh.utils.AppUtils
import com.taltadex.drdsh.utils.MyApplication
import okhttp3.OkHttpClient
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Retrofit on the server address. Every request carries the agent's token in the Authorization
 * header; bodies are the ApiUtils maps as JSON and replies are read as raw text.
 */
class APIClient {
    companion object {
        private const val REQUEST_CODE_INTERNET = 1001
        /**
         * Kept across calls; the client getter builds a new one whenever its base URL differs.
         */
        private var retrofit: Retrofit? = null

        val client: ApiInterface
            get() {
                // Trailing slashes are trimmed and one is added back, so an address ending in api,
                // api/ or api// gives the same base.
                val baseUrl = WebConstant.API_URL.trimEnd('/') + "/"
                if (retrofit?.baseUrl()?.toString() != baseUrl) {
                    val okHttp = OkHttpClient.Builder().addInterceptor { chain ->
                        val token = AppPreferences.getInstance(MyApplication.appContext).getUserToken()
                        chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $token").build())
                    }.build()
                    // Retrofit callbacks are posted to the main looper, so getResponse can touch
                    // views and dialogs.
                    val main = Handler(Looper.getMainLooper())
                    retrofit = Retrofit.Builder().baseUrl(baseUrl).client(okHttp)
                        .callbackExecutor { main.post(it) }
                        .addConverterFactory(ScalarsConverterFactory.create())
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()
                }
                return retrofit!!.create(ApiInterface::class.java)
            }

        /**
         * Runs the call when the device is online, with a progress dialog if asked. A 2xx body goes
         * to the callback on the main thread; any other reply or failure is shown as an error toast.
         */
        fun getResponse(call: Call<String>, activity: Activity, fragment: Fragment?, showProgress: Boolean, callback: RetrofitResponse) {
            if (!AppUtils.isInternetOn(activity, fragment, REQUEST_CODE_INTERNET)) return
            val dialog = if (showProgress) AppUtils.showProgress(activity) else null
            call.enqueue(object : Callback<String> {
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    dialog?.let { AppUtils.hideProgress(it) }
                    if (response.isSuccessful) {
                        // The body can be null, for example when the reply is empty; the callback
                        // gets it as it is.
                        callback.onResponse(response.body())
                    } else {
                        // An error body such as {"message":"Wrong password"} shows Wrong password.
                        // If the body is absent or is not JSON with a message, the exception is
                        // caught and the HTTP reason phrase is shown.
                        val message = try {
                            JSONObject(response.errorBody()!!.string()).getString("message")
                        } catch (e: Exception) {
                            response.message()
                        }
                        AppUtils.showToast(activity, message, true)
                    }
                }

                override fun onFailure(call: Call<String>, t: Throwable) {
                    dialog?.let { AppUtils.hideProgress(it) }
                    AppUtils.showToast(activity, t.message ?: t.toString(), true)
                }
            })
        }
    }
}
