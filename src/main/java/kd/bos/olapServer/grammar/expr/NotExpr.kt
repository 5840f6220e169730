/*
 * Logical-not node that accepts one operand of any type. It converts the operand's value with
 * NumberUtil.toBooleanObj and returns the negation as a Boolean.
 */
package kd.bos.olapServer.grammar.expr

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.common.NumberUtil
import kd.bos.olapServer.grammar.exception.ExecuteException

/**
 * 逻辑非
 */
class NotExpr(expr : IExpr) : AbstractOpExpr(arrayOf(expr))
{
    /**
     * Uses the same priority as unary minus, so both operators parenthesize their operands by the
     * same rule in encodePrefix.
     */
    override val priority: Int get() = PRIORITY_NEGATIVE

    override val returnDataType: Int get() = DATA_TYPE_BOOLEAN

    override fun checkSubExprsDataType(subExprs: Array<IExpr>)
    {
        checkSubExprsCommonImpl(subExprs, intArrayOf(DATA_TYPE_UNSURE))
    }

    override fun encode(): String
    {
        return encodePrefix("!", subExprs[0], priority)
    }

    @Throws(ExecuteException::class)
    override fun execute(ctx: IExecuteContext): Any?
    {
        return !NumberUtil.toBooleanObj(subExprs[0].execute(ctx))
    }
}
