/*
 * Computes a short-circuit logical OR: the left sub-expression is executed and converted with
 * NumberUtil.toBooleanObj, and the right one runs only when that value is false. The node prints
 * as '||', ranks at PRIORITY_LOGIC_OR and declares a boolean result, with both operands given to
 * the shared type check as DATA_TYPE_UNSURE.
 */
package kd.bos.olapServer.grammar.dragonExpr

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.common.NumberUtil
import kd.bos.olapServer.grammar.exception.ExecuteException
import kd.bos.olapServer.grammar.expr.AbstractDulisticOpExpr
import kd.bos.olapServer.grammar.expr.DATA_TYPE_BOOLEAN
import kd.bos.olapServer.grammar.expr.DATA_TYPE_UNSURE
import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer.grammar.expr.PRIORITY_LOGIC_OR

class DragonOpLogicOr(left: IExpr, right: IExpr) : AbstractDulisticOpExpr(left, right) {
    override fun encodeOp(): String {
        return "||"
    }

    override fun checkSubExprsDataType(subExprs: Array<IExpr>) {
        checkSubExprsCommonImpl(subExprs, intArrayOf(DATA_TYPE_UNSURE, DATA_TYPE_UNSURE))
    }

    override val priority: Int
        get() = PRIORITY_LOGIC_OR

    override val returnDataType: Int get() = DATA_TYPE_BOOLEAN

    @Throws(ExecuteException::class)
    override fun execute(ctx: IExecuteContext): Any {
        val leftValue = subExprs[0].execute(ctx)
        val leftBooleanValue = NumberUtil.toBooleanObj(leftValue)
        // A true left value is already the result, so the right sub-expression is never executed
        // in that case.
        if (leftBooleanValue) return leftBooleanValue
        val rightValue = subExprs[1].execute(ctx)
        // Reached only when the left is false, so the right value alone decides the result.
        return NumberUtil.toBooleanObj(rightValue)
    }
}
