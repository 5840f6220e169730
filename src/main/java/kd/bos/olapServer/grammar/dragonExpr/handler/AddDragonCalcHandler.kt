/*
 * Implements "+" for the dragon expression engine: each DragonCalcHandler hook takes one left
 * operand type and, directly or by delegation, switches on the right operand's runtime type.
 * Numeric pairs are widened to Long, Decimal6f or BigDecimal and summed through operateLong,
 * operateDecimal6f or operateBigDecimal, and each of these raises beyondScope when the sum is out
 * of range. A boolean, string or char meeting a number is dropped so the number survives. Two
 * strings combine only when they are equal ignoring case, and a null operand passes the other side
 * through leftOrRightNullString.
 */
package kd.bos.olapServer.grammar.dragonExpr.handler

import java.math.BigDecimal

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer.grammar.common.OperateUtils

import org.decimal4j.immutable.Decimal6f

object AddDragonCalcHandler : DragonCalcHandler() {
    /**
     * Operator symbol handed to beyondScope so range errors name the operation.
     */
    private const val name = "+"

    /**
     * A numeric right operand is returned unchanged, so true + 5 gives 5, while a null, boolean,
     * string or char right operand gives null.
     */
    override fun operateLeftBool(left: Boolean, right: Any?): Any? {
        return if (right == null) {
            null
        } else {
            return when (right) {
                is Boolean -> null
                is String -> null
                is Char -> null
                else -> right
            }
        }
    }

    /**
     * A number on the right wins over the text, so "a" + 3 gives 3, and a boolean right operand
     * gives null.
     */
    override fun operateLeftStr(left: String, right: Any?): Any? {
        return when (right) {
            is String -> calcString(left, right)
            is Char -> calcString(left, right.toString())
            null -> leftOrRightNullString(left)
            is Boolean -> null
            else -> right
        }
    }

    /**
     * The char arrives already as a String, so the string rules apply unchanged.
     */
    override fun operateLeftChar(left: String, right: Any?): Any? {
        return operateLeftStr(left, right)
    }

    /**
     * The left string is kept only when both match ignoring case: "Abc" + "abc" gives "Abc", while
     * "a" + "b" gives null.
     */
    private fun calcString(left: String, right: String): String? {
        return if (left.equals(right, true)) left else null
    }

    /**
     * Int plus Int is summed in Long, which cannot overflow, so Int.MAX_VALUE + 1 gives
     * 2147483648L; a text or boolean right operand is ignored and the int is returned.
     */
    override fun operateLeftInt(left: Int, right: Any?): Any? {
        return when (right) {
            null -> leftOrRightNullString(left)
            is Int -> left.toLong() + right.toLong()
            is Decimal6f -> {
                val a = Decimal6f.valueOf(left.toLong())
                operateDecimal6f(a, right)
            }
            is String -> left
            is Char -> left
            is BigDecimal -> operateBigDecimal(BigDecimal.valueOf(left.toLong()), right)
            is Boolean -> left
            else -> {
                // Remaining right types, Long included, are converted by DragonEngine.toDecimal
                // and summed as BigDecimal.
                val a = BigDecimal.valueOf(left.toLong())
                val b = DragonEngine.toDecimal(right)
                operateBigDecimal(a, b)
            }
        }
    }

    /**
     * Long plus Decimal6f goes through BigDecimal because a Long can exceed the range of a
     * Decimal6f, whose unscaled long carries six decimal places.
     */
    override fun operateLeftLong(left: Long, right: Any?): Any? {
        return when (right) {
            null -> leftOrRightNullString(left)
            is Int -> operateLong(left, right.toLong())
            is Long -> operateLong(left, right)
            is BigDecimal -> operateBigDecimal(BigDecimal.valueOf(left), right)
            is Decimal6f -> operateBigDecimal(BigDecimal.valueOf(left), right.toBigDecimal())
            is Boolean -> left
            is String -> left
            is Char -> left
            else -> {
                val a = BigDecimal.valueOf(left)
                val b = DragonEngine.toDecimal(right)
                operateBigDecimal(a, b)
            }
        }
    }

    /**
     * Math.addExact throws on signed overflow, and that is turned into the beyondScope error, so
     * Long.MAX_VALUE + 1 fails instead of wrapping to Long.MIN_VALUE.
     */
    private fun operateLong(left: Long, right: Long): Any {
        try {
            return Math.addExact(left, right)
        } catch (e: ArithmeticException) {
            throw beyondScope(left, right, name)
        }
    }

    /**
     * An Int right operand is lifted to Decimal6f for the unscaled fast path, while Long and other
     * types fall through to toDecimal and BigDecimal.
     */
    override fun operateLeftDecimal6f(left: Decimal6f, right: Any?): Any? {
        return when (right) {
            null -> leftOrRightNullString(left)
            is BigDecimal -> {
                val a = left.toBigDecimal()
                operateBigDecimal(a, right)
            }
            is Decimal6f -> operateDecimal6f(left, right)
            is Int -> {
                val a = Decimal6f.valueOf(right.toLong())
                operateDecimal6f(left, a)
            }
            is String -> left
            is Char -> left
            is Boolean -> left
            else -> {
                val a = left.toBigDecimal()
                val b = DragonEngine.toDecimal(right)
                operateBigDecimal(a, b)
            }
        }
    }

    /**
     * Both values share scale 6, so adding their unscaled longs is exact unless the long
     * overflows. That happens only when a and b share a sign that c lacks, which sets the sign bit
     * of both XORs: a = Long.MAX_VALUE and b = 1 wrap c to Long.MIN_VALUE and trigger the
     * fallback.
     */
    private fun operateDecimal6f(left: Decimal6f, right: Decimal6f): Any {
        val a = left.unscaledValue()
        val b = right.unscaledValue()
        val c = a + b
        // the unscaled sum overflowed: fall back to BigDecimal
        if (((a xor c) and (b xor c)) < 0) {
            return operateBigDecimal(left.toBigDecimal(), right.toBigDecimal())
        }

        return Decimal6f.valueOfUnscaled(c)
    }

    /**
     * Int and Long right operands are wrapped exactly with the BigDecimal constructors, and text
     * or boolean operands leave left unchanged.
     */
    override fun operateLeftBigDecimal(left: BigDecimal, right: Any?): Any? {
        return when (right) {
            null -> leftOrRightNullString(left)
            is BigDecimal -> operateBigDecimal(left, right)
            is Decimal6f -> operateBigDecimal(left, right.toBigDecimal())
            is Int -> operateBigDecimal(left, BigDecimal(right))
            is Long -> operateBigDecimal(left, BigDecimal(right))
            is Boolean -> {
                left
            }
            is String -> left
            is Char -> left
            else -> {
                val b = DragonEngine.toDecimal(right)
                operateBigDecimal(left, b)
            }
        }
    }

    /**
     * BigDecimal.add is exact, and the sum is returned only if DragonEngine.isInScope accepts it;
     * otherwise beyondScope reports both operands.
     */
    private fun operateBigDecimal(left: BigDecimal, right: BigDecimal): Any {
        val a = left.add(right)
        if (DragonEngine.isInScope(a)) return a
        throw beyondScope(left, right, name)
    }

    /**
     * null + null and null + boolean give null, and any other right value goes through
     * leftOrRightNullString, so null + 7 gives 7.
     */
    override fun operateLeftNull(left: Void?, right: Any?): Any? {
        return when (right) {
            null -> null
            is Boolean -> null
            else -> {
                leftOrRightNullString(right)
            }
        }
    }

    /**
     * With OperateUtils.DEBUG set, a surviving string or char becomes null, so "a" + null gives
     * null in DEBUG mode and "a" otherwise; numbers are returned as they are.
     */
    private fun leftOrRightNullString(value: Any?): Any? {
        if (OperateUtils.DEBUG) {
            return when (value) {
                is String -> null
                is Char -> null
                else -> value
            }
        }
        return value
    }
}
