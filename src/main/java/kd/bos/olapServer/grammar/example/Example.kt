/*
 * Command-line demo that parses the first argument as a formula and prints its re-encoded form and
 * its value. References in the formula are answered from the remaining name=value arguments. A
 * custom max function is registered before parsing. Parser and execution errors are printed with
 * their type rather than thrown.
 */
package kd.bos.olapServer.grammar.example

import java.math.BigDecimal
import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer.grammar.DragonFunction
import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.exception.AbstractDragonException
import kd.bos.olapServer.grammar.exception.ExceptionType
import kd.bos.olapServer.grammar.exception.ParserException
import kd.bos.olapServer.grammar.expr.DATA_TYPE_NUMBER
import kd.bos.olapServer.grammar.expr.IExpr

/**
 * Example caller: args are a formula, then name=value pairs that answer `a`, `[a]` or `c[x]`.
 * mvn -q compile exec:java -Dexec.args="'max([a], b, 3)' a=2 b=5"
 */
fun main(args: Array<String>) {
    // Each value becomes a BigDecimal if it is numeric, else a Boolean for exactly true or false,
    // else the raw text. So a=2 gives BigDecimal 2 and b=yes gives the string yes. A pair without
    // '=' uses the whole text as both name and value.
    val values = args.drop(1).associate { pair ->
        val name = pair.substringBefore('=')
        val text = pair.substringAfter('=')
        name to (text.toBigDecimalOrNull() ?: text.toBooleanStrictOrNull() ?: text)
    }
    val ctx = object : IExecuteContext {
        // The encoded form is tried first, then the same text with outer brackets trimmed. So [a]
        // is found under the key a. c[x] trims only its trailing bracket, to c[x, so it is
        // normally found under its full key.
        override fun getValue(expr: IExpr?): Any? = values[expr!!.encode()] ?: values[expr.encode().trim('[', ']')]
    }

    val engine = DragonEngine()
    engine.register(object : DragonFunction("max") {
        override val returnDataType = DATA_TYPE_NUMBER

        override fun checkSubExprsDataType(subExprs: Array<IExpr>) {
            if (subExprs.isEmpty()) throw ParserException(ExceptionType.UNMATCHED_PARAM_COUNT, 0)
        }

        // An argument that evaluates to null counts as zero, so max(b) with b unset yields 0.
        override fun execute(ctx: IExecuteContext, subExprs: Array<IExpr>): Any? =
            subExprs.maxOf { DragonEngine.toDecimal(it.execute(ctx) ?: BigDecimal.ZERO) }
    })

    try {
        val expr = engine.parse(args[0])
        println(expr.encode())
        println(expr.execute(ctx))
    } catch (e: AbstractDragonException) {
        // Only ParserException exposes a character index, so the position is appended for that
        // type alone.
        val at = if (e is ParserException) " at index ${e.characterIndex}" else ""
        println("${e.javaClass.simpleName} type ${e.type}$at: ${DragonEngine.getDragonEngineExceptionMsg(e)}")
    }
}
