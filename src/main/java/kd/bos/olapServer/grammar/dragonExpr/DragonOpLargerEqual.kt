package kd.bos.olapServer.grammar.dragonExpr

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.dragonExpr.handler.DragonCompareHandler
import kd.bos.olapServer.grammar.expr.AbstractDulisticOpExpr
import kd.bos.olapServer.grammar.expr.IExpr

open class DragonOpLargerEqual(left : IExpr, right : IExpr) : AbstractDulisticOpExpr(left, right) {

    override fun encodeOp() : String {
        return ">="
    }

    override fun checkSubExprsDataType(subExprs: Array<IExpr>) {
        val types = intArrayOf(0, 0)
        checkSubExprsCommonImpl(subExprs, types)
    }

    override val priority: Int get() = 11

    override val returnDataType: Int get() = 6

    override fun execute(ctx: IExecuteContext): Any? {
        val left = leftExpr.execute(ctx)
        val right = rightExpr.execute(ctx)

        return DragonCompareHandler.largerEqualInstance.operate(left, right) as Int >= 0
    }

}
