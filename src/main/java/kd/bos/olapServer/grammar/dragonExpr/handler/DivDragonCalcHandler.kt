/*
 * Implements "/" for the dragon expression engine through the DragonCalcHandler hooks, where any
 * null, boolean, string or char operand yields null. Numeric pairs are converted to BigDecimal and
 * divided with half-up rounding to IntCompactUtil.FloatScaleLength decimal places. Apart from Int
 * by Int, every quotient goes through operateBigDecimal, which requires DragonEngine.isInScope to
 * accept the result and throws beyondScope otherwise.
 */
package kd.bos.olapServer.grammar.dragonExpr.handler

import java.math.BigDecimal
import java.math.RoundingMode

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer.grammar.common.IntCompactUtil

import org.decimal4j.immutable.Decimal6f

object DivDragonCalcHandler : DragonCalcHandler() {
    /**
     * Operator symbol handed to beyondScope so range errors name the operation.
     */
    private const val name = "/"

    /**
     * Boolean, string and char left operands give null whatever the right side is.
     */
    override fun operateLeftBool(left: Boolean, right: Any?): Any? {
        return null
    }

    override fun operateLeftStr(left: String, right: Any?): Any? {
        return null
    }

    override fun operateLeftChar(left: String, right: Any?): Any? {
        return null
    }

    /**
     * Int by Int is handled by operateInt, while a Decimal6f right operand lifts the int to
     * Decimal6f, and that path still ends in BigDecimal division.
     */
    override fun operateLeftInt(left: Int, right: Any?): Any? {
        return when (right) {
            null -> null
            is Int -> operateInt(left, right)
            is Decimal6f -> {
                val a = Decimal6f.valueOf(left.toLong())
                operateDecimal6f(a, right)
            }
            is String -> null
            is Char -> null
            is Boolean -> null
            is BigDecimal -> {
                val a = BigDecimal.valueOf(left.toLong())
                operateBigDecimal(a, right)
            }
            else -> {
                val a = BigDecimal.valueOf(left.toLong())
                val b = DragonEngine.toDecimal(right)
                operateBigDecimal(a, b)
            }
        }
    }

    /**
     * Divides as BigDecimal rather than with integer division, so 7 / 2 keeps its fraction instead
     * of truncating, rounded half-up at FloatScaleLength places. This path does not call
     * isInScope, and a zero divisor makes BigDecimal.divide throw ArithmeticException, which
     * propagates.
     */
    private fun operateInt(left: Int, right: Int): Any {
        val bigDecimal = BigDecimal.valueOf(left.toLong())
        val a = BigDecimal.valueOf(right.toLong())
        return bigDecimal.divide(a, IntCompactUtil.FloatScaleLength, RoundingMode.HALF_UP)
    }

    /**
     * Every numeric right operand, Int and Long included, is widened to BigDecimal before
     * dividing.
     */
    override fun operateLeftLong(left: Long, right: Any?): Any? {
        return when (right) {
            null -> null
            is Int -> {
                val a = BigDecimal.valueOf(left)
                val b = BigDecimal.valueOf(right.toLong())
                return operateBigDecimal(a, b)
            }
            is Long -> {
                val a = BigDecimal.valueOf(left)
                val b = BigDecimal.valueOf(right)
                return operateBigDecimal(a, b)
            }
            is BigDecimal -> {
                val a = BigDecimal.valueOf(left)
                operateBigDecimal(a, right)
            }
            is Decimal6f -> {
                val a = BigDecimal.valueOf(left)
                val b = right.toBigDecimal()
                operateBigDecimal(a, b)
            }
            is Boolean -> null
            is String -> null
            is Char -> null
            else -> {
                val a = BigDecimal.valueOf(left)
                val b = DragonEngine.toDecimal(right)
                operateBigDecimal(a, b)
            }
        }
    }


    /**
     * Decimal6f and Int right operands go through operateDecimal6f and other types through
     * toDecimal, and both paths end in BigDecimal division.
     */
    override fun operateLeftDecimal6f(left: Decimal6f, right: Any?): Any? {
        return when (right) {
            null -> null
            is BigDecimal -> {
                val a = left.toBigDecimal()
                operateBigDecimal(a, right)
            }
            is Decimal6f -> operateDecimal6f(left, right)
            is Int -> {
                val a = Decimal6f.valueOf(right.toLong())
                operateDecimal6f(left, a)
            }
            is Boolean -> null
            is String -> null
            is Char -> null
            else -> {
                val a = left.toBigDecimal()
                val b = DragonEngine.toDecimal(right)
                operateBigDecimal(a, b)
            }
        }
    }

    /**
     * Both sides are converted to BigDecimal so Decimal6f quotients get the same scale, rounding
     * and range check as every other numeric pair.
     */
    private fun operateDecimal6f(left: Decimal6f, right: Decimal6f): Any {
        val a = left.toBigDecimal()
        val b = right.toBigDecimal()
        return operateBigDecimal(a, b)
    }

    /**
     * Int and Long right operands are wrapped exactly with the BigDecimal constructors, and a
     * boolean or text right operand gives null.
     */
    override fun operateLeftBigDecimal(left: BigDecimal, right: Any?): Any? {
        return when (right) {
            null -> null
            is BigDecimal -> operateBigDecimal(left, right)
            is Decimal6f -> operateBigDecimal(left, right.toBigDecimal())
            is Int -> operateBigDecimal(left, BigDecimal(right))
            is Long -> operateBigDecimal(left, BigDecimal(right))
            is Boolean -> {
                null
            }
            is String -> null
            is Char -> null
            else -> {
                val b = DragonEngine.toDecimal(right)
                operateBigDecimal(left, b)
            }
        }
    }

    /**
     * The fixed scale lets non-terminating quotients such as 1/3 round half-up instead of
     * throwing, as an unbounded divide would. A zero divisor still throws ArithmeticException, and
     * the rounded quotient must pass isInScope.
     */
    private fun operateBigDecimal(left: BigDecimal, right: BigDecimal): Any {
        val a = left.divide(right, IntCompactUtil.FloatScaleLength, RoundingMode.HALF_UP)
        if (DragonEngine.isInScope(a)) return a
        throw beyondScope(left, right, name)
    }

    /**
     * A null left operand gives null whatever the right side is.
     */
    override fun operateLeftNull(left: Void?, right: Any?): Any? {
        return null
    }
}
