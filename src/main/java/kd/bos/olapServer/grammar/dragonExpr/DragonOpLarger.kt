package kd.bos.olapServer.grammar.dragonExpr

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.dragonExpr.handler.DragonCompareHandler
import kd.bos.olapServer.grammar.expr.AbstractDulisticOpExpr
import kd.bos.olapServer.grammar.expr.IExpr

open class DragonOpLarger(left : IExpr, right : IExpr) : AbstractDulisticOpExpr(left, right) {

    override fun encodeOp() : String {
        return ">"
    }

    override fun checkSubExprsDataType(subExprs: Array<IExpr>) {
        val types = intArrayOf(0, 0)
        checkSubExprsCommonImpl(subExprs, types)
    }

    override fun getPriority() : Int {
        return 11
    }

    override fun getReturnDataType() : Int {
        return 6
    }

    override fun execute(ctx: IExecuteContext): Any? {
        val left = leftExpr.execute(ctx)
        val right = rightExpr.execute(ctx)
        return DragonCompareHandler.largerInstance.operate(left, right) as Int > 0
    }

}
