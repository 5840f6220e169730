/*
 * Equality node written as "==". It evaluates both operands and compares them with rules that
 * depend on their runtime types. Mismatched types either yield false or raise a data type error.
 */
package kd.bos.olapServer.grammar.dragonExpr

import java.math.BigDecimal

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.common.OperateUtils
import kd.bos.olapServer.grammar.common.Res
import kd.bos.olapServer.grammar.exception.ExecuteException
import kd.bos.olapServer.grammar.expr.AbstractDulisticOpExpr
import kd.bos.olapServer.grammar.expr.DATA_TYPE_BOOLEAN
import kd.bos.olapServer.grammar.expr.DATA_TYPE_UNSURE
import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer.grammar.expr.PRIORITY_EQ_OR_NOT

open class DragonOpEqual(left : IExpr, right : IExpr) : AbstractDulisticOpExpr(left, right) {
    override fun encodeOp() : String {
        return "=="
    }

    override fun checkSubExprsDataType(subExprs: Array<IExpr>) {
        val types = intArrayOf(DATA_TYPE_UNSURE, DATA_TYPE_UNSURE)
        checkSubExprsCommonImpl(subExprs, types)
    }

    override val priority: Int get() = PRIORITY_EQ_OR_NOT

    override val returnDataType: Int get() = DATA_TYPE_BOOLEAN

    override fun execute(ctx: IExecuteContext): Boolean {
        val left = leftExpr.execute(ctx)
        val right = rightExpr.execute(ctx)
        // A null operand matches the other operand only when OperateUtils judges that operand to
        // be a default value.
        return if(left == null && right == null)
            true
        else if(left == null)
            OperateUtils.isDefaultValue(right)
        else if (right == null)
            OperateUtils.isDefaultValue(left)
        else if (left is BigDecimal && right is BigDecimal)
            // compareTo ignores scale, so 1.0 and 1.00 are equal here, although BigDecimal.equals
            // would call them different.
            left.compareTo(right) == 0
        else if (left::class == right::class)
            left == right
        else if (left is Number && right is Number) {
            // 整数类型
            if (isIntOrLong(left) && isIntOrLong(right))
                // Mixed integer widths compare by value, so Int 5 and Long 5L are equal.
                left.toLong() == right.toLong()
            // 浮点类型
            else if (isFloatOrDouble(left) && isFloatOrDouble(right))
                // Compares the exact binary values, so Float 0.1f (0.100000001490…) and Double 0.1
                // (0.1000000000000000055…) are unequal.
                BigDecimal(left.toDouble()).compareTo(BigDecimal(right.toDouble())) == 0
            else
                BigDecimal(left.toString()).compareTo(BigDecimal(right.toString())) == 0
        }
        else if (left is Boolean || right is Boolean || left is String || right is String)
            // A Boolean or String against a different type is simply unequal instead of being an
            // error.
            false
        else
            throw ExecuteException.dataTypeError(
                Res.commonFunctionException_2,
                left.toString() + ' ' + encodeOp() + ' ' + right.toString())
    }

    private fun isIntOrLong(value : Any) : Boolean {
        return value is Int || value is Long
    }
    
    private fun isFloatOrDouble(value : Any) : Boolean {
        return value is Float || value is Double
    }
}
