/*
 * Supplies localized exception message texts from the "dragonException" resource bundle. Each
 * thread picks its locale through currentLocale, and currentBundle resolves that locale through a
 * cache of loaded bundles. Every message property looks up its key in the current thread's bundle
 * on each read.
 */
package kd.bos.olapServer.grammar.common

import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle
import java.util.concurrent.ConcurrentHashMap

object Res {

    /**
     * Held per thread, so setting a locale while handling one request does not change messages
     * built on another thread; unset threads fall back to the JVM default.
     */
    private val _currentLocale = ThreadLocal<Locale>()
    var currentLocale : Locale
        get() = _currentLocale.get() ?: Locale.getDefault()
        set(value) { _currentLocale.set(value) }

    private val _bundles = ConcurrentHashMap<Locale, ResourceBundle>()
    val currentBundle : ResourceBundle
        get() = getResourceBundle(currentLocale)

    private fun getResourceBundle(locale : Locale) : ResourceBundle {
        // The first lookup for a locale loads and caches its bundle, and later lookups for that
        // locale reuse the cached one.
        return _bundles.getOrPut(locale) {
            try {
                ResourceBundle.getBundle("dragonException", locale)
            }
            catch (e : MissingResourceException) {
                // When no bundle exists for the requested locale, the Chinese bundle is cached
                // under that locale, so the lookup is not retried.
                ResourceBundle.getBundle("dragonException", Locale.CHINESE)
            }
            catch (e : Exception) {
                throw Exception("获取资源发生错误:" + e.toString())
            }
        }
    }

    val commonFunctionException_1 : String
        get() = currentBundle.getString("CommonFunctionException_1")

    val commonFunctionException_2 : String
        get() = currentBundle.getString("CommonFunctionException_2")

    val commonFunctionException_3 : String
        get() = currentBundle.getString("CommonFunctionException_3")

    val constNodeException_1 : String
        get() = currentBundle.getString("ConstNodeException_1")

    val constNodeException_2 : String
        get() = currentBundle.getString("ConstNodeException_2")

}
