/*
 * Unary minus node. It accepts one operand of any type at check time, reports a number type and
 * delegates the arithmetic to OperateUtils.negate. The encodePrefix helper is shared with NotExpr.
 */
package kd.bos.olapServer.grammar.expr

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.common.OperateUtils
import kd.bos.olapServer.grammar.exception.ExecuteException

/**
 * 负号
 */
class NegativeExpr(expr : IExpr) : AbstractOpExpr(arrayOf(expr))
{
    override val priority: Int get() = PRIORITY_NEGATIVE

    override val returnDataType: Int get() = DATA_TYPE_NUMBER

    override fun checkSubExprsDataType(subExprs: Array<IExpr>)
    {
        checkSubExprsCommonImpl(subExprs, intArrayOf(DATA_TYPE_UNSURE))
    }

    override fun encode(): String
    {
        return encodePrefix("-", subExprs[0], priority)
    }

    @Throws(ExecuteException::class)
    override fun execute(ctx: IExecuteContext): Any?
    {
        return OperateUtils.negate(subExprs[0].execute(ctx))
    }
}

/**
 * Writes the operator before the operand's encoding. Parentheses are added only when the operand's
 * priority is below the operator's, so the printed grouping matches the tree.
 */
internal fun encodePrefix(op : String, sub : IExpr, priority : Int) : String
{
    return if (sub.priority < priority) op + "(" + sub.encode() + ")" else op + sub.encode()
}
