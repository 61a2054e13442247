package via.rider.infra.logging

import android.util.Log

/**
 * Tagged logger over android.util.Log; the tag is the simple name of the class it was made for.
 */
class ViaLogger private constructor(private val tag: String) {

    fun verbose(message: String?) {
        Log.v(tag, message.toString())
    }

    fun debug(message: String?) {
        Log.d(tag, message.toString())
    }

    fun info(message: String?) {
        Log.i(tag, message.toString())
    }

    fun warning(message: String?) {
        Log.w(tag, message.toString())
    }

    @JvmOverloads
    fun error(message: String?, throwable: Throwable? = null) {
        Log.e(tag, message.toString(), throwable)
    }

    companion object {
        @JvmStatic
        fun getLogger(clazz: Class<*>): ViaLogger = ViaLogger(clazz.simpleName.take(23))
    }
}
