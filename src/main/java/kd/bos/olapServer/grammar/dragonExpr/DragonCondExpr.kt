package kd.bos.olapServer.grammar.dragonExpr

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.expr.AbstractOpExpr
import kd.bos.olapServer.grammar.expr.IExpr

class DragonCondExpr(left: IExpr, middle : IExpr, right: IExpr)
    : AbstractOpExpr(arrayOf(left, middle, right)) {

    private val condExpr : IExpr
        get() = subExprs[0]
    private val trueExpr : IExpr
        get() = subExprs[1]
    private val falseExpr : IExpr
        get() = subExprs[2]

    override fun encode(): String {
        val sb = StringBuilder()

        val isLeftLower = condExpr.priority < priority
        if (isLeftLower) sb.append('(')
        sb.append(condExpr.encode())
        if (isLeftLower) sb.append(')')

        sb.append(encodeOp())

        val isMiddleLower = trueExpr.priority < priority
        if (isMiddleLower) sb.append('(')
        sb.append(trueExpr.encode())
        if (isMiddleLower) sb.append(')')

        sb.append(":")

        val isRightLower = falseExpr.priority <= priority
        if (isRightLower) sb.append('(')
        sb.append(falseExpr.encode())
        if (isRightLower) sb.append(')')

        return sb.toString()
    }

    override fun checkSubExprsDataType(subExprs: Array<IExpr>) {
        val types = intArrayOf(6, 0, 0)
        checkSubExprsCommonImpl(subExprs, types)
    }

    override val priority: Int get() = 7

    override val returnDataType: Int get() = 0

    override fun execute(ctx: IExecuteContext): Any? {
        val left = condExpr.execute(ctx)
        return if (left is Boolean && left)
            trueExpr.execute(ctx)
        else
            falseExpr.execute(ctx)
    }

    private fun encodeOp(): String {
        return "?"
    }
}
