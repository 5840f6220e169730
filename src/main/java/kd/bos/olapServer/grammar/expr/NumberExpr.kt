/*
 * Numeric literal that keeps its source text for encoding. The text is parsed once into a
 * BigDecimal, which is returned on every execution.
 */
package kd.bos.olapServer.grammar.expr

import java.math.BigDecimal
import kd.bos.olapServer.grammar.IExecuteContext

/**
 * 数字常量
 */
class NumberExpr(
    private val text : String
) : AbstractExpr()
{
    /**
     * Parsed at construction, so malformed text throws NumberFormatException when the node is
     * built.
     */
    private val value = BigDecimal(text)

    override val priority: Int get() = PRIORITY_VALUE

    override val returnDataType: Int get() = DATA_TYPE_NUMBER

    override fun encode(): String
    {
        return text
    }

    override fun execute(ctx: IExecuteContext): Any?
    {
        return value
    }
}
