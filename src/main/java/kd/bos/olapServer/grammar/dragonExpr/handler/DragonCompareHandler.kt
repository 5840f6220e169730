/*
 * Implements ordering comparisons as a DragonCalcHandler that returns a compareTo result
 * (negative, zero or positive) for two operands. Mixed numeric pairs are compared as BigDecimal or
 * Decimal6f, and only Int against Int compares natively. A null facing a number counts as zero,
 * and a null left facing a string counts as "". Text compares only with text, booleans compare
 * with nothing, and unsupported pairs throw an error carrying the operator name.
 */
package kd.bos.olapServer.grammar.dragonExpr.handler

import java.math.BigDecimal
import java.math.BigInteger

import kd.bos.olapServer.grammar.DragonEngine

import org.decimal4j.immutable.Decimal6f

/**
 * name only feeds error messages; all four instances return the same value for the same operands.
 */
class DragonCompareHandler private constructor(val name: String) : DragonCalcHandler() {
    override fun operateLeftBool(left: Boolean, right: Any?): Any? {
        return operateBool(left, right)
    }

    override fun operateLeftChar(left: String, right: Any?): Any {
        return operateLeftStr(left, right)
    }

    /**
     * String.compareTo orders by UTF-16 code units, so "B" against "a" is negative. A null,
     * numeric or boolean right operand throws.
     */
    override fun operateLeftStr(left: String, right: Any?): Any {
        if (right is String || right is Char) {
            return left.compareTo(right.toString())
        }
        throw this.notSupportExcept(left, right, name)
    }

    /**
     * A null right counts as zero, so 5L against null gives 1. Int and Long are lifted to
     * BigDecimal, and types without a branch, Float or Short among them, go through
     * DragonEngine.toDecimal.
     */
    override fun operateLeftLong(left: Long, right: Any?): Any? {
        return when (right) {
            null -> left.compareTo(0L)
            is Int -> operateBigDecimal(BigDecimal.valueOf(left), BigDecimal.valueOf(right.toLong()))
            is Long -> operateBigDecimal(BigDecimal.valueOf(left), BigDecimal.valueOf(right))
            is BigDecimal -> operateBigDecimal(BigDecimal.valueOf(left), right)
            is Decimal6f -> operateBigDecimal(BigDecimal.valueOf(left), right.toBigDecimal())
            is Boolean -> operateBool(left, right)
            is String -> operateStr(left, right)
            is Char -> operateStr(left, right.toString())
            else -> operateBigDecimal(BigDecimal.valueOf(left), DragonEngine.toDecimal(right))
        }
    }

    /**
     * Only Int against Int skips BigDecimal. An Int left with a Decimal6f right stays in
     * Decimal6f, and a Long right has no branch, so it reaches the toDecimal fallback.
     */
    override fun operateLeftInt(left: Int, right: Any?): Any? {
        if (right == null) {
            return left.compareTo(0)
        } else if (right is Int) {
            return this.operateInt(left, right)
        } else if (right is Decimal6f) {
            return this.operateDecimal6f(Decimal6f.valueOf(left.toLong()), right)
        } else if (right is String) {
            return this.operateStr(left, right)
        } else if (right is Char) {
            return this.operateStr(left, right.toString())
        } else if (right is Boolean) {
            return this.operateBool(left, right)
        } else if (right is BigDecimal) {
            return this.operateBigDecimal(BigDecimal.valueOf(left.toLong()), right)
        }
        return this.operateBigDecimal(BigDecimal.valueOf(left.toLong()), DragonEngine.toDecimal(right))
    }

    private fun operateInt(left: Int, right: Int): Any {
        return left.compareTo(right)
    }


    /**
     * An Int right is converted into Decimal6f, while a BigDecimal right pulls the left into
     * BigDecimal; null compares with Decimal6f.ZERO.
     */
    override fun operateLeftDecimal6f(left: Decimal6f, right: Any?): Any? {
        return when (right) {
            null -> left.compareTo(Decimal6f.ZERO)
            is BigDecimal -> operateBigDecimal(left.toBigDecimal(), right)
            is Int -> operateDecimal6f(left, Decimal6f.valueOf(right.toLong()))
            is Decimal6f -> operateDecimal6f(left, right)
            is Boolean -> operateBool(left, right)
            is String -> operateStr(left, right)
            is Char -> operateStr(left, right.toString())
            else -> operateBigDecimal(left.toBigDecimal(), DragonEngine.toDecimal(right))
        }
    }

    private fun operateDecimal6f(left: Decimal6f, right: Decimal6f): Any {
        return left.compareTo(right)
    }

    /**
     * BigDecimal.compareTo ignores scale, so 2.0 against 2.00 gives 0 where equals would not.
     */
    override fun operateLeftBigDecimal(left: BigDecimal, right: Any?): Any? {
        return when (right) {
            null -> left.compareTo(BigDecimal.ZERO)
            is BigDecimal -> operateBigDecimal(left, right)
            is Int -> operateBigDecimal(left, BigDecimal(right))
            is Long -> operateBigDecimal(left, BigDecimal(right))
            is Decimal6f -> operateBigDecimal(left, right.toBigDecimal())
            is Boolean -> operateBool(left, right)
            is String -> operateStr(left, right)
            is Char -> operateStr(left, right.toString())
            else -> operateBigDecimal(left, DragonEngine.toDecimal(right))
        }
    }

    /**
     * Every caller here passes a numeric left, so a number against text ends in the error; for
     * example, 1 > "1" throws.
     */
    private fun operateStr(left: Any?, right: String): Any {
        if (left is String || left is Char) {
            return left.toString().compareTo(right)
        }
        throw this.notSupportExcept(left, right, name)
    }

    /**
     * Booleans have no order here, so any pairing with one ends in this error.
     */
    private fun operateBool(left: Any?, right: Any?): Any {
        throw this.notSupportExcept(left, right, name)
    }

    private fun operateBigDecimal(left: BigDecimal, right: BigDecimal?): Any {
        return left.compareTo(right)
    }

    /**
     * null against null is 0, and null against 5 compares 0 with 5 and gives -1. null against
     * "abc" compares "" with it and gives -3, the length difference. A Char or Boolean right
     * throws.
     */
    override fun operateLeftNull(left: Void?, right: Any?): Any {
        return when (right) {
            null -> 0
            is BigDecimal -> BigDecimal.ZERO.compareTo(right)
            is Decimal6f -> Decimal6f.ZERO.compareTo(right)
            is Int -> 0.compareTo(right)
            is Long -> 0L.compareTo(right)
            is Float -> 0.0f.compareTo(right)
            is Double -> 0.0.compareTo(right)
            is String -> "".compareTo(right)
            is Short -> 0.compareTo(right.toInt())
            is BigInteger -> BigInteger.ZERO.compareTo(right)
            is Number -> BigDecimal.ZERO.compareTo(BigDecimal(right.toString()))
            else -> throw this.notSupportExcept(null, right, name)
        }
    }

    /**
     * The handlers hold no mutable state beyond name, so one instance per operator serves every
     * comparison.
     */
    companion object {
        val largerInstance: DragonCompareHandler = LargerHandler.handler
        val largerEqualInstance: DragonCompareHandler = LargerEqualHandler.handler
        val lessInstance: DragonCompareHandler = LessHandler.handler
        val lessEqualInstance: DragonCompareHandler = LessEqualHandler.handler
    }

    private object LargerHandler {
        val handler: DragonCompareHandler = DragonCompareHandler(">")
    }

    private object LargerEqualHandler {
        val handler: DragonCompareHandler = DragonCompareHandler(">=")
    }

    private object LessHandler {
        val handler: DragonCompareHandler = DragonCompareHandler("<")
    }

    private object LessEqualHandler {
        val handler: DragonCompareHandler = DragonCompareHandler("<=")
    }
}
