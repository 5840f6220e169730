/*
 * Represents the conditional cond ? a : b as a node with three children, stored in subExprs in
 * that order. encode rebuilds the source text, adding parentheses by comparing each child's
 * priority with PRIORITY_IIF. execute evaluates the condition first and then evaluates only the
 * chosen branch.
 */
package kd.bos.olapServer.grammar.dragonExpr

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.expr.AbstractOpExpr
import kd.bos.olapServer.grammar.expr.DATA_TYPE_BOOLEAN
import kd.bos.olapServer.grammar.expr.DATA_TYPE_UNSURE
import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer.grammar.expr.PRIORITY_IIF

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

        // The condition and the true branch get parentheses only when their priority is strictly
        // lower than this node's priority.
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

        // Uses <= here, so a conditional nested as the false branch is always wrapped, as in
        // a?b:(c?d:e).
        val isRightLower = falseExpr.priority <= priority
        if (isRightLower) sb.append('(')
        sb.append(falseExpr.encode())
        if (isRightLower) sb.append(')')

        return sb.toString()
    }

    override fun checkSubExprsDataType(subExprs: Array<IExpr>) {
        // Only the condition must be boolean; either branch may have any type, which is why
        // returnDataType stays unsure.
        val types = intArrayOf(DATA_TYPE_BOOLEAN, DATA_TYPE_UNSURE, DATA_TYPE_UNSURE)
        checkSubExprsCommonImpl(subExprs, types)
    }

    override val priority: Int get() = PRIORITY_IIF

    override val returnDataType: Int get() = DATA_TYPE_UNSURE

    /**
     * Any condition value other than Boolean true, including null or a non-Boolean, selects the
     * false branch, and the branch not taken is never executed.
     */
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
