/*
 * Runtime evaluation error whose companion factories format a message in the current resource
 * bundle's locale and tag it with a fixed ExceptionType code. The factories return the exception
 * rather than throw it, so callers must throw the result themselves; throwEx is the helper that
 * throws.
 */
package kd.bos.olapServer.grammar.exception

import kd.bos.olapServer.grammar.common.Res

class ExecuteException(type: Int, message: String?) : AbstractDragonException(type, message) {
    companion object {
        private const val serialVersionUID = 7646491022302239752L

        @JvmStatic
        fun unexpectedParamValue(key: String, vararg args: Any): ExecuteException {
            // key is used directly as the format pattern, so args must match its placeholders or
            // String.format throws.
            val text = String.format(Res.currentBundle.locale, key, *args)
            return ExecuteException(ExceptionType.UNEXPECTED_PARAM_VALUE, text)
        }

        fun <T : Exception> throwEx(ex: T) {
            throw ex
        }

        @JvmStatic
        fun dataTypeError(key: String, vararg args: Any): ExecuteException {
            val text = String.format(Res.currentBundle.locale, key, *args)
            return ExecuteException(ExceptionType.INCONSISTENT_DATA_TYPE, text)
        }

        @JvmStatic
        fun returnDataOutScope(key: String, vararg args: Any): ExecuteException {
            val text = String.format(Res.currentBundle.locale, key, *args)
            return ExecuteException(ExceptionType.RETURN_DATA_OUT_SCOPE, text)
        }

        @JvmStatic
        fun paramCountError(key: String, vararg args: Any): ExecuteException {
            val text = String.format(Res.currentBundle.locale, key, *args)
            return ExecuteException(ExceptionType.UNMATCHED_PARAM_COUNT, text)
        }
    }
}
