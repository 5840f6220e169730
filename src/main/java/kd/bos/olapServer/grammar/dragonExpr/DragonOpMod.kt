/*
 * Represents the remainder operator: execute evaluates the left and then the right sub-expression
 * and passes both raw values to ModDragonCalcHandler.operate for the result. The node prints as
 * '%', shares PRIORITY_MULTIPLY_DIVIDE with multiplication and division and declares a numeric
 * result, while both operands go to the common type check as DATA_TYPE_UNSURE.
 */
package kd.bos.olapServer.grammar.dragonExpr

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.dragonExpr.handler.ModDragonCalcHandler
import kd.bos.olapServer.grammar.exception.ExecuteException
import kd.bos.olapServer.grammar.expr.AbstractDulisticOpExpr
import kd.bos.olapServer.grammar.expr.DATA_TYPE_NUMBER
import kd.bos.olapServer.grammar.expr.DATA_TYPE_UNSURE
import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer.grammar.expr.PRIORITY_MULTIPLY_DIVIDE

class DragonOpMod(left: IExpr, right: IExpr) : AbstractDulisticOpExpr(left, right) {
    override fun encodeOp(): String {
        return "%"
    }

    override fun checkSubExprsDataType(subExprs: Array<IExpr>) {
        checkSubExprsCommonImpl(subExprs, intArrayOf(DATA_TYPE_UNSURE, DATA_TYPE_UNSURE))
    }

    override val priority: Int
        get() = PRIORITY_MULTIPLY_DIVIDE

    override val returnDataType: Int get() = DATA_TYPE_NUMBER


    @Throws(ExecuteException::class)
    override fun execute(ctx: IExecuteContext): Any? {
        val left = leftExpr.execute(ctx)
        // Both sides are always executed, left first, before the handler sees either value.
        val right = rightExpr.execute(ctx)
        return ModDragonCalcHandler.operate(left, right)
    }
}
