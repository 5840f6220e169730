/*
 * Implements binary subtraction for the expression engine, choosing a path by the runtime type of
 * the left operand and then of the right. Int, Long and Decimal6f pairs stay in long arithmetic
 * with overflow checks, while mixed or overflowing pairs move to BigDecimal, whose result must
 * pass DragonEngine.isInScope or beyondScope is thrown. A numeric left with a null, String, Char
 * or Boolean right is returned unchanged.
 */
package kd.bos.olapServer.grammar.dragonExpr.handler

import java.math.BigDecimal

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer.grammar.common.OperateUtils

import org.decimal4j.immutable.Decimal6f

object SubDragonCalcHandler : DragonCalcHandler() {

    /**
     * Operator label passed to beyondScope in range errors.
     */
    private val name: String = "-"

    /**
     * For a Boolean, String, Char or null left operand, the left value is ignored and the result
     * is whatever OperateUtils.negate returns for right.
     */
    override fun operateLeftBool(left: Boolean, right: Any?): Any? {
        return OperateUtils.negate(right)
    }

    override fun operateLeftStr(left: String, right: Any?): Any? {
        return OperateUtils.negate(right)
    }

    override fun operateLeftChar(left: String, right: Any?): Any? {
        return OperateUtils.negate(right)
    }

    override fun operateLeftNull(left: Void?, right: Any?): Any? {
        return OperateUtils.negate(right)
    }

    /**
     * Int and Long rights stay in checked long arithmetic; any type not listed goes to the
     * inherited operate after DragonEngine.toDecimal.
     */
    override fun operateLeftLong(left: Long, right: Any?): Any? {
        return when (right) {
            null -> left
            is Int -> operateLong(left, right.toLong())
            is Long -> operateLong(left, right.toLong())
            is BigDecimal -> operateBigDecimal(left.toBigDecimal(), right)
            is Decimal6f -> operateBigDecimal(left.toBigDecimal(), right.toBigDecimal())
            is String -> left
            is Char -> left
            is Boolean -> left
            else -> operate(left.toBigDecimal(), DragonEngine.toDecimal(right))
        }
    }

    private fun operateLong(left: Long, right: Long): Long {
        return try {
            // Throws on overflow, e.g. Long.MIN_VALUE - 1, and that is rethrown as beyondScope.
            Math.subtractExact(left, right)
        } catch (ex: ArithmeticException) {
            throw beyondScope(left, right, name)
        }
    }

    override fun operateLeftInt(left: Int, right: Any?): Any? {
        // Int minus Int is widened to Long and cannot overflow: Int.MIN_VALUE - Int.MAX_VALUE =
        // -4294967295 fits. A Long right falls to the else branch.
        return when (right) {
            null -> left
            is Int -> left.toLong() - right
            is Decimal6f -> operateDecimal6f(Decimal6f.valueOf(left.toLong()), right)
            is BigDecimal -> operateBigDecimal(left.toBigDecimal(), right)
            is Boolean -> left
            is String -> left
            is Char -> left
            else -> operateBigDecimal(left.toBigDecimal(), DragonEngine.toDecimal(right))
        }
    }

    override fun operateLeftDecimal6f(left: Decimal6f, right: Any?): Any? {
        return when (right) {
            null -> left
            is Decimal6f -> operateDecimal6f(left, right)
            is BigDecimal -> operateBigDecimal(left.toBigDecimal(), right)
            is Int -> operateDecimal6f(left, Decimal6f.valueOf(right.toLong()))
            is Boolean -> left
            is String -> left
            is Char -> left
            else -> operateBigDecimal(left.toBigDecimal(), DragonEngine.toDecimal(right))
        }
    }

    // Falls back to BigDecimal when the unscaled subtraction overflows
    private fun operateDecimal6f(left: Decimal6f, right: Decimal6f): Any {
        val x = left.unscaledValue()
        val y = right.unscaledValue()
        val r = x - y
        // Overflow happens only when x and y differ in sign and r differs in sign from x. For
        // example, x = Long.MAX_VALUE and y = -1 give r = Long.MIN_VALUE; both xors are negative,
        // so the BigDecimal path is taken.
        return if ((x xor r) and (x xor y) < 0) {
            operateBigDecimal(left.toBigDecimal(), right.toBigDecimal())
        } else {
            Decimal6f.valueOfUnscaled(r)
        }
    }


    override fun operateLeftBigDecimal(left: BigDecimal, right: Any?): Any? {
        return when (right) {
            null -> left
            is BigDecimal -> operateBigDecimal(left, right)
            is Decimal6f -> operateBigDecimal(left, right.toBigDecimal())
            is Int -> operateBigDecimal(left, BigDecimal(right))
            is Long -> operateBigDecimal(left, BigDecimal(right))
            is String -> left
            is Char -> left
            is Boolean -> left
            else -> operateBigDecimal(left, DragonEngine.toDecimal(right))
        }
    }

    /**
     * The subtraction is exact, so only DragonEngine.isInScope limits the result, and a failure
     * reports the original operands.
     */
    private fun operateBigDecimal(left: BigDecimal, right: BigDecimal): Any {
        val result = left.subtract(right)
        if (DragonEngine.isInScope(result)) {
            return result
        } else {
            throw beyondScope(left, right, name)
        }
    }
}
