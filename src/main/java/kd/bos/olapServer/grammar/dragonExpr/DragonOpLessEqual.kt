/*
 * Less-or-equal node written as "<=". It evaluates both operands, passes them to
 * DragonCompareHandler.lessEqualInstance, and casts the handler's result to Int. It returns true
 * when that Int is zero or negative.
 */
package kd.bos.olapServer.grammar.dragonExpr

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.dragonExpr.handler.DragonCompareHandler
import kd.bos.olapServer.grammar.expr.AbstractDulisticOpExpr
import kd.bos.olapServer.grammar.expr.DATA_TYPE_BOOLEAN
import kd.bos.olapServer.grammar.expr.DATA_TYPE_UNSURE
import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer.grammar.expr.PRIORITY_LARGER_LESS

open class DragonOpLessEqual (left : IExpr, right : IExpr) : AbstractDulisticOpExpr(left, right) {

    override fun encodeOp() : String {
        return "<="
    }

    override fun checkSubExprsDataType(subExprs: Array<IExpr>) {
        // Both operand types are unsure, so no operand type is rejected by this check; the handler
        // deals with the actual values.
        val types = intArrayOf(DATA_TYPE_UNSURE, DATA_TYPE_UNSURE)
        checkSubExprsCommonImpl(subExprs, types)
    }

    override val priority: Int get() = PRIORITY_LARGER_LESS

    override val returnDataType: Int get() = DATA_TYPE_BOOLEAN

    override fun execute(ctx: IExecuteContext): Any? {
        val left = leftExpr.execute(ctx)
        val right = rightExpr.execute(ctx)
        // A handler result of 0 counts as true here, while DragonOpLess treats 0 as false.
        return DragonCompareHandler.lessEqualInstance.operate(left, right) as Int <= 0
    }
}
