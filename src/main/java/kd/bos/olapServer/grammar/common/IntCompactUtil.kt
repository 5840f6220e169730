/*
 * Checks cheaply whether a number fits in the signed 64-bit range. It reads BigDecimal's private
 * intCompact field through sun.misc.Unsafe, and falls back to comparing against the Long bounds
 * when that field cannot decide. OperateUtils calls isInScope to check arithmetic results and
 * getIntCompact to take fast paths in equality checks.
 */
package kd.bos.olapServer.grammar.common

import java.lang.reflect.AccessibleObject
import java.math.BigDecimal
import java.math.BigInteger

import sun.misc.Unsafe

/**
 * Help class for [BigDecimal]
 */
object IntCompactUtil {

    /**
     * Upper bound used by isInScope(BigDecimal) when the compact field cannot settle the answer.
     */
    @JvmStatic
    val LongMaxValue = BigDecimal(Long.MAX_VALUE)

    @JvmStatic
    val LongMinValue = BigDecimal(Long.MIN_VALUE)

    /**
     * Largest scale that tryInScale accepts.
     */
    @JvmStatic
    val FloatScaleLength = 15

    /**
     * Value that BigDecimal's intCompact holds when the unscaled value does not fit in a long and
     * is kept in intVal instead.
     */
    const val INFLATED = Long.MIN_VALUE //无精度的大数标识

    private val BigIntMinValue = BigInteger.valueOf(Long.MIN_VALUE)

    private val BigIntMaxValue = BigInteger.valueOf(Long.MAX_VALUE)

    /**
     * Gets the Unsafe singleton by making its private static field accessible; getIntCompact
     * depends on it.
     */
    private val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").also { AccessibleObject.setAccessible(arrayOf(it), true) }.get(null) as Unsafe

    private val intValOffset = unsafe.objectFieldOffset(BigDecimal::class.java.getDeclaredField("intVal"))

    /**
     * Field offset read by getIntCompact.
     */
    private val intCompactOffset = unsafe.objectFieldOffset(BigDecimal::class.java.getDeclaredField("intCompact"))

    /**
     * 判断 静态范围内数（int64）
     */
    @JvmStatic
    fun isInScope(value: BigDecimal): Boolean {
        //优先判断精度
        if (value.scale() >= 0) {
            //判断LongInflate
            val intCompact: Long = getIntCompact(value)
            // With a non-negative scale the value is the unscaled long divided by 10^scale, so it
            // is never larger in magnitude than that long; for example 12.5 is 125 with scale 1.
            if (intCompact != INFLATED) {
                return true
            }
        }
        //大数比较
        if (LongMaxValue < value || value < LongMinValue) {
            // Inflated or negative-scale values are checked by comparing their value with the Long
            // bounds, so 1E+3 is in scope but 2^63 is not.
            return false
        }
        return true
    }

    /**
     * 不在静态范围内尝试转换精度
     */
    @JvmStatic
    fun tryInScale(value: BigDecimal): BigDecimal? {
        var r: BigDecimal? = null
        // For example 1.20000000000000000 (scale 17) becomes 1.2 (scale 1) after stripping; a
        // value whose stripped scale still exceeds 15 gives null.
        if (value.scale() <= FloatScaleLength) {
            r = value
        } else {
            val value2: BigDecimal = value.stripTrailingZeros()
            if (value2.scale() <= FloatScaleLength) {
                r = value2
            }
        }
        return r
    }

    @JvmStatic
    internal fun getIntCompact(value: BigDecimal): Long {
        // Volatile read of intCompact, which is INFLATED when the unscaled value needs a
        // BigInteger.
        return unsafe.getLongVolatile(value,intCompactOffset)
    }

    /**
     * 判断 静态范围内数（int64, long int）
     */
    @JvmStatic
    fun isInScope(value: BigInteger): Boolean {
        //大数比较
        if (BigIntMaxValue < value || value < BigIntMinValue) {
            return false
        }
        return true
    }

}
