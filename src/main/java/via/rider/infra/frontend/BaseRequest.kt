package via.rider.infra.frontend

import android.os.Handler
import android.os.Looper
import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import via.rider.AppContainer
import via.rider.frontend.error.FrontendErrors
import via.rider.infra.frontend.error.APIError
import via.rider.infra.frontend.listeners.ErrorListener
import via.rider.infra.frontend.listeners.ResponseListener
import via.rider.infra.logging.ViaLogger
import via.rider.infra.model.RequestFailureInvestigation

/**
 * A call to the app's server. The request object is its own JSON body (only its properties
 * annotated with @JsonProperty are written); it is POSTed to the base URL plus [path], the answer
 * is read into the response class and handed to the listener on the main thread.
 *
 * A non-2xx answer reaches the error listener as the via.rider.frontend.error class its error
 * body names (see FrontendErrors); a network failure as an APIError caused by the IOException.
 */
@JsonAutoDetect(
    getterVisibility = JsonAutoDetect.Visibility.NONE,
    isGetterVisibility = JsonAutoDetect.Visibility.NONE,
    fieldVisibility = JsonAutoDetect.Visibility.NONE,
)
abstract class BaseRequest<T> protected constructor(
    private val responseClass: Class<T>,
    private val responseListener: ResponseListener<T>?,
    private val errorListener: ErrorListener?,
) {
    protected abstract val path: String

    /**
     * Gives up on the call after this many milliseconds; 0 keeps the client's own timeouts.
     */
    protected var timeoutMillis: Long = 0L

    private var retryPolicy: RetryPolicy? = null
    private var failureInvestigation: RequestFailureInvestigation? = null
    private var retries = 0

    fun setRetryPolicy(retryPolicy: RetryPolicy?): BaseRequest<T> {
        this.retryPolicy = retryPolicy
        return this
    }

    fun setFailureInvestigation(failureInvestigation: RequestFailureInvestigation?): BaseRequest<T> {
        this.failureInvestigation = failureInvestigation
        return this
    }

    fun send() {
        val container = AppContainer.getInstance()
        val objectMapper = container.objectMapper
        val call = container.okHttpClient.newCall(createHttpRequest(container.baseUrl, objectMapper))
        if (timeoutMillis > 0) {
            call.timeout().timeout(timeoutMillis, TimeUnit.MILLISECONDS)
        }
        logger.debug("${javaClass.simpleName} -> ${call.request().url}")
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onFailed(APIError(e), retryable = true)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { handleResponse(it, objectMapper) }
            }
        })
    }

    protected open fun createHttpRequest(baseUrl: String, objectMapper: ObjectMapper): Request =
        Request.Builder()
            .url(baseUrl.trimEnd('/') + path)
            .post(objectMapper.writeValueAsString(this).toRequestBody(JSON))
            .build()

    private fun handleResponse(response: Response, objectMapper: ObjectMapper) {
        val body = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            onFailed(FrontendErrors.fromHttpError(response.code, body, objectMapper), retryable = response.code >= 500)
            return
        }
        val parsed = try {
            objectMapper.readValue(body.ifBlank { "{}" }, responseClass)
        } catch (e: IOException) {
            onFailed(APIError(e), retryable = false)
            return
        }
        mainHandler.post { responseListener?.onResponse(parsed) }
    }

    private fun onFailed(error: APIError, retryable: Boolean) {
        val policy = retryPolicy
        if (retryable && policy != null) {
            if (retries < policy.maxRetries) {
                retries++
                mainHandler.postDelayed({ send() }, policy.delayBeforeRetry(retries))
                return
            }
            error.isFinishedRetries = true
        }
        logger.error("${javaClass.simpleName} failed, sent from ${failureInvestigation ?: "unknown"}", error)
        mainHandler.post { errorListener?.onErrorResponse(error) }
    }

    companion object {
        private val logger = ViaLogger.getLogger(BaseRequest::class.java)
        private val JSON = "application/json; charset=utf-8".toMediaType()
        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    }
}
