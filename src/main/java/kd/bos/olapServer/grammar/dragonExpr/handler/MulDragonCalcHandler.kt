/*
 * Multiplies two operand values for the expression engine, dispatching first on the left operand's
 * type through the overridden operateLeft methods and then on the right operand's type. Int pairs
 * are widened to Long, and Long pairs use an exact multiply that raises beyondScope on overflow.
 * Every decimal path ends in operateBigDecimal, which checks DragonEngine.isInScope and trims the
 * scale to IntCompactUtil.FloatScaleLength. Boolean, character, string and null operands yield
 * null. The object keeps no state besides the operator symbol passed into errors.
 */
package kd.bos.olapServer.grammar.dragonExpr.handler

import java.math.BigDecimal
import java.math.RoundingMode

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer.grammar.common.IntCompactUtil

import org.decimal4j.immutable.Decimal6f

object MulDragonCalcHandler : DragonCalcHandler() {

    /**
     * Operator symbol passed to beyondScope so that overflow errors name the multiplication.
     */
    private val name = "*"

    /**
     * 操作 Boolean
     */
    override fun operateLeftBool(left: Boolean, right: Any?): Any? {
        return null
    }

    /**
     * 操作 Character
     */
    override fun operateLeftChar(left: String, right: Any?): Any? {
        return null
    }

    /**
     * 操作 String
     */
    override fun operateLeftStr(left: String, right: Any?): Any? {
        return null
    }

    /**
     * 操作 Long类型
     */
    override fun operateLeftLong(left: Long, right: Any?) =
        when (right) {
            null -> null
            is Int -> operateLong(left, right.toLong())
            is Long -> operateLong(left, right)
            is BigDecimal -> operateBigDecimal(BigDecimal.valueOf(left), right)
            is Decimal6f -> operateBigDecimal(BigDecimal.valueOf(left), right.toBigDecimal())
            is Boolean -> null
            is String, is Char -> null
            else -> operateBigDecimal(BigDecimal.valueOf(left), DragonEngine.toDecimal(right))
        }

    private fun operateLong(left: Long, right: Long): Long {
        return try {
            // multiplyExact throws ArithmeticException on Long overflow, for example
            // Long.MAX_VALUE * 2, and that exception is rethrown as the beyondScope error instead
            // of the product wrapping around.
            Math.multiplyExact(left, right)
        } catch (ex: ArithmeticException) {
            throw beyondScope(left, right, name)
        }
    }

    /**
     * 操作 Int类型
     */
    override fun operateLeftInt(left: Int, right: Any?) =
        when (right) {
            null -> null
            is Int -> operateInt(left, right)
            is Decimal6f -> operateDecimal6f(Decimal6f.valueOf(left.toLong()), right)
            is String, is Char -> null
            is Boolean -> null
            is BigDecimal -> operateBigDecimal(BigDecimal.valueOf(left.toLong()), right)
            else -> operateBigDecimal(BigDecimal.valueOf(left.toLong()), DragonEngine.toDecimal(right))
        }

    private fun operateInt(left: Int, right: Int): Any? {
        // Widening before multiplying cannot overflow, because the product of two Int values
        // always fits in a Long: 2147483647 * 2 gives 4294967294 rather than the wrapped Int -2.
        return left.toLong() * right.toLong()
    }

    /**
     * 操作 Decimal6f类型
     */
    override fun operateLeftDecimal6f(left: Decimal6f, right: Any?) =
        when (right) {
            null -> null
            is BigDecimal -> operateBigDecimal(left.toBigDecimal(), right)
            is Decimal6f -> operateDecimal6f(left, right)
            is Int -> operateDecimal6f(left, Decimal6f.valueOf(right.toLong()))
            is Boolean -> null
            is String, is Char -> null
            else -> operateBigDecimal(left.toBigDecimal(), DragonEngine.toDecimal(right))
        }

    private fun operateDecimal6f(left: Decimal6f, right: Decimal6f): Any? {
        // Decimal6f products go through BigDecimal so they get the same range check and scale
        // limit, and the result is a BigDecimal rather than a Decimal6f.
        return operateBigDecimal(left.toBigDecimal(), right.toBigDecimal())
    }

    /**
     * 操作大数类型
     */
    override fun operateLeftBigDecimal(left: BigDecimal, right: Any?) =
        when (right) {
            null -> null
            is BigDecimal -> operateBigDecimal(left, right)
            is Decimal6f -> operateBigDecimal(left, right.toBigDecimal())
            is Int -> operateBigDecimal(left, right.toBigDecimal())
            is Long -> operateBigDecimal(left, right.toBigDecimal())
            is Boolean -> null
            is String, is Char -> null
            else -> operateBigDecimal(left, DragonEngine.toDecimal(right))
        }

    private fun operateBigDecimal(left: BigDecimal, right: BigDecimal): Any? {
        val result = left.multiply(right)
        //校验运算范围
        return if (DragonEngine.isInScope(result)) {
            //限制精度
            if (result.scale() > IntCompactUtil.FloatScaleLength) {
                // Dividing by one at a fixed scale rounds half up; with a limit of 2, 1.25 * 0.5 =
                // 0.625 would become 0.63, while products already within the limit are returned
                // unchanged.
                result.divide(BigDecimal.ONE, IntCompactUtil.FloatScaleLength, RoundingMode.HALF_UP)
            } else {
                result
            }
        } else {
            throw beyondScope(left, right, name)
        }
    }

    /**
     * 操作空指针
     */
    override fun operateLeftNull(left: Void?, right: Any?): Any? {
        return null
    }
}
