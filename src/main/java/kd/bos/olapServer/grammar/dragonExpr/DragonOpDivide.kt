/*
 * Division node written as "/". It evaluates both operands and passes them to
 * DivDragonCalcHandler, which does all the arithmetic and type handling.
 */
package kd.bos.olapServer.grammar.dragonExpr

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.dragonExpr.handler.DivDragonCalcHandler
import kd.bos.olapServer.grammar.expr.AbstractDulisticOpExpr
import kd.bos.olapServer.grammar.expr.DATA_TYPE_NUMBER
import kd.bos.olapServer.grammar.expr.DATA_TYPE_UNSURE
import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer.grammar.expr.PRIORITY_MULTIPLY_DIVIDE

class DragonOpDivide(left: IExpr, right: IExpr) : AbstractDulisticOpExpr(left, right) {

    override fun encodeOp(): String {
        return "/"
    }

    override fun checkSubExprsDataType(subExprs: Array<IExpr>) {
        // Both operand types are unsure, so this check rejects no operand type before execution.
        val types = intArrayOf(DATA_TYPE_UNSURE, DATA_TYPE_UNSURE)
        checkSubExprsCommonImpl(subExprs, types)
    }

    override val priority: Int get() = PRIORITY_MULTIPLY_DIVIDE

    override val returnDataType: Int get() = DATA_TYPE_NUMBER

    override fun execute(ctx: IExecuteContext): Any? {
        // Both operands are always evaluated, left first, even if the handler later ignores one.
        val left = leftExpr.execute(ctx)
        val right = rightExpr.execute(ctx)
        return DivDragonCalcHandler.operate(left, right)
    }
}
