/*
 * String literal node. It strips the surrounding quotes once at construction and returns the inner
 * text on execution.
 */
package kd.bos.olapServer.grammar.expr

import kd.bos.olapServer.grammar.IExecuteContext

/**
 * 字符串常量; isQuoted 为 true 时 text 带有首尾的引号
 */
class StringExpr(
    text : String,
    isQuoted : Boolean
) : AbstractExpr()
{
    /**
     * Only the first and last characters are removed; no escape processing happens here.
     */
    private val value = if (isQuoted) text.substring(1, text.length - 1) else text

    override val priority: Int get() = PRIORITY_VALUE

    override val returnDataType: Int get() = DATA_TYPE_STRING

    override fun encode(): String
    {
        val sb = StringBuilder()
        sb.append('"')
        // Backslash and quote are prefixed with a backslash, and CR, LF and tab become \r, \n and
        // \t. So a value a"b encodes as "a\"b".
        for (chr in value)
        {
            when (chr)
            {
                '\\', '"' -> sb.append('\\').append(chr)
                '\r' -> sb.append("\\r")
                '\n' -> sb.append("\\n")
                '\t' -> sb.append("\\t")
                else -> sb.append(chr)
            }
        }
        sb.append('"')
        return sb.toString()
    }

    override fun execute(ctx: IExecuteContext): Any?
    {
        return value
    }
}
