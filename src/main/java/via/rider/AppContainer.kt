package via.rider

import android.content.Context
import androidx.work.WorkManager
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.gson.Gson
import com.ridewithvia.lou.saintlouis.R
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import via.rider.features.flexity_reader.FlexityReaderConfigRepository
import via.rider.features.flexity_reader.networking.FlexityReaderApi
import via.rider.frontend.interceptors.mock.MockInterceptor
import via.rider.repository.CredentialsRepository
import via.rider.repository.PreferencesJson

/**
 * The app's long-lived objects, made once on first use.
 */
class AppContainer private constructor(private val context: Context) {

    /**
     * The server's address: the system property [BASE_URL_PROPERTY] when set (tests and the start command point it
     * at the backend stand-in), else the `base_url` resource. Read at each use, so a setting made after the app
     * started still counts.
     */
    val baseUrl: String get() = System.getProperty(BASE_URL_PROPERTY) ?: context.getString(R.string.base_url)

    /**
     * Where the Google web APIs (geocoding, directions) are called: the system property [GOOGLE_APIS_URL_PROPERTY]
     * when set, else Google's own host. Read at each use, like [baseUrl].
     */
    val googleApisUrl: String get() = (System.getProperty(GOOGLE_APIS_URL_PROPERTY) ?: GOOGLE_APIS_URL).trimEnd('/')

    /**
     * Reads and writes the server's JSON for BaseRequest and Retrofit alike; fields the app does
     * not know are skipped.
     */
    val objectMapper: ObjectMapper get() = PreferencesJson.MAPPER

    /** In mock mode (the system property [MOCK_MODE_PROPERTY] set to true) some paths are answered from assets/mocks. */
    val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder().apply { if (java.lang.Boolean.getBoolean(MOCK_MODE_PROPERTY)) addInterceptor(MockInterceptor(context)) }.build()
    }

    val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            // Each call goes to the server named by [baseUrl] when it is made, not when this was built.
            .callFactory { request -> okHttpClient.newCall(request.newBuilder().url(atCurrentServer(request.url)).build()) }
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(JacksonConverterFactory.create(objectMapper))
            .build()
    }

    val flexityReaderConfigRepository: FlexityReaderConfigRepository by lazy {
        FlexityReaderConfigRepository(
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE),
            CredentialsRepository(context),
            Gson(),
            retrofit.create(FlexityReaderApi::class.java),
        )
    }

    private fun atCurrentServer(url: HttpUrl): HttpUrl {
        val server = baseUrl.toHttpUrl()
        return url.newBuilder().scheme(server.scheme).host(server.host).port(server.port).build()
    }

    fun getWorkManager(): WorkManager = WorkManager.getInstance(context)

    companion object {
        private const val PREFERENCES_NAME = "via.rider.repository"
        private const val GOOGLE_APIS_URL = "https://maps.googleapis.com"
        const val BASE_URL_PROPERTY = "via.rider.base_url"
        const val GOOGLE_APIS_URL_PROPERTY = "via.rider.google_apis_url"
        const val MOCK_MODE_PROPERTY = "via.rider.mock_mode"

        @Volatile
        private var instance: AppContainer? = null

        @JvmStatic
        fun getInstance(): AppContainer {
            // One per Application: a new one (as each Robolectric test has) gets its own.
            val app = ViaRiderApplication.getInstance()
            return instance?.takeIf { it.context === app } ?: synchronized(this) {
                instance?.takeIf { it.context === app } ?: AppContainer(app).also { instance = it }
            }
        }
    }
}
