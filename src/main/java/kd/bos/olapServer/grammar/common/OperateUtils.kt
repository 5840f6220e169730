/*
 * Implements unary plus and minus, default-value tests and cross-type numeric equality for
 * expression values such as Int, Long, Decimal6f, BigDecimal, BigInteger and String. valueEquals
 * dispatches on the runtime type of its first argument to a typed private overload, which
 * dispatches on the second argument. For mixed numeric pairs it calls a valueEqualsNative overload
 * with the narrower type first. The native overloads compare scaled longs directly when
 * BigDecimal's compact form and scale allow it, and otherwise fall back to compareTo, so equal
 * values of different scale or type compare equal.
 */
package kd.bos.olapServer.grammar.common

import java.math.BigDecimal
import java.math.BigInteger

import kd.bos.olapServer.grammar.exception.ExecuteException

import org.decimal4j.immutable.Decimal6f

object OperateUtils {

    /**
     * Read only by plus: when true, unary plus on a String or Char yields null instead of the
     * operand.
     */
    var DEBUG = false

    /**
     * Powers of ten indexed by exponent, up to 10^18, the largest that fits in a Long; the native
     * overloads index it by a BigDecimal scale or by 6 minus that scale.
     */
    private val LONG_TEN_POWERS_TABLE = longArrayOf(
            1L,                   // 0 / 10^0
            10L,                  // 1 / 10^1
            100L,                 // 2 / 10^2
            1000L,                // 3 / 10^3
            10000L,               // 4 / 10^4
            100000L,              // 5 / 10^5
            1000000L,             // 6 / 10^6
            10000000L,            // 7 / 10^7
            100000000L,           // 8 / 10^8
            1000000000L,          // 9 / 10^9
            10000000000L,         // 10 / 10^10
            100000000000L,        // 11 / 10^11
            1000000000000L,       // 12 / 10^12
            10000000000000L,      // 13 / 10^13
            100000000000000L,     // 14 / 10^14
            1000000000000000L,    // 15 / 10^15
            10000000000000000L,   // 16 / 10^16
            100000000000000000L,  // 17 / 10^17
            1000000000000000000L // 18 / 10^18
    )

    /**
     * number在静态范围内
     */
    @JvmStatic
    fun isInScope(value: Any): Boolean {
        return when (value) {
            // Non-numbers, and numeric types other than BigDecimal and BigInteger, are always
            // treated as in range.
            !is Number -> return true
            is BigDecimal -> IntCompactUtil.isInScope(value)
            is BigInteger -> IntCompactUtil.isInScope(value)
            else -> return true
        }
    }

    /**
     * 一元加操作，不调用工具方法，该方法仅对已有数值进行简单操作
     */
    @JvmStatic
    fun plus(value: Any?): Any? {
        // Booleans give null; null and every other value pass through unchanged.
        return when (value) {
            is Boolean -> {
                null
            }
            is String, is Char -> {
                //一元加-string与char在DEBUG模式下返回null
                if (DEBUG) {
                    null
                } else {
                    value
                }
            }
            else -> value
        }
    }

    /**
     * 一元减操作，该方法仅对已有数值进行简单操作
     */
    @JvmStatic
    fun negate(value: Any?): Any? {
        return when (value) {
            null -> null
            is BigDecimal -> {
                val decimalValue = value.negate()
                // Negation can leave the range: -9223372036854775808 becomes 9223372036854775808,
                // which is above Long.MAX_VALUE and is handed to ExecuteException.throwEx instead
                // of being returned.
                if (isInScope(decimalValue)) {
                    decimalValue
                } else {
                    ExecuteException.throwEx(ExecuteException.unexpectedParamValue(Res.commonFunctionException_3, decimalValue.toString()))
                }
            }
            is Decimal6f -> {
                //MIN_VALUE取反会溢出，转为BigDecimal
                if (value == Decimal6f.MIN_VALUE) {
                    val decimalValue = value.toBigDecimal()
                    decimalValue.negate()
                } else {
                    value.negate()
                }
            }
            is Int -> {
                // Only Int.MIN_VALUE is widened, because its negation 2147483648 does not fit in
                // an Int; every other Int stays an Int.
                if (Int.MIN_VALUE != value) -value else -value.toLong()
            }
            is Long -> {
                // Long.MIN_VALUE negates to 9223372036854775808, which is returned as a BigDecimal
                // without an isInScope check.
                if (Long.MIN_VALUE != value) -value else {
                    val bd = BigDecimal.valueOf(value)
                    bd.negate()
                }
            }
            is Float -> -value
            is Double -> -value
            is String, is Char, is Boolean -> {
                //一元减-string、char与boolean返回null
                null
            }
            else -> {
                // Types not listed, for example Short or BigInteger, raise a data-type error built
                // from the operand text.
                throw ExecuteException.dataTypeError(Res.commonFunctionException_2, "-$value")
            }
        }
    }

    /**
     * 是否是默认值
     */
    @JvmStatic
    fun isDefaultValue(value: Any?): Boolean {
        // null, a numeric zero of any scale, false and the empty string count as default values;
        // any other object does not.
        return when (value) {
            null -> {
                true
            }
            is BigDecimal -> {
                // 按数值比较，忽略精度
                value.compareTo(BigDecimal.ZERO) == 0
            }
            is Decimal6f -> {
                value.isZero
            }
            is Int -> {
                // 整数默认值
                0 == value
            }
            is Long -> {
                // 整数默认值
                0L == value
            }
            is Boolean -> {
                // 布尔值默认值
                value == false
            }
            is String -> {
                // 字符串
                value.isEmpty()
            }
            is Float -> {
                //浮点默认值
                0F == value
            }
            is Double -> {
                //浮点默认值
                0.0 == value
            }
            is Short -> {
                //短整型
                value.toShort() == 0.toShort()
            }
            is BigInteger -> {
                //大整数
                value.compareTo(BigInteger.ZERO) == 0
            }
            is Number -> {
                // Remaining Number types are compared through their string form; for example a
                // Byte 0 gives "0", which equals zero.
                BigDecimal.ZERO.compareTo(BigDecimal(value.toString())) == 0
            }
            else -> false
        }
    }

    /**
     * 判断值是否相同
     */
    @JvmStatic
    fun valueEquals(a: Any?, b: Any?): Boolean {
        // Two nulls are equal; null never equals a non-null value.
        if (a == null || b == null) {
            return a == null && b == null
        }
        //按a的类型分派: int/long/decimal6f/decimal/bigint/string
        return when (a) {
            is Int -> {
                // The smart cast selects the private Int overload rather than recursing into this
                // method; the other numeric branches work the same way.
                valueEquals(a, b)
            }
            is Long -> {
                valueEquals(a, b)
            }
            is Decimal6f -> {
                valueEquals(a, b)
            }
            is BigDecimal -> {
                valueEquals(a, b)
            }
            is BigInteger -> {
                valueEquals(a, b)
            }
            is String -> {
                // Strings compare by content and match only another String; a first argument of
                // any unlisted type, such as Double or Boolean, gives false.
                a == b
            }
            else -> false
        }
    }

    @JvmStatic
    private fun valueEqualsNative(a: Int, b: Long): Boolean {
        return a.toLong() == b
    }

    @JvmStatic
    private fun valueEqualsNative(a: Int, b: Decimal6f): Boolean {
        // Decimal6f holds its value times 10^6 as a long, so 3 matches an unscaled 3000000; an Int
        // times 10^6 cannot overflow a Long.
        return a.toLong() * 1000000 == b.unscaledValue()
    }

    @JvmStatic
    private fun valueEqualsNative(a: Int, b: BigInteger): Boolean {
        return b.compareTo((a.toBigInteger())) == 0
    }

    @JvmStatic
    private fun valueEqualsNative(a: Int, b: BigDecimal): Boolean {
        // The compact unscaled long lets the common case skip BigDecimal arithmetic; inflated
        // values, negative scales and scales above 9 use compareTo.
        val bigDecimalLong = IntCompactUtil.getIntCompact(b)
        val scale = b.scale()
        // 符合9精度
        return if (bigDecimalLong != IntCompactUtil.INFLATED && 0 <= scale && scale <= 9) {
            // A scale of at most 9 keeps a times 10^scale inside Long, because 2^31 times 10^9 is
            // below 9.2 times 10^18.
            if (scale == 0) {
                bigDecimalLong == a.toLong()
            } else {
                // For example a = 5 and b = 5.00, stored as 500 with scale 2: 5 times 100 is 500,
                // so they match.
                a * LONG_TEN_POWERS_TABLE[scale] == bigDecimalLong
            }
        } else {
            //当被比较数字为int时, 使用valueOf优化
            b.compareTo(BigDecimal.valueOf(a.toLong())) == 0
        }
    }

    @JvmStatic
    private fun valueEqualsNative(a: Long, b: Decimal6f): Boolean {
        // The bounds are Long.MAX_VALUE and Long.MIN_VALUE divided by 10^6, so a times 1000000
        // cannot overflow; a Long outside them returns false.
        return -9223372036854L <= a && a <= 9223372036854L && a * 1000000 == b.unscaledValue()
    }

    @JvmStatic
    private fun valueEqualsNative(a: Long, b: BigInteger): Boolean {
        return b.compareTo((a.toBigInteger())) == 0
    }

    @JvmStatic
    private fun valueEqualsNative(a: Long, b: BigDecimal): Boolean {
        val bigDecimalLong = IntCompactUtil.getIntCompact(b)
        val scale = b.scale()
        // 符合0精度只有一种情况, 因为b可能是123.4,此值是int64, 精度为1
        return if (bigDecimalLong != IntCompactUtil.INFLATED && scale == 0) {
            // Only scale 0 allows a direct compare; 123.4 is stored as 1234 with scale 1 and takes
            // the compareTo path.
            bigDecimalLong == a
        } else {
            // 当被比较数字为long时, 使用valueOf优化
            b.compareTo(BigDecimal.valueOf(a)) == 0
        }
    }

    @JvmStatic
    private fun valueEqualsNative(a: Decimal6f, b: BigInteger): Boolean {
        val decimalValue = a.toBigDecimal()
        return decimalValue.compareTo(BigDecimal(b)) == 0
    }

    @JvmStatic
    private fun valueEqualsNative(a: Decimal6f, b: BigDecimal): Boolean {
        //快速计算精度, 这里不使用scale函数
        val bigDecimalLong = IntCompactUtil.getIntCompact(b)
        val scale = b.scale()
        // 符合6精度
        if (bigDecimalLong != IntCompactUtil.INFLATED && 0 <= scale && scale <= 6) {
            // Rescales b to Decimal6f's six fractional digits, and max and min keep that
            // multiplication from overflowing. For example b = 1.5 (15, scale 1) becomes 15 times
            // 10^5 = 1500000, which is the unscaled value of Decimal6f 1.5.
            val max = Long.MAX_VALUE / LONG_TEN_POWERS_TABLE[(6 - scale)]
            val min = Long.MIN_VALUE / LONG_TEN_POWERS_TABLE[(6 - scale)]
            if (bigDecimalLong <= max && min <= bigDecimalLong) {
                return bigDecimalLong * LONG_TEN_POWERS_TABLE[(6 - scale)] == a.unscaledValue()
            }
        }
        // Inflated, negative-scale, over-six-digit or out-of-bound values compare as BigDecimal,
        // so 1.5000000 still equals 1.5.
        return b.compareTo(a.toBigDecimal()) == 0
    }


    @JvmStatic
    private fun valueEqualsNative(a: BigInteger, b: BigDecimal): Boolean {
        // Widening to BigDecimal and using compareTo ignores scale, so 2 equals 2.00.
        val bigDecimal = BigDecimal(a)
        return bigDecimal.compareTo(b) == 0
    }


    ///////////////////////////////////////////////////////////////////////////
    // 内部方法
    ///////////////////////////////////////////////////////////////////////////

    @JvmStatic
    private fun valueEquals(a: Int, b: Any?): Boolean {
        // Int against Int compares directly; the other numeric types go to the native overloads
        // that take the Int first.
        return when (b) {
            is Int -> {
                a == b
            }
            is Long -> {
                valueEqualsNative(a, b)
            }
            is Decimal6f -> {
                valueEqualsNative(a, b)
            }
            is BigDecimal -> {
                valueEqualsNative(a, b)
            }
            is BigInteger -> {
                valueEqualsNative(a, b)
            }
            else -> false
        }
    }

    @JvmStatic
    private fun valueEquals(a: Long, b: Any?): Boolean {
        return when (b) {
            is Int -> {
                // The arguments are swapped so that the Int-first native overload is reused, since
                // equality is symmetric.
                valueEqualsNative(b, a)
            }
            is Long -> {
                a == b
            }
            is Decimal6f -> {
                valueEqualsNative(a, b)
            }
            is BigDecimal -> {
                valueEqualsNative(a, b)
            }
            is BigInteger -> {
                valueEqualsNative(a, b)
            }
            else -> false
        }
    }


    @JvmStatic
    private fun valueEquals(a: Decimal6f, b: Any?): Boolean {
        return when (b) {
            is Int -> {
                valueEqualsNative(b, a)
            }
            is Long -> {
                valueEqualsNative(b, a)
            }
            is Decimal6f -> {
                // Both sides have six fractional digits, so comparing the unscaled longs is exact.
                a.unscaledValue() == b.unscaledValue()
            }
            is BigDecimal -> {
                valueEqualsNative(a, b)
            }
            is BigInteger -> {
                valueEqualsNative(a, b)
            }
            else -> false
        }
    }

    @JvmStatic
    private fun valueEquals(a: BigInteger, b: Any?): Boolean {
        return when (b) {
            is Int -> {
                valueEqualsNative(b, a)
            }
            is Long -> {
                valueEqualsNative(b, a)
            }
            is BigInteger -> {
                a.compareTo(b) == 0
            }
            is Decimal6f -> {
                // Decimal6f against BigInteger goes through BigDecimal, so only a Decimal6f with
                // no fractional part can match.
                valueEqualsNative(b, a)
            }
            is BigDecimal -> {
                valueEqualsNative(a, b)
            }
            else -> false
        }
    }

    @JvmStatic
    private fun valueEquals(a: BigDecimal, b: Any?): Boolean {
        return when (b) {
            is Int -> {
                valueEqualsNative(b, a)
            }
            is Long -> {
                valueEqualsNative(b, a)
            }
            is BigInteger -> {
                valueEqualsNative(b, a)
            }
            is Decimal6f -> {
                valueEqualsNative(b, a)
            }
            is BigDecimal -> {
                // Uses compareTo rather than equals, so 1.0 and 1.00 are equal here.
                a.compareTo(b) == 0
            }
            else -> false
        }
    }

}
