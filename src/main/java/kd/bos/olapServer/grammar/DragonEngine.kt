/*
 * Parses formula strings into expression trees and offers static helpers for the values those
 * trees produce. Custom functions are wrapped in DragonFunctionExpr and added to the parser's
 * function provider before parse turns a formula into an IExpr. The companion holds node-type
 * checks, value arithmetic, conversion to BigDecimal and exception-message building. DEBUG and
 * currentLocale forward to global state in OperateUtils and Res, so setting them affects every
 * engine instance.
 */
package kd.bos.olapServer.grammar

import java.math.BigDecimal
import java.math.BigInteger
import java.util.Locale
import kd.bos.olapServer.grammar.common.IntCompactUtil
import kd.bos.olapServer.grammar.common.OperateUtils
import kd.bos.olapServer.grammar.common.Res
import kd.bos.olapServer.grammar.dragonExpr.DragonOpMinus
import kd.bos.olapServer.grammar.dragonExpr.DragonOpPlus
import kd.bos.olapServer.grammar.dragonExpr.handler.AddDragonCalcHandler
import kd.bos.olapServer.grammar.dragonExpr.handler.DivDragonCalcHandler
import kd.bos.olapServer.grammar.dragonExpr.handler.MulDragonCalcHandler
import kd.bos.olapServer.grammar.dragonExpr.handler.SubDragonCalcHandler
import kd.bos.olapServer.grammar.exception.AbstractDragonException
import kd.bos.olapServer.grammar.exception.ExecuteException
import kd.bos.olapServer.grammar.exception.ParserException
import kd.bos.olapServer.grammar.exception.ScanCharException
import kd.bos.olapServer.grammar.expr.ConstanceExpr
import kd.bos.olapServer.grammar.expr.DragonFunctionExpr
import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer.grammar.expr.NegativeExpr
import kd.bos.olapServer.grammar.expr.NumberExpr
import kd.bos.olapServer.grammar.expr.StringExpr

class DragonEngine {

    /**
     * All registrations go into this parser's function provider, so they belong to this engine
     * instance.
     */
    internal val parser: Parser = Parser()

    fun register(funDef: DragonFunction) {
        parser.functionProvider.regist(DragonFunctionExpr(funDef))
    }

    @Throws(ParserException::class)
    fun parse(formula: String?): IExpr {
        return parser.parse(formula)
    }

    companion object {

        var DEBUG: Boolean
            get() = OperateUtils.DEBUG
            set(value) {
                OperateUtils.DEBUG = value
            }

        var currentLocale: Locale
            get() = Res.currentLocale
            set(value) {
                Res.currentLocale = value
            }

        /**
         * True only for literal nodes; ConstanceExpr.NULL also counts, since it is a
         * ConstanceExpr.
         */
        fun isConstant(expr: IExpr): Boolean {
            return expr is StringExpr || expr is NumberExpr || expr is ConstanceExpr
        }

        fun isNegative(expr: IExpr): Boolean {
            return expr is NegativeExpr
        }

        fun isOpPlus(expr: IExpr): Boolean {
            return expr is DragonOpPlus
        }

        fun isOpMinus(expr: IExpr): Boolean {
            return expr is DragonOpMinus
        }

        fun isStringExpr(expr: IExpr): Boolean {
            return expr is StringExpr
        }

        /**
         * Compares against the ConstanceExpr.NULL instance rather than checking the type as
         * isConstant does.
         */
        fun isNull(expr: IExpr): Boolean {
            return expr == ConstanceExpr.NULL
        }

        @JvmStatic
        fun add(left: Any?, right: Any?): Any? {
            // Fast path: two BigDecimals are summed directly and range-checked. Any other mix,
            // including null, goes to AddDragonCalcHandler. For example, 1.5 + 2.25 gives 3.75,
            // which is returned if isInScope accepts it.
            if (left is BigDecimal && right is BigDecimal) {
                val result = left + right
                if (isInScope(result)) {
                    return result
                }
                // The operand text, such as "1.5 + 2.25", is passed into the error so the message
                // shows the failing operation.
                throw ExecuteException.returnDataOutScope(Res.commonFunctionException_3, "$left + $right")
            }
            return AddDragonCalcHandler.operate(left, right)
        }

        @JvmStatic
        fun sub(left: Any?, right: Any?): Any? {
            // Same fast path as add, applied to the difference; mixed or null operands go to
            // SubDragonCalcHandler.
            if (left is BigDecimal && right is BigDecimal) {
                val result = left - right
                if (isInScope(result)) {
                    return result
                }
                throw ExecuteException.returnDataOutScope(Res.commonFunctionException_3, "$left - $right")
            }
            return SubDragonCalcHandler.operate(left, right)
        }

        @JvmStatic
        fun mul(left: Any?, right: Any?): Any? {
            // Unlike add and sub, there is no BigDecimal fast path or range check here, so all
            // type handling is left to the handler.
            return MulDragonCalcHandler.operate(left, right)
        }

        @JvmStatic
        fun div(left: Any?, right: Any?): Any? {
            return DivDragonCalcHandler.operate(left, right)
        }

        @JvmStatic
        fun plus(value: Any?): Any? {
            return OperateUtils.plus(value)
        }

        @JvmStatic
        fun isDefaultValue(value: Any?): Boolean {
            return OperateUtils.isDefaultValue(value)
        }

        @JvmStatic
        fun negate(value: Any?): Any? {
            return OperateUtils.negate(value)
        }

        @JvmStatic
        fun valueEquals(a: Any?, b: Any?): Boolean {
            return OperateUtils.valueEquals(a, b)

        }

        /**
         * Used by add and sub to reject results outside the range IntCompactUtil allows.
         */
        @JvmStatic
        fun isInScope(value: BigDecimal): Boolean =
            IntCompactUtil.isInScope(value)

        @JvmStatic
        fun BigDecimal.tryInScale(): BigDecimal? {
            return IntCompactUtil.tryInScale(this)
        }

        @JvmStatic
        val BigInteger.isInScope: Boolean
            get() = IntCompactUtil.isInScope(this)

        @JvmStatic
        fun toDecimal(value: Any): BigDecimal {
            // Float and Double go through their string form, so 0.1 becomes exactly 0.1 rather
            // than its binary expansion. BigInteger is matched before the general Number branch,
            // and Int or BigDecimal values are rebuilt from toString.
            return when (value) {
                is Long -> BigDecimal.valueOf(value)
                is Float -> BigDecimal("$value")
                is Double -> BigDecimal("$value")
                is Short -> BigDecimal.valueOf(value.toLong())
                is BigInteger -> BigDecimal(value)
                is Number -> BigDecimal(value.toString())
                else -> {
                    // Any non-numeric value ends up here, and its runtime class is named in the
                    // error text.
                    throw ExecuteException.dataTypeError(Res.commonFunctionException_2, "${value.javaClass} convertTo BigDecimal")
                }
            }
        }

        fun getDragonEngineExceptionMsg(e: AbstractDragonException): String {
            // The bundle lookup runs for every exception kind, even when an ExecuteException's own
            // message is used instead.
            val retMsg = Res.currentBundle.getString("DragonEngineException_" + e.type)

            return when (e) {
                is ExecuteException -> {
                    e.message ?: retMsg
                }
                is ParserException -> {
                    // When keyText is set it fills the template's format placeholder; otherwise
                    // the template is returned unformatted.
                    if (e.keyText == null) {
                        retMsg
                    } else {
                        String.format(retMsg, e.keyText)
                    }
                }
                is ScanCharException -> {
                    String.format(retMsg, e.char)
                }
                else -> {
                    retMsg
                }
            }
        }
    }


}
