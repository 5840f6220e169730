/*
 * Checks the formula engine end to end: formulas are parsed by a fresh `DragonEngine` with the
 * test's `max` function registered, then run against a `MapContext` that answers each variable or
 * reference by its encoded text and records the order of lookups. `parseError` turns a parse
 * failure into its type and character index, so tests can pin both where an error is reported and
 * what kind it is. Tests that change the global `DragonEngine.currentLocale` or
 * `DragonEngine.DEBUG` save the old value first and restore it in `finally`.
 */
package kd.bos.olapServer.grammar

import java.math.BigDecimal
import java.util.Locale
import kd.bos.olapServer.grammar.exception.ExceptionType
import kd.bos.olapServer.grammar.exception.ExecuteException
import kd.bos.olapServer.grammar.exception.ParserException
import kd.bos.olapServer.grammar.expr.DATA_TYPE_NUMBER
import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer.grammar.expr.RefExpr
import kd.bos.olapServer.grammar.expr.RefOtherExpr
import kd.bos.olapServer.grammar.expr.VariantExpr
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The caller's context: answers an expression by its encode() text, and notes what was asked. */
class MapContext(vararg pairs: Pair<String, Any?>) : IExecuteContext {
    /**
     * Built with `mapOf`, so if a key is given twice the last pair wins. A key mapped to null
     * counts as present and yields null rather than an error.
     */
    private val values = mapOf(*pairs)
    /**
     * Every lookup is recorded, including a failed one, because the key is added before the
     * presence check. Tests compare this list to prove evaluation order and that short-circuited
     * operands were never asked for.
     */
    val asked = ArrayList<String>()

    override fun getValue(expr: IExpr?): Any? {
        val key = expr!!.encode()
        asked.add(key)
        if (key !in values) throw ExecuteException(ExceptionType.NOT_FOUND_VAR, key)
        return values[key]
    }
}

/** The test's own function: the greatest of its arguments, at least one. */
object MaxFunction : DragonFunction("max") {
    override val returnDataType = DATA_TYPE_NUMBER

    /**
     * Only an empty argument list is rejected here, at parse time. This guarantees `maxOf` in
     * `execute` never runs on an empty array.
     */
    override fun checkSubExprsDataType(subExprs: Array<IExpr>) {
        if (subExprs.isEmpty()) throw ParserException(ExceptionType.UNMATCHED_PARAM_COUNT, 0)
    }

    /**
     * Each argument is executed and converted with `toDecimal`; an argument that evaluates to null
     * fails on `!!`. For max(2, 5, 3) the result is 5.
     */
    override fun execute(ctx: IExecuteContext, subExprs: Array<IExpr>): Any? =
        subExprs.maxOf { DragonEngine.toDecimal(it.execute(ctx)!!) }
}

/**
 * Builds a new engine on every call, so no registration or parse state is shared between
 * assertions.
 */
fun engine() = DragonEngine().apply { register(MaxFunction) }

fun eval(formula: String, vararg values: Pair<String, Any?>): Any? = engine().parse(formula).execute(MapContext(*values))

fun parseError(formula: String): Pair<Int, Int> =
    assertThrows<ParserException>(formula) { engine().parse(formula) }.let { it.type to it.characterIndex }

class JobsTest {

    @Test
    fun `1 arithmetic`() {
        // (1+2)*3 = 9 and 7%3 = 1, so the result is 9-1 = 8.
        assertEquals(BigDecimal("8"), eval("(1+2)*3-7%3"))
        // Division is expected to return a `BigDecimal` with 15 decimal places.
        assertEquals(BigDecimal("3.500000000000000"), eval("7/2"))
        // -2.5e1 is -25, plus 1 gives -24.
        assertEquals(BigDecimal("-24"), eval("-2.5e1+1"))
        // The raw type number 20 is expected once the sum passes Long.MAX_VALUE.
        assertEquals(20, assertThrows<ExecuteException> { eval("9223372036854775807 + 1") }.type)
    }

    @Test
    fun `2 comparison, logic and the conditional`() {
        // && binds tighter: [a]>=2 is true, b!=5 is false, so the && gives false, and false ||
        // false is false.
        assertEquals(false, eval("[a]>=2 && b!=5 || false", "[a]" to BigDecimal(2), "b" to BigDecimal(5)))
        assertEquals("yes", eval("!([a]<1) ? 'yes' : 'no'", "[a]" to BigDecimal(2)))
        assertEquals("it's \"x\"", eval("""'it\'s "x"'"""))
        assertEquals(true, eval("true || false && false"))
        // null is expected to equal 0.
        assertEquals(true, eval("null==0"))
        assertEquals(true, eval("'x'<'y'"))
        // A numeric condition before ? is rejected at parse time, at index 0.
        assertEquals(ExceptionType.UNMATCHED_DATA_TYPE to 0, parseError("1?2:3"))
    }

    @Test
    fun `3 variables and references`() {
        val ctx = MapContext("[a]" to BigDecimal(2), "b" to BigDecimal(5), "c[x]" to BigDecimal(7))
        // -2*5 + 7 = -3.
        assertEquals(BigDecimal("-3"), engine().parse("-[a]*b + c[x]").execute(ctx))
        // Lookups happen left to right, each keyed by the expression's encoded text.
        assertEquals(listOf("[a]", "b", "c[x]"), ctx.asked)
        assertEquals(true, eval("![flag]", "[flag]" to false))
        assertTrue(engine().parse("[a]") is RefExpr)
        assertTrue(engine().parse("a") is VariantExpr)
        assertTrue(engine().parse("c[x]") is RefOtherExpr)
    }

    @Test
    fun `4 custom functions`() {
        assertEquals(BigDecimal(5), eval("max([a], b, 3)", "[a]" to BigDecimal(2), "b" to BigDecimal(5)))
        assertEquals(ExceptionType.UNMATCHED_PARAM_COUNT to 4, parseError("1 + max()"))
        assertEquals(ExceptionType.NOT_EXIST_FUNC to 0, parseError("min(1)"))
    }

    @Test
    fun `5 writing back`() {
        // Encoding drops the spaces but keeps the parentheses the precedence needs.
        assertEquals("(1+2)*-[a]", engine().parse("( 1 + 2 ) * -[a]").encode())
        assertEquals("(true||false)&&false", engine().parse("(true || false) && false").encode())
        val text = engine().parse("'say \"hi\"\\n\\tto\\\\you' + 1 - (2 - 3)").encode()
        // The single-quoted literal is written back in double quotes, with \", \n, \t and \\
        // escapes.
        assertEquals("\"say \\\"hi\\\"\\n\\tto\\\\you\"+1-(2-3)", text)
        // Taking only the text before '+' re-parses just the string literal, so this checks that
        // the escapes decode back to the original characters.
        assertEquals("say \"hi\"\n\tto\\you", engine().parse(text.substringBefore('+')).execute(MapContext()))
        // Only the string literal differs, yet both formulas must give the same value.
        assertEquals(eval("'x' + 1 - (2 - 3)"), eval(text))
    }

    @Test
    fun `6 errors and their messages`() {
        assertEquals(ExceptionType.MISS_OP to 2, parseError("1 2"))
        assertEquals(ExceptionType.RESERVED to 1, parseError("a.b"))
        assertEquals(ExceptionType.REDUNDANT_LB, parseError("(1").first)
        assertEquals(ExceptionType.REDUNDANT_RB, parseError("1)").first)
        assertEquals(ExceptionType.BAD_COMMA, parseError("1,2").first)
        // An unclosed quote is reported at the opening quote.
        assertEquals(ExceptionType.UNPAIRED to 0, parseError("'abc"))

        val e = assertThrows<ParserException> { engine().parse("a.b") }
        // `currentLocale` is global, so it is saved here and restored in `finally` to keep other
        // tests unaffected.
        val locale = DragonEngine.currentLocale
        try {
            DragonEngine.currentLocale = Locale.ENGLISH
            assertEquals("The reserved character . cannot be used.", DragonEngine.getDragonEngineExceptionMsg(e))
            DragonEngine.currentLocale = Locale.CHINESE
            assertEquals("不能使用保留字符 .", DragonEngine.getDragonEngineExceptionMsg(e))
            // The exception is built from raw numbers rather than from `ExceptionType` constants.
            assertEquals("遗漏操作符", DragonEngine.getDragonEngineExceptionMsg(ParserException(6, 2)))
        } finally {
            DragonEngine.currentLocale = locale
        }
    }

    @Test
    fun `7 confirming references`() {
        val seen = ArrayList<String>()
        // A bare `Parser` is used, so no function is registered for this test.
        val parser = Parser()
        parser.setContextRelativedExprConfirmer(object : IContextRelativedExprConfirmer {
            override fun checkRefExpr(expr: RefExpr?) {
                seen.add(expr!!.encode())
                if (expr.name == "zz") throw ParserException(ExceptionType.NOT_EXIST_REF, expr.charIndexAtFormula)
            }

            override fun checkVariantExpr(expr: VariantExpr?) {
                seen.add(expr!!.name)
            }
        })
        parser.parse("[a] + b * (c - [d])")
        // Compared as a set, so the order of the checks and any repeats don't matter.
        assertEquals(setOf("[a]", "b", "c", "[d]"), seen.toSet())
        val e = assertThrows<ParserException> { parser.parse("1+[zz]") }
        // The confirmer's exception leaves `parse` unchanged, with the index of [zz] in "1+[zz]".
        assertEquals(ExceptionType.NOT_EXIST_REF to 2, e.type to e.characterIndex)
    }

    @Test
    fun `8 value helpers`() {
        assertEquals(BigDecimal(3), DragonEngine.add(BigDecimal(1), BigDecimal(2)))
        val max = BigDecimal(Long.MAX_VALUE)
        assertEquals(20, assertThrows<ExecuteException> { DragonEngine.add(max, BigDecimal.ONE) }.type)
        assertEquals(20, assertThrows<ExecuteException> { DragonEngine.sub(max.negate(), BigDecimal.TEN) }.type)
        assertEquals(BigDecimal("0.333333333333333"), DragonEngine.div(1, 3))
        assertEquals(6L, DragonEngine.mul(2, 3))
        // Negating Long.MIN_VALUE can't fit in a Long, so a `BigDecimal` is expected.
        assertEquals(BigDecimal("9223372036854775808"), DragonEngine.negate(Long.MIN_VALUE))
        assertTrue(DragonEngine.valueEquals(1, BigDecimal("1.0")))
        assertTrue(DragonEngine.isDefaultValue(""))
        assertEquals(BigDecimal(2), DragonEngine.toDecimal(2L))
        assertFalse(DragonEngine.isInScope(max.add(BigDecimal.ONE)))
        // `tryInScale` is called as an extension inside `DragonEngine`'s scope.
        with(DragonEngine) { assertEquals(BigDecimal("0.5"), BigDecimal("0.50000000000000000").tryInScale()) }
        // `DEBUG` is global and changes what `plus` returns, so it is restored in `finally`.
        val debug = DragonEngine.DEBUG
        try {
            DragonEngine.DEBUG = true
            assertNull(DragonEngine.plus("s"))
            DragonEngine.DEBUG = false
            assertEquals("s", DragonEngine.plus("s"))
        } finally {
            DragonEngine.DEBUG = debug
        }
    }

    @Test
    fun `9 telling expressions apart`() {
        val e = engine()
        assertTrue(DragonEngine.isConstant(e.parse("1")))
        assertTrue(DragonEngine.isConstant(e.parse("true")))
        assertFalse(DragonEngine.isConstant(e.parse("[a]")))
        assertTrue(DragonEngine.isNegative(e.parse("-[a]")))
        assertTrue(DragonEngine.isOpPlus(e.parse("1+2")))
        assertTrue(DragonEngine.isOpMinus(e.parse("1-2")))
        // A unary minus on a literal is not a binary minus.
        assertFalse(DragonEngine.isOpMinus(e.parse("-2")))
        assertTrue(DragonEngine.isStringExpr(e.parse("'s'")))
        assertTrue(DragonEngine.isNull(e.parse("null")))
    }
}
