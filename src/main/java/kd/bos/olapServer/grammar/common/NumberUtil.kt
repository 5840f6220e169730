/*
 * Conversion helper that turns any evaluated value into a Boolean.
 */
package kd.bos.olapServer.grammar.common

object NumberUtil {

    /**
     * 转为布尔值: 布尔值取其本身, 其它值非默认值即为 true
     */
    @JvmStatic
    fun toBooleanObj(value: Any?): Boolean {
        // A Boolean passes through unchanged; any other value, null included, is judged by
        // OperateUtils.isDefaultValue, and the result is negated.
        return value as? Boolean ?: !OperateUtils.isDefaultValue(value)
    }
}
