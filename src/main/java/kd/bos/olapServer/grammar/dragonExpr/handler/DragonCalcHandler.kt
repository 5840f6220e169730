/*
 * Routes a binary operation by the runtime type of its left operand to one overridable method per
 * type, passing the right operand on untouched. Short, Float, Double, BigInteger and other Number
 * values are widened to BigDecimal here, so subclasses implement only the abstract cases, and a
 * Char arrives as a one-character String. Two helpers build the errors that subclasses throw.
 */
package kd.bos.olapServer.grammar.dragonExpr.handler

import java.math.BigDecimal
import java.math.BigInteger

import kd.bos.olapServer.grammar.common.Res
import kd.bos.olapServer.grammar.exception.ExecuteException

import org.decimal4j.immutable.Decimal6f

abstract class DragonCalcHandler {
    /**
     * Every boxed numeric here is also a Number, so the specific branches must come before the
     * Number catch-all; otherwise all of them would be widened to BigDecimal. Any other type
     * throws a data-type error naming its class.
     */
    fun operate(left: Any?, right: Any?): Any? {
        return when (left) {
            null -> operateLeftNull(null, right)
            is BigDecimal -> operateLeftBigDecimal(left, right)
            is Decimal6f -> operateLeftDecimal6f(left, right)
            is Int -> operateLeftInt(left, right)
            is Long -> operateLeftLong(left, right)
            is String -> operateLeftStr(left, right)
            is Char -> operateLeftChar(left.toString(), right)
            is Boolean -> operateLeftBool(left, right)
            is Float -> operateLeftFloat(left, right)
            is Double -> operateLeftDouble(left, right)
            is Short -> operateLeftShort(left, right)
            is BigInteger -> operateLeftBigInteger(left, right)
            is Number -> operateLeftNumber(left, right)
            else -> throw ExecuteException.dataTypeError(
                Res.commonFunctionException_2,
                left.javaClass.toString() + " convertTo BigDecimal"
            )
        }
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw notSupportExcept(...);
     * the message mirrors the expression, e.g. "a" > 1.
     */
    protected fun notSupportExcept(left: Any?, right: Any?, name: String): ExecuteException {
        return ExecuteException.dataTypeError(
            Res.commonFunctionException_2,
            getString(left) + ' ' + name + ' ' + getString(right)
        )
    }

    protected fun beyondScope(left: Any?, right: Any?, name: String): ExecuteException {
        return ExecuteException.returnDataOutScope(
            Res.commonFunctionException_3,
            getString(left) + ' ' + name + ' ' + getString(right)
        )
    }

    /**
     * Quotes strings and chars, so an empty string still shows as "" in the message.
     */
    private fun getString(value: Any?): String {
        return when (value) {
            null -> "null"
            is String -> "\"$value\""
            is Char -> "\"$value\""
            else -> value.toString()
        }
    }

    /**
     * Going through toString keeps the printed digits exactly, so a Byte 7 becomes BigDecimal 7.
     */
    open fun operateLeftNumber(left: Number, right: Any?): Any? {
        return operateLeftBigDecimal(BigDecimal(left.toString()), right)
    }

    open fun operateLeftBigInteger(left: BigInteger, right: Any?): Any? {
        return operateLeftBigDecimal(BigDecimal(left), right)
    }

    open fun operateLeftShort(left: Short, right: Any?): Any? {
        return operateLeftBigDecimal(BigDecimal.valueOf(left.toLong()), right)
    }

    /**
     * Through toString, 0.1 becomes BigDecimal 0.1 rather than its long binary expansion. NaN or
     * Infinity make the BigDecimal constructor throw NumberFormatException.
     */
    open fun operateLeftDouble(left: Double, right: Any?): Any? {
        return operateLeftBigDecimal(BigDecimal(left.toString()), right)
    }

    open fun operateLeftFloat(left: Float, right: Any?): Any? {
        return operateLeftBigDecimal(BigDecimal(left.toString()), right)
    }

    /**
     * When reached from operate, operateLeftChar gets a one-character String and operateLeftNull
     * always gets null.
     */
    abstract fun operateLeftBool(left: Boolean, right: Any?): Any?

    abstract fun operateLeftChar(left: String, right: Any?): Any?

    abstract fun operateLeftStr(left: String, right: Any?): Any?

    abstract fun operateLeftLong(left: Long, right: Any?): Any?

    abstract fun operateLeftInt(left: Int, right: Any?): Any?

    abstract fun operateLeftDecimal6f(left: Decimal6f, right: Any?): Any?

    abstract fun operateLeftBigDecimal(left: BigDecimal, right: Any?): Any?

    abstract fun operateLeftNull(left: Void?, right: Any?): Any?
}
