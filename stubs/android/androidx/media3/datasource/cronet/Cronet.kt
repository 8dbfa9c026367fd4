/*
 * Stand-in for media3-datasource-cronet (not served by any registry; cronet-api is). Building an
 * engine yields none here, so PlayerHttp takes its own fallback, DefaultHttpDataSource; the
 * factory hands every source to its fallback.
 */
package androidx.media3.datasource.cronet

import android.content.Context
import androidx.media3.datasource.HttpDataSource
import java.util.concurrent.Executor
import org.chromium.net.CronetEngine

object CronetUtil {
    @JvmStatic
    fun buildCronetEngine(context: Context, userAgent: String?, preferGooglePlayServices: Boolean): CronetEngine? = null
}

class CronetDataSource {
    class Factory(engine: CronetEngine, executor: Executor) : HttpDataSource.Factory {
        private var fallback: HttpDataSource.Factory? = null
        private val properties = HashMap<String, String>()

        fun setUserAgent(userAgent: String?) = this

        override fun setDefaultRequestProperties(defaultRequestProperties: Map<String, String>): Factory {
            properties.putAll(defaultRequestProperties)
            return this
        }

        fun setFallbackFactory(factory: HttpDataSource.Factory?) = apply { fallback = factory }

        override fun createDataSource(): HttpDataSource =
            fallback!!.setDefaultRequestProperties(properties).createDataSource()
    }
}
