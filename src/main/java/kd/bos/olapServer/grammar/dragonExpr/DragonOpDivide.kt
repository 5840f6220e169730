package kd.bos.olapServer.grammar.dragonExpr

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.dragonExpr.handler.DivDragonCalcHandler
import kd.bos.olapServer.grammar.expr.AbstractDulisticOpExpr
import kd.bos.olapServer.grammar.expr.IExpr

class DragonOpDivide(left: IExpr, right: IExpr) : AbstractDulisticOpExpr(left, right) {

    override fun encodeOp(): String {
        return "/"
    }

    override fun checkSubExprsDataType(subExprs: Array<IExpr>) {
        val types = intArrayOf(0, 0)
        checkSubExprsCommonImpl(subExprs, types)
    }

    override fun getPriority(): Int {
        return 21
    }

    override fun getReturnDataType(): Int {
        return 2
    }

    override fun execute(ctx: IExecuteContext): Any? {
        val left = leftExpr.execute(ctx)
        val right = rightExpr.execute(ctx)
        return DivDragonCalcHandler.operate(left, right)
    }
}
