/*
 * Computes the remainder of two operand values for the expression engine. It dispatches first on
 * the left operand's type through the overridden operateLeft methods, then on the right operand's
 * type in a when. Integer pairs use Kotlin's % directly. Any pair involving a decimal, or a right
 * value of another type, is converted to BigDecimal and reduced with remainder. Boolean,
 * character, string and null operands on either side yield null instead of a number, and the
 * object holds no state.
 */
package kd.bos.olapServer.grammar.dragonExpr.handler

import java.math.BigDecimal

import kd.bos.olapServer.grammar.DragonEngine

import org.decimal4j.immutable.Decimal6f

/**
 * <h1>求余运算，只允许int，long，与decimal间的运算</h1>
 */
object ModDragonCalcHandler : DragonCalcHandler() {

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
            // A null right operand gives null. Int and Long divisors follow Kotlin's sign rule, so
            // -7 % 3 is -1 and 7 % -3 is 1, and a zero divisor throws ArithmeticException rather
            // than returning null.
            null -> null
            is Int -> left % right
            is Long -> left % right
            is BigDecimal -> operateBigDecimal(BigDecimal.valueOf(left), right)
            is Decimal6f -> operateBigDecimal(BigDecimal.valueOf(left), right.toBigDecimal())
            is Boolean -> null
            is String, is Char -> null
            else -> operateBigDecimal(BigDecimal.valueOf(left), DragonEngine.toDecimal(right))
        }

    /**
     * 操作 Int类型
     */
    override fun operateLeftInt(left: Int, right: Any?) =
            when (right) {
                // A Long right operand is not matched here and goes through
                // DragonEngine.toDecimal, so Int % Long returns a BigDecimal rather than a Long.
                null -> null
                is Int -> operateInt(left, right)
                is Decimal6f -> operateDecimal6f(Decimal6f.valueOf(left.toLong()), right)
                is String, is Char -> null
                is Boolean -> null
                is BigDecimal -> operateBigDecimal(BigDecimal.valueOf(left.toLong()), right)
                else -> operateBigDecimal(BigDecimal.valueOf(left.toLong()), DragonEngine.toDecimal(right))
            }

    private fun operateInt(left: Int, right: Int): Any? {
        return left % right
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
        // Decimal6f pairs are widened to BigDecimal, so the result is a BigDecimal rather than a
        // Decimal6f, for example 7.5 remainder 2 gives 1.5; a zero divisor throws
        // ArithmeticException.
        return (left.toBigDecimal()).remainder(right.toBigDecimal())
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
        return left.remainder(right)
    }

    /**
     * 操作空指针
     */
    override fun operateLeftNull(left: Void?, right: Any?): Any? {
        return null
    }
}
