/*
 * Pins the engine's exact rules: the error type and character index for malformed formulas,
 * operator precedence and associativity, and how arithmetic, comparison and equality treat mixed
 * Int, Long, Decimal6f, BigDecimal, null, String and Boolean operands. Most checks go through the
 * helpers `eval`, `parseError` and `engine` from `JobsTest.kt`, or call the static `DragonEngine`
 * operations directly. The short-circuit test relies on `MapContext` throwing for an unknown key
 * and recording each lookup.
 */
package kd.bos.olapServer.grammar

import java.math.BigDecimal
import java.math.BigInteger
import kd.bos.olapServer.grammar.exception.ExceptionType
import kd.bos.olapServer.grammar.exception.ExecuteException
import org.decimal4j.immutable.Decimal6f
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class RulesTest {

    @Test
    fun `scanner errors carry their type and index`() {
        // An unclosed bracket is reported at the '[' at index 2.
        assertEquals(ExceptionType.UNPAIRED to 2, parseError("1+[a"))
        // In "1<<2" the error points at the second '<', index 2.
        assertEquals(ExceptionType.BAD_SIGN to 2, parseError("1<<2"))
        // A lone '&' at index 2 is reported at the next character, index 3.
        assertEquals(ExceptionType.BAD_SIGN to 3, parseError("a &b"))
        // The Kotlin literal is '\q', so index 2 is the unknown escape letter.
        assertEquals(ExceptionType.BAD_TRANSFERED to 2, parseError("'\\q'"))
        // The second '.' at index 3 makes the number invalid; in the next line it is the second
        // 'e'.
        assertEquals(ExceptionType.BAD_SIGN to 3, parseError("1.2.3"))
        assertEquals(ExceptionType.BAD_SIGN to 3, parseError("1e2e3"))
        assertEquals(ExceptionType.RESERVED to 0, parseError("#"))
    }

    @Test
    fun `parser errors carry their type and index`() {
        assertEquals(ExceptionType.MISS_EXPR to 0, parseError(""))
        assertEquals(ExceptionType.MISS_EXPR to 0, parseError("*1"))
        // A missing right operand is reported at the end of the text, index 2.
        assertEquals(ExceptionType.MISS_EXPR to 2, parseError("1+"))
        assertEquals(ExceptionType.MISS_OP to 2, parseError("1 (2)"))
        assertEquals(ExceptionType.REDUNDANT_RB to 3, parseError("(1))"))
        // The unmatched outer '(' is reported, at index 0.
        assertEquals(ExceptionType.REDUNDANT_LB to 0, parseError("((1)"))
        assertEquals(ExceptionType.BAD_COMMA to 0, parseError(",1"))
        // An empty argument before the comma is reported at the comma, index 4.
        assertEquals(ExceptionType.MISS_EXPR to 4, parseError("max(,1)"))
    }

    @Test
    fun `precedence and left-to-right order`() {
        // Left to right: (1-2)-3 = -4, not 1-(2-3) = 2.
        assertEquals(BigDecimal(-4), eval("1-2-3"))
        // (8/2)/2 = 2; trailing zeros are stripped because division returns a scaled decimal.
        assertEquals(BigDecimal(2), (eval("8/2/2") as BigDecimal).stripTrailingZeros())
        // * and % share a level and run left to right: 6%4 = 2, not 2*(3%4) = 6.
        assertEquals(BigDecimal(2), eval("2*3%4"))
        assertEquals(BigDecimal(-6), eval("-(a+b)*2", "a" to BigDecimal(1), "b" to BigDecimal(2)))
        // ?: binds loosest, so the whole comparison chain is the condition.
        assertEquals(true, eval("1+1 == 2 && 3 > 2 ? 1 < 2 : false"))
        assertEquals("1-(2-3)", engine().parse("1-(2-3)").encode())
    }

    @Test
    fun `arithmetic mixes Int, Long, Decimal6f, BigDecimal, null, String and Boolean`() {
        val d = Decimal6f.valueOf("1.5")
        // +
        assertEquals(3L, DragonEngine.add(1, 2))
        assertEquals(3L, DragonEngine.add(1L, 2))
        assertEquals(Decimal6f.valueOf("2.5"), DragonEngine.add(1, d))
        // Long plus Decimal6f gives a `BigDecimal` with scale 6, while Int plus Decimal6f stays
        // `Decimal6f`.
        assertEquals(BigDecimal("3.500000"), DragonEngine.add(2L, d))
        // For +, a null, String or Boolean operand next to a number yields the number unchanged.
        assertEquals(2, DragonEngine.add(null, 2))
        assertEquals(2, DragonEngine.add("s", 2))
        assertEquals(2, DragonEngine.add(2, true))
        assertEquals("s", DragonEngine.add("s", "S"))
        assertNull(DragonEngine.add("s", "t"))
        assertNull(DragonEngine.add(true, false))
        // -
        assertEquals(-1L, DragonEngine.sub(1, 2))
        assertEquals(-2, DragonEngine.sub(null, 2))
        assertEquals(Decimal6f.valueOf("-0.5"), DragonEngine.sub(1, d))
        assertEquals(BigDecimal("0.500000"), DragonEngine.sub(2L, d))
        // *
        assertEquals(BigDecimal("3.000000000000"), DragonEngine.mul(2, d))
        // 0.0001234567890123 is cut to 15 places: 0.000123456789012.
        assertEquals(BigDecimal("0.000123456789012"), DragonEngine.mul(BigDecimal("0.1234567890123"), BigDecimal("0.001")))
        // Unlike +, * returns null for a string or null operand.
        assertNull(DragonEngine.mul("s", 2))
        assertNull(DragonEngine.mul(2, null))
        // /
        assertEquals(BigDecimal("0.750000000000000"), DragonEngine.div(d, 2))
        assertNull(DragonEngine.div(2, "s"))
        // %
        assertEquals(1L, eval("a % b", "a" to 7L, "b" to 3))
        // The remainder keeps the `BigDecimal` operand's scale of 1.
        assertEquals(BigDecimal("1.0"), eval("a % b", "a" to BigDecimal("7.0"), "b" to 3L))
        assertEquals(BigDecimal("1.000000"), eval("a % b", "a" to 7, "b" to Decimal6f.valueOf(2)))
        assertNull(eval("a % b", "a" to null, "b" to 3))
    }

    @Test
    fun `comparisons mix number types and refuse a string against a number`() {
        assertEquals(true, eval("a < b", "a" to 1, "b" to BigDecimal("1.5")))
        assertEquals(true, eval("a >= b", "a" to 2L, "b" to Decimal6f.valueOf(2)))
        // null is expected to compare below 0.1 and to be at most 0.
        assertEquals(true, eval("a > b", "a" to Decimal6f.valueOf("0.1"), "b" to null))
        assertEquals(true, eval("a <= b", "a" to null, "b" to 0L))
        assertEquals(true, eval("'ab' < 'b'"))
        // Ordered comparison of a string with a number throws at execute time rather than
        // returning false.
        val e = assertThrows<ExecuteException> { eval("a < 'x'", "a" to 1) }
        assertEquals(ExceptionType.INCONSISTENT_DATA_TYPE, e.type)
        assertThrows<ExecuteException> { eval("'x' > 1") }
        assertThrows<ExecuteException> { eval("true > 1") }
    }

    @Test
    fun `equality between null and a default value, and across types`() {
        assertEquals(true, eval("a == null", "a" to ""))
        assertEquals(true, eval("null == a", "a" to false))
        assertEquals(false, eval("a == null", "a" to "x"))
        assertEquals(true, eval("null == null"))
        assertEquals(true, eval("a == b", "a" to 1, "b" to 1L))
        assertEquals(true, eval("a == 1.50", "a" to Decimal6f.valueOf("1.5")))
        // Equality across string and number returns false instead of throwing.
        assertEquals(false, eval("1 == '1'"))
        assertEquals(true, eval("1 != '1'"))
    }

    @Test
    fun `and and or stop at the first deciding operand`() {
        val ctx = MapContext("[no]" to false, "[yes]" to BigDecimal.ONE)
        // [boom] is not in the context, so asking for it would throw; the recorded lookups show it
        // never was.
        assertEquals(false, engine().parse("[no] && [boom]").execute(ctx))
        assertEquals(true, engine().parse("[yes] || [boom]").execute(ctx))
        assertEquals(listOf("[no]", "[yes]"), ctx.asked)
        // Non-boolean operands are accepted: 0 || 'x' is true and "y" && '' is false.
        assertEquals(true, eval("[no] || 'x'", "[no]" to 0))
        assertEquals(false, eval("[yes] && ''", "[yes]" to "y"))
    }

    @Test
    fun `add, sub and mul past the int64 scope are type 20`() {
        for (op in listOf<() -> Any?>(
            { DragonEngine.add(Long.MAX_VALUE, 1) },
            { DragonEngine.sub(Long.MIN_VALUE, 1L) },
            { DragonEngine.mul(Long.MAX_VALUE, 2L) },
            { DragonEngine.mul(BigDecimal(Long.MAX_VALUE), 2) },
            { DragonEngine.sub(Decimal6f.MIN_VALUE, BigDecimal(Long.MAX_VALUE)) },
        )) {
            assertEquals(ExceptionType.RETURN_DATA_OUT_SCOPE, assertThrows<ExecuteException> { op() }.type)
        }
        // The sum exceeds Decimal6f's range but stays far below Long.MAX_VALUE, so it comes back
        // widened to `BigDecimal` instead of throwing.
        assertEquals(BigDecimal("18446744073709.551614"), DragonEngine.add(Decimal6f.MAX_VALUE, Decimal6f.MAX_VALUE))
    }

    @Test
    fun `valueEquals across number types`() {
        assertTrue(DragonEngine.valueEquals(1, 1L))
        assertTrue(DragonEngine.valueEquals(1L, Decimal6f.ONE))
        assertTrue(DragonEngine.valueEquals(Decimal6f.valueOf("1.5"), BigDecimal("1.50")))
        assertTrue(DragonEngine.valueEquals(BigInteger.TEN, 10))
        // Exponent notation is compared by value, so 1E+1 equals 10.
        assertTrue(DragonEngine.valueEquals(BigDecimal("1E+1"), 10L))
        assertTrue(DragonEngine.valueEquals(null, null))
        // `valueEquals` keeps null apart from 0, while the == operator in `JobsTest.kt` treats
        // null==0 as true.
        assertFalse(DragonEngine.valueEquals(null, 0))
        assertFalse(DragonEngine.valueEquals(1, "1"))
        // A difference in the ninth decimal place still counts as unequal.
        assertFalse(DragonEngine.valueEquals(2, BigDecimal("2.000000001")))
    }
}
