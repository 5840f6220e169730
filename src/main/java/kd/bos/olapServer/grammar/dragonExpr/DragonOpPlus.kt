/*
 * Adds two sub-expressions through AddDragonCalcHandler.operate and flattens chains of nested
 * additions so a long sum is folded in a loop. tryGetPlusStack walks the directly nested
 * DragonOpPlus nodes once and caches their non-plus operands; execute then adds them in list
 * order, and a node with no plus child takes the plain two-operand path.
 */
package kd.bos.olapServer.grammar.dragonExpr

import java.util.ArrayList
import java.util.Stack

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.common.Res
import kd.bos.olapServer.grammar.dragonExpr.handler.AddDragonCalcHandler
import kd.bos.olapServer.grammar.exception.ExecuteException
import kd.bos.olapServer.grammar.expr.AbstractDulisticOpExpr
import kd.bos.olapServer.grammar.expr.DATA_TYPE_NUMBER
import kd.bos.olapServer.grammar.expr.DATA_TYPE_UNSURE
import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer.grammar.expr.PRIORITY_PLUS_MINUS

class DragonOpPlus(left: IExpr, right: IExpr) : AbstractDulisticOpExpr(left, right) {
    /**
     * Null until first use; afterwards holds the flattened operands or an empty list meaning no
     * nested plus, so the walk runs once per node and later changes to subExprs are not seen.
     */
    private var _plusExprsCache: List<IExpr>? = null
    override fun encodeOp(): String {
        return "+"
    }

    override fun checkSubExprsDataType(subExprs: Array<IExpr>) {
        checkSubExprsCommonImpl(subExprs, intArrayOf(DATA_TYPE_UNSURE, DATA_TYPE_UNSURE))
    }

    override val priority: Int
        get() = PRIORITY_PLUS_MINUS

    override val returnDataType: Int get() = DATA_TYPE_NUMBER


    /**
     * 检测当前操作数是否还包含 Plus, 如果是连续Plus, 则可以优化输出: 节省递归栈深度
     */
    private fun tryGetPlusStack(): List<IExpr> {
        if (_plusExprsCache != null) return _plusExprsCache!!
        var ret: List<IExpr>
        if (leftExpr is DragonOpPlus || rightExpr is DragonOpPlus) {
            val walkStack = Stack<IExpr>()
            val plusExprs = ArrayList<IExpr>()
            walkStack.push(this)
            while (!walkStack.isEmpty()) {
                val curExpr = walkStack.pop() as DragonOpPlus
                val curChildren = curExpr.subExprs
                if (curChildren.size != 2) {
                    throw ExecuteException.paramCountError(Res.commonFunctionException_1)
                }
                // Children are scanned left then right, but nested plus nodes leave the stack
                // last-in first-out, so (a+b)+c collects c, a, b in that order.
                for (child in curChildren) {
                    if (child is DragonOpPlus) walkStack.push(child)
                    else plusExprs.add(child)
                }
            }
            ret = plusExprs
        } else ret = emptyList()
        _plusExprsCache = ret
        return _plusExprsCache!!
    }


    @Throws(ExecuteException::class)
    override fun execute(ctx: IExecuteContext): Any? {
        val plusExprs = tryGetPlusStack()

        return if (plusExprs.isEmpty()) {
            val left = leftExpr.execute(ctx)
            val right = rightExpr.execute(ctx)
            AddDragonCalcHandler.operate(left, right)
        } else {
            var result = plusExprs[0].execute(ctx)
            var i = 1
            val size = plusExprs.size
            // A flattened list has at least three operands, because some child is a plus node with
            // two children of its own.
            if (i < size) do {
                result = AddDragonCalcHandler.operate(result, plusExprs[i++].execute(ctx))
            } while (i < size)
            result
        }
    }
}
