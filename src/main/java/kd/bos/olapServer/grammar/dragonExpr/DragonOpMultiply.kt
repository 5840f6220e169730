package kd.bos.olapServer.grammar.dragonExpr

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.dragonExpr.handler.MulDragonCalcHandler
import kd.bos.olapServer.grammar.exception.ExecuteException
import kd.bos.olapServer.grammar.expr.AbstractDulisticOpExpr
import kd.bos.olapServer.grammar.expr.IExpr

class DragonOpMultiply(left: IExpr, right: IExpr) : AbstractDulisticOpExpr(left, right) {
    override fun encodeOp(): String {
        return "*"
    }

    override fun checkSubExprsDataType(subExprs: Array<IExpr>) {
        checkSubExprsCommonImpl(subExprs, intArrayOf(0, 0))
    }

    override val priority: Int
        get() = 21

    override val returnDataType: Int get() = 2


    @Throws(ExecuteException::class)
    override fun execute(ctx: IExecuteContext): Any? {
        val left = leftExpr.execute(ctx)
        val right = rightExpr.execute(ctx)
        return MulDragonCalcHandler.operate(left, right)
    }
}
