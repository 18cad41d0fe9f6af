/*
 * Builds one shared Retrofit service for RequestInterface on an OkHttp client with 120-second
 * timeouts and a logging interceptor. Properties initialize in declaration order, so the
 * interceptor, base URL and client exist before retrofit and apiService use them. Each call is
 * logged to Logcat and DebugLogManager twice: once before sending and once with its result or
 * failure.
 */
package com.mellatix.displaypolposhtml.network

import android.util.Log

import com.mellatix.displaypolposhtml.utils.DebugLogManager

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

import okio.Buffer

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object RetrofitClient {
    private const val TAG = "RetrofitClient"
    private const val SOURCE = "API"
    /**
     * The request text is cut to this many characters, and the response preview reads at most this
     * many bytes.
     */
    private const val MAX_BODY_BYTES = 4_096L

    private val loggingInterceptor = LoggingInterceptor()

    // ── Hardcoded base URL ────────────────────────────────────────────────────
    val baseUrl: String = System.getProperty("eventum.host").orEmpty().let { if (it.isEmpty()) "https://api.service-host.example" else "http://$it:8088/" }

    /**
     * callTimeout bounds the whole call, so connect plus read plus write still stop at 120 seconds
     * in total.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(loggingInterceptor)
        .connectTimeout(120L, TimeUnit.SECONDS)
        .readTimeout(120L, TimeUnit.SECONDS)
        .writeTimeout(120L, TimeUnit.SECONDS)
        .callTimeout(120L, TimeUnit.SECONDS)
        .build()

    /**
     * Retrofit tries converters in the order they are added, so scalars handles String and
     * primitive types and Gson handles the rest, such as ApiResponse.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(okHttpClient)
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    val apiService: RequestInterface = retrofit.create(RequestInterface::class.java)

    class LoggingInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val startNs = System.nanoTime()

            // Read request body safely (if any)
            val reqBodyStr = try {
                // A null body or any thrown error yields an empty string, which leaves out the
                // body line.
                request.body?.let { body ->
                    Buffer().also { body.writeTo(it) }
                }?.readUtf8()?.take(MAX_BODY_BYTES.toInt()) ?: ""
            } catch (_: Throwable) { "" }

            val reqLine = buildString {
                append("--> ${request.method} ${request.url}")
                if (reqBodyStr.isNotEmpty()) append("\nbody: $reqBodyStr")
            }
            Log.d(TAG, reqLine)
            DebugLogManager.addEntry(SOURCE, reqLine)

            val response: Response = try {
                // A failure is logged with its elapsed time, then rethrown so callers still get
                // the original exception.
                chain.proceed(request)
            } catch (t: Throwable) {
                // For example, 2,500,000,000 ns elapsed gives 2500 ms.
                val tookMs = (System.nanoTime() - startNs) / 1_000_000
                val errLine = "<-- FAILED ${request.method} ${request.url} (${tookMs}ms): ${t.message}"
                Log.e(TAG, errLine)
                DebugLogManager.addEntry(SOURCE, errLine)
                throw t
            }

            val tookMs = (System.nanoTime() - startNs) / 1_000_000

            // Preview response body without consuming it
            val respBodyStr = try {
                // peekBody copies the bytes without consuming the body, so the converter can still
                // read the whole response.
                response.peekBody(MAX_BODY_BYTES).string()
            } catch (_: Throwable) { "" }

            val respLine = buildString {
                append("<-- ${response.code} ${response.message.ifBlank { "" }} ${request.url} (${tookMs}ms)")
                if (respBodyStr.isNotEmpty()) append("\nbody: $respBodyStr")
            }
            Log.d(TAG, respLine)
            DebugLogManager.addEntry(SOURCE, respLine)

            return response
        }
    }
}
