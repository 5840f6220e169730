/*
 * Splits a formula string into tokens by feeding each character to an ordered set of searchers,
 * one of which owns the token being built at any time. With no active searcher, the first searcher
 * in list order that does not answer UNKNOWN takes the character, and an END answer emits the
 * token at once. When the active searcher answers YIELD, the other searchers are tried on that
 * same character: if one accepts, the old token is emitted ending at the previous index, otherwise
 * the old searcher keeps the character. After the last character, an EOT sentinel lets an open
 * token finish or fail, and any ScanCharException is given the formula index of the failure.
 * Searchers keep state between calls, so one instance must scan one formula at a time.
 */
package kd.bos.olapServer.grammar

import kd.bos.olapServer.grammar.Scanner.AbstractSearcher.CheckResult
import kd.bos.olapServer.grammar.Token.TokenType
import kd.bos.olapServer.grammar.exception.ExceptionType
import kd.bos.olapServer.grammar.exception.ScanCharException

class Scanner {
    private val _searchers: List<AbstractSearcher>
    /**
     * The searcher building the current token, or null between tokens. The two lookup methods set
     * it, and scanOneChar clears it after an END.
     */
    private var _currentSearcher: AbstractSearcher? = null

    init {
        val searchers = arrayListOf<AbstractSearcher>()
        searchers.add(BlankSearcher())
        searchers.add(SingleSignSearcher('+', TokenType.PLUS))
        searchers.add(SingleSignSearcher('-', TokenType.MINUS))
        searchers.add(SingleSignSearcher('*', TokenType.MULTIPLY))
        searchers.add(SingleSignSearcher('/', TokenType.DIVIDE))
        searchers.add(SingleSignSearcher('%', TokenType.MOD))
        searchers.add(SingleSignSearcher('(', TokenType.LBRACKET))
        searchers.add(SingleSignSearcher(')', TokenType.RBRACKET))
        searchers.add(SingleSignSearcher(',', TokenType.COMMA))
        searchers.add(SingleSignSearcher('?', TokenType.IIF))
        searchers.add(SingleSignSearcher(':', TokenType.IIF2))
        searchers.add(RelationOperatorsSearcher())
        searchers.add(LogicOperatorsSearcher())
        searchers.add(NumberSearcher())
        searchers.add(StringSearcher('\"'))
        searchers.add(StringSearcher('\''))
        searchers.add(ReferenceSearcher('[', ']'))
        // Last in the list, this takes any start character that no earlier searcher claims, such
        // as a letter, '_', a non-ASCII character or a stray ']'. It throws for a reserved one.
        // Because NumberSearcher comes earlier, a leading digit starts a NUMBER, not a WORD.
        searchers.add(WordSearcher())
        _searchers = searchers
    }

    fun scan(formula: String): List<Token> {
        val tokens = mutableListOf<Token>()
        // After a successful scan the last searcher is still set at this point, although
        // createTokenAndReset has already cleared its buffer.
        _currentSearcher = null

        var i = 0
        val c = formula.length
        while (i < c) {
            val chr = formula[i]
            try {
                scanOneChar(tokens, chr, i)
            } catch (ex: ScanCharException) {
                // Clearing the owner's buffer keeps a half-built token out of the next scan on
                // this instance. The exception's index is set to the offending character.
                _currentSearcher?.also { it.reset() }
                ex.idx = i
                throw ex
            }

            i++
        }

        _currentSearcher?.also { curr ->
            try {
                // EOT lets an open token decide. NUMBER, WORD, BLANK and RELOP answer YIELD, which
                // is ignored here, while an unclosed string or reference, or a lone '&' or '|',
                // throws.
                curr.check(EOT)
            } catch (ex: ScanCharException) {
                // The error points at where the unfinished token began. For example, in x 'abc the
                // text 'abc has 4 characters and the end index is 5, so 5-4-0+1 = 2, the opening
                // quote.
                val afterStartMark = curr.getStartCharIdx(formula.length - 1)
                ex.idx = afterStartMark
                curr.reset()
                throw ex
            }

            tokens.add(curr.createTokenAndReset(formula.length - 1))
        }

        return tokens
    }

    /**
     * Advances the searcher state machine by one character at index idx and appends any finished
     * token to tokens.
     */
    private fun scanOneChar(tokens: MutableList<Token>, chr: Char, idx: Int) {
        val currentSearcher = _currentSearcher
        if (currentSearcher == null) {
            val result = lookupSearcher(chr)
            // SINGLE carries the End bit, so one-character signs such as '+' are emitted here
            // without waiting for the next character.
            if (result.isEnd()) {
                tokens.add(_currentSearcher!!.createTokenAndReset(idx))
                _currentSearcher = null
            }
        } else {
            val result = currentSearcher.check(chr)
            if (result.isYield()) {
                val oldSearcher = currentSearcher
                // Excludes the current owner; on success, the accepting searcher becomes
                // _currentSearcher, which is why the following lines use it for the new token.
                val anotherResult = lookupAnotherSearcher(chr)
                if (anotherResult == null) {
                    // No other searcher wants the character, so the old one keeps it. WordSearcher
                    // is the only override of lookBack that accepts this, e.g. a_b stays one WORD
                    // because nothing else claims '_'.
                    oldSearcher.lookBack(true)
                } else {
                    oldSearcher.lookBack(false)
                    // The old token ends just before the yielded character. In ab+ the '+' at
                    // index 2 closes the word at index 1, giving a start of 1-2-0+1 = 0.
                    tokens.add(oldSearcher.createTokenAndReset(idx - 1))

                    if (anotherResult.isEnd()) {
                        tokens.add(_currentSearcher!!.createTokenAndReset(idx))
                        _currentSearcher = null
                    }
                }
            } else if (result.isEnd()) {
                tokens.add(_currentSearcher!!.createTokenAndReset(idx))
                _currentSearcher = null
            }
        }
    }

    /**
     * Hands ownership to the first searcher in list order that does not return UNKNOWN. A reserved
     * character ends the search through WordSearcher's ScanCharException.
     */
    private fun lookupSearcher(chr: Char): CheckResult {
        for (searcher in _searchers) {
            val result = searcher.check(chr)
            if (result != CheckResult.UNKNOWN) {
                _currentSearcher = searcher
                return result
            }
        }

        // 不可能的流程
        throw RuntimeException("Sth. must be wrong.")
    }

    /**
     * Like lookupSearcher, but it skips the current owner and returns null instead of throwing.
     * Null can come back only when the owner is WordSearcher, since otherwise WordSearcher is
     * asked and either accepts or throws.
     */
    private fun lookupAnotherSearcher(chr: Char): CheckResult? {
        for (searcher in _searchers) {
            if (searcher === _currentSearcher)
                continue

            val result = searcher.check(chr)
            if (result != CheckResult.UNKNOWN) {
                _currentSearcher = searcher
                return result
            }
        }

        return null
    }

    /**
     * Base for the token recognisers. It holds the token text, validates the status transitions
     * each subclass returns from checkImpl, and derives a token's start index from its end index.
     */
    abstract class AbstractSearcher {
        /**
         * Each result is a bit set over the Status_ flags. SINGLE is Accept|End (0x06), so isEnd
         * is true for both END and SINGLE.
         */
        enum class CheckResult constructor(private val _status: Int) {
            /// 无法处理
            UNKNOWN(Status_Unknown),

            /// 开始处理，以后的无论什么字符都将继续由本查找器处理
            START(Status_Accept),

            /// 本查找器的特定字符范围内，除了结束以外，都是INSIDE
            INSIDE(Status_Accept),

            /// 本次查找结束以获取新的TOKEN
            END(Status_End),

            /// 单字符的TOKEN，START和END同时返回
            SINGLE(Status_Accept or Status_End),

            /// 让其它查找器工作
            YIELD(Status_Yield);

            fun isEnd(): Boolean {
                return isStatus(Status_End)
            }

            fun isYield(): Boolean {
                return isStatus(Status_Yield)
            }

            /**
             * True only when every bit of status is set. For example, SINGLE (0x06) matches
             * Status_End (0x04), while UNKNOWN (0x01) matches only itself.
             */
            fun isStatus(status: Int): Boolean {
                return (_status and status) == status
            }
        }

        companion object {
            /// 尚未处理
            const val Status_Unknown = 0x01

            /// 正在接受，对后续字符有继续处理的权利
            const val Status_Accept = 0x02

            /// 结束接收，不再接受任何字符，因此也不会对其他状态有任何的跳转
            const val Status_End = 0x04

            /// 让其它查找器工作
            const val Status_Yield = 0x08
        }

        /**
         * Characters kept so far, including quotes or brackets. When it is empty, the searcher
         * counts as not yet started.
         */
        private val _text = StringBuilder()

        /**
         * Last non-UNKNOWN result since reset. Null tells check that this is the searcher's first
         * character.
         */
        private var _lastCheckResult: CheckResult? = null

        /// 已读入但未写入text的字符数(如转义符\)
        protected var skippedCount = 0

        /**
         * Clears only the shared text, skip count and last result. Subclass fields are left as
         * they are.
         */
        fun reset() {
            _text.clear()
            skippedCount = 0
            _lastCheckResult = null
        }

        /// 是否处于开始之前，尚未写入任何值
        protected val isBeforeStart: Boolean
            get() = _text.isEmpty()

        /// 添加字符
        protected fun append(chr: Char) {
            _text.append(chr)
        }

        /// 移除最后一个字符
        protected fun removeLast() {
            if (!isBeforeStart)
                _text.deleteCharAt(_text.length - 1)
        }

        /// 创建TOKEN，并清空内容
        ///
        ///@param endCharIdx 当前所查找的字符内的下标
        fun createTokenAndReset(endCharIdx: Int): Token {
            val startCharIdx = getStartCharIdx(endCharIdx)
            val token = Token(_text.toString(), getTokenType(), startCharIdx)
            reset()
            return token
        }

        /// TOKEN在公式内的起始下标
        ///
        ///@param endCharIdx 当前所查找的字符内的下标
        fun getStartCharIdx(endCharIdx: Int): Int {
            // Counts back over the kept characters and the skipped escape backslashes. For the
            // five-character formula "a\n" (quote, a, backslash, n, quote) ending at index 4, 4
            // characters are kept and 1 is skipped, so 4-4-1+1 = 0.
            return endCharIdx - _text.count() - skippedCount + 1
        }

        protected abstract fun getTokenType(): TokenType

        /// 输入新的字符，进行检查
        ///
        /// 如果是本查找器可以处理的，应该进行处理，否则应该返回UNKNOW，不允许有不做任何处理且不返回UNKOW的情况
        ///
        /// 对于状态应该进行验证，任何状态的调整都需要在外部调用 LookBack() 进行解决
        fun check(chr: Char): CheckResult {
            // A null result, a YIELD as the first answer, any call after END, or a return to
            // UNKNOWN after starting raises RuntimeException. Unlike ScanCharException, scan does
            // not catch these.
            val result = checkImpl(chr) ?: throw RuntimeException("必须返回一个状态")

            if (_lastCheckResult == null) {
                if (result.isStatus(Status_Yield))
                    throw RuntimeException("不能一上来就Yield")
            } else {
                if (_lastCheckResult!!.isStatus(Status_End))
                    throw RuntimeException("End后不能跳转到其它状态")
                else if (result.isStatus(Status_Unknown))
                    throw RuntimeException("不能从其它状态跳转到Unknown")
            }

            // UNKNOWN is not recorded, so a searcher that merely declined a character stays
            // unstarted for the next lookup.
            if (!result.isStatus(Status_Unknown))
                _lastCheckResult = result

            return result
        }

        protected abstract fun checkImpl(chr: Char): CheckResult?

        /// 在Check返回YIELD之后调用
        ///
        ///@param isContinueOtherwiseEnd 为True时没有其它查找器接收该字符，由本查找器继续处理；否则本查找器结束
        open fun lookBack(isContinueOtherwiseEnd: Boolean) {
            // A base searcher must never keep a yielded character; WordSearcher is the only
            // override.
            if (isContinueOtherwiseEnd)
                throw RuntimeException("必须有受让者接收")
        }
    }

    /**
     * Builds words from any non-reserved first character followed by ASCII letters and digits.
     * Other characters are yielded and are kept only when no other searcher claims them.
     */
    private open class WordSearcher : AbstractSearcher() {
        private var _tempChar: Char = 0.toChar()

        override fun getTokenType(): TokenType {
            return TokenType.WORD
        }

        override fun checkImpl(chr: Char): CheckResult? {
            // 保留字符不能出现在单词中
            if (chr.code < 128 && RESERVED[chr.code])
                throw ScanCharException(chr, ExceptionType.RESERVED)


            if (isBeforeStart) {
                append(chr)
                return CheckResult.START
            } else {
                if ((chr in 'A'..'Z') || (chr in 'a'..'z') || (chr in '0'..'9')) {
                    append(chr)
                    return CheckResult.INSIDE
                } else {
                    // Remembered so that lookBack(true) can append the yielded character to the
                    // word.
                    _tempChar = chr
                    return CheckResult.YIELD
                }
            }
        }

        override fun lookBack(isContinueOtherwiseEnd: Boolean) {
            if (isContinueOtherwiseEnd)
                append(_tempChar)

            _tempChar = 0.toChar()
        }
    }

    /**
     * Reads a digit run with at most one '.', one 'e' or 'E', and a sign right after the exponent
     * mark. A second '.' or 'e' throws BAD_SIGN, and any other character ends the number by YIELD.
     */
    private class NumberSearcher : AbstractSearcher() {
        private var _isDotAppeared: Boolean = false
        private var _isEAppeared: Boolean = false
        private var isAddOrSubAppeared: Boolean = false
        /**
         * The previous character seen, used to tell an exponent sign from an operator.
         */
        private var beforChr: Char? = null

        override fun getTokenType(): TokenType {
            return TokenType.NUMBER
        }

        override fun checkImpl(chr: Char): CheckResult {
            val isNum = (chr >= '0' && chr <= '9')
            var result: CheckResult
            if (isBeforeStart) {
                if (isNum) {
                    _isDotAppeared = false
                    _isEAppeared = false
                    isAddOrSubAppeared = false
                    append(chr)
                    result = CheckResult.START
                } else
                    result = CheckResult.UNKNOWN
            } else {
                if (isNum) {
                    append(chr)
                    result = CheckResult.INSIDE
                } else if (chr == '.') {
                    if (_isDotAppeared)
                        throw ScanCharException(chr, ExceptionType.BAD_SIGN)

                    _isDotAppeared = true
                    append(chr)
                    result = CheckResult.INSIDE
                } else if (chr == 'e' || chr == 'E') {
                    if (_isEAppeared)
                        throw ScanCharException(chr, ExceptionType.BAD_SIGN)

                    _isEAppeared = true
                    // A dot directly before the exponent mark is dropped from the text, so 1.e5 is
                    // stored as 1e5.
                    if (beforChr != null && beforChr!! == '.')
                        removeLast()
                    append(chr)
                    result = CheckResult.INSIDE
                } else if (chr == '+' || chr == '-') {
                    // A sign that does not follow e or E ends the number. In 1+2 the '+' yields,
                    // emitting NUMBER 1 and then PLUS, while in 1e+2 the '+' stays inside the
                    // number.
                    if (beforChr == null || (beforChr!! != 'e' && beforChr!! != 'E')) {
                        beforChr = chr
                        return CheckResult.YIELD
                    }

                    if (isAddOrSubAppeared) {
                        throw ScanCharException(chr, ExceptionType.BAD_SIGN)
                    }
                    isAddOrSubAppeared = true
                    append(chr)
                    result = CheckResult.INSIDE
                } else
                    result = CheckResult.YIELD
            }
            beforChr = chr
            return result
        }
    }

    /**
     * Reads a literal from _mark to the next unescaped _mark and keeps both marks in the text.
     * Escapes are decoded, and each backslash is counted in skippedCount instead of being stored.
     */
    private class StringSearcher constructor(private val _mark: Char) : AbstractSearcher() {
        private var _isTransfered : Boolean = false

        override fun getTokenType(): TokenType {
            return TokenType.STRING
        }

        override fun checkImpl(chr: Char): CheckResult {
            val isMark = chr == _mark
            var result: CheckResult
            if (isBeforeStart) {
                if (isMark) {
                    _isTransfered = false
                    append(chr)
                    result = CheckResult.START
                } else
                    result = CheckResult.UNKNOWN
            } else {
                if (_isTransfered) {
                    // Allowed escapes are backslash, double quote, single quote, r, n and t,
                    // whichever quote encloses the string; any other escape throws BAD_TRANSFERED.
                    when (chr) {
                        '\\', '\"', '\'' -> append(chr)
                        'r' -> append('\r')
                        'n' -> append('\n')
                        't' -> append('\t')
                        else -> throw ScanCharException("\\" + chr, ExceptionType.BAD_TRANSFERED)
                    }

                    _isTransfered = false
                    result = CheckResult.INSIDE
                } else if (chr == '\\') {
                    _isTransfered = true
                    skippedCount++
                    result = CheckResult.INSIDE
                } else if (isMark) {
                    append(chr)
                    result = CheckResult.END
                } else if (chr == EOT) {
                    // At the end-of-text check, an unclosed string fails with UNPAIRED.
                    throw ScanCharException(_mark, ExceptionType.UNPAIRED)
                } else {
                    append(chr)
                    result = CheckResult.INSIDE
                }
            }

            return result
        }
    }

    /**
     * Matches exactly one character and returns SINGLE, so each of its tokens is emitted as soon
     * as it is seen.
     */
    private class SingleSignSearcher constructor(private val _sign: Char, private val _tokenType: TokenType) : AbstractSearcher() {
        override fun getTokenType(): TokenType {
            return _tokenType
        }

        override fun checkImpl(chr: Char): CheckResult {
            if (chr == _sign) {
                append(chr)
                return CheckResult.SINGLE
            }

            return CheckResult.UNKNOWN
        }
    }

    /**
     * Accepts only && and ||. After a first '&' or '|', any other character, EOT included, throws
     * BAD_SIGN with both characters.
     */
    private class LogicOperatorsSearcher : AbstractSearcher() {
        private var _first: Char = 0.toChar()

        override fun getTokenType(): TokenType {
            return TokenType.LOGIC
        }

        override fun checkImpl(chr: Char): CheckResult {
            if (isBeforeStart) {
                if (chr == '&' || chr == '|') {
                    _first = chr
                    append(chr)
                    return CheckResult.START
                }

                return CheckResult.UNKNOWN
            } else {
                if (_first == '&' && chr == '&') {
                    append(chr)
                    return CheckResult.END
                } else if (_first == '|' && chr == '|') {
                    append(chr)
                    return CheckResult.END
                } else
                    throw ScanCharException("" + _first + chr, ExceptionType.BAD_SIGN)
            }
        }
    }

    /**
     * Reads <, >, = or ! with an optional second character: <>, <=, >=, == and != end the token,
     * while <<, >> and >< throw BAD_SIGN. Any other follower yields, so a=1 gives WORD a, RELOP =
     * and NUMBER 1.
     */
    private class RelationOperatorsSearcher : AbstractSearcher() {
        private var _first: Char = 0.toChar()

        override fun getTokenType(): TokenType {
            return TokenType.RELOP
        }

        override fun checkImpl(chr: Char): CheckResult {
            var result: CheckResult

            if (isBeforeStart) {
                if (chr == '<' || chr == '>' || chr == '=' || chr == '!') {
                    _first = chr
                    append(chr)
                    result = CheckResult.START
                } else
                    result = CheckResult.UNKNOWN
            } else {
                if (_first == '<') {
                    if (chr == '>' || chr == '=') {
                        append(chr)
                        return CheckResult.END
                    } else if (chr == '<') {
                        throw ScanCharException(charArrayOf(_first, chr), ExceptionType.BAD_SIGN)
                    }
                } else if (_first == '>') {
                    if (chr == '=') {
                        append(chr)
                        return CheckResult.END
                    } else if (chr == '>' || chr == '<') {
                        throw ScanCharException(charArrayOf(_first, chr), ExceptionType.BAD_SIGN)
                    }
                } else if (_first == '=') {
                    if (chr == '=') {
                        append(chr)
                        return CheckResult.END
                    }
                } else if (_first == '!') {
                    if (chr == '=') {
                        append(chr)
                        return CheckResult.END
                    }
                }

                result = CheckResult.YIELD
            }

            return result
        }
    }

    /**
     * Groups a run of spaces and control characters, with codes up to ' ', into one BLANK token.
     * EOT is excluded once the run has started, so the end-of-text check yields instead of
     * extending it.
     */
    private class BlankSearcher : AbstractSearcher() {
        override fun getTokenType(): TokenType {
            return TokenType.BLANK
        }

        override fun checkImpl(chr: Char): CheckResult {
            var result: CheckResult
            if (isBeforeStart) {
                if (chr <= ' ') {
                    append(chr)
                    result = CheckResult.START
                } else
                    result = CheckResult.UNKNOWN
            } else {
                if (chr <= ' ' && chr != EOT) {
                    append(chr)
                    result = CheckResult.INSIDE
                } else
                    result = CheckResult.YIELD
            }

            return result
        }
    }

    /**
     * Reads from _startMark to the first _endMark, with no escapes or nesting, so [a[b] is one
     * token. An open reference at EOT throws UNPAIRED.
     */
    private class ReferenceSearcher constructor(private val _startMark: Char, private val _endMark: Char) : AbstractSearcher() {
        override fun getTokenType(): TokenType {
            return TokenType.REFERENCE
        }

        override fun checkImpl(chr: Char): CheckResult {
            val isStartMark = chr == _startMark
            val isEndMark = chr == _endMark
            var result: CheckResult

            if (isBeforeStart) {
                if (isStartMark) {
                    append(chr)
                    result = CheckResult.START
                } else
                    result = CheckResult.UNKNOWN
            } else {
                if (isEndMark) {
                    append(chr)
                    result = CheckResult.END
                } else if (chr == EOT) {
                    throw ScanCharException('[', ExceptionType.UNPAIRED)
                } else {
                    append(chr)
                    result = CheckResult.INSIDE
                }
            }

            return result
        }
    }

    companion object {
        /**
         * Sentinel passed to the active searcher once the formula's characters run out, so it can
         * close or reject its token.
         */
        const val EOT: Char = '\u0004'

        /**
         * Flags the ASCII characters that may not appear in a WORD; codes of 128 and above are
         * never looked up.
         */
        private val RESERVED = kotlin.BooleanArray(128)

        init {
            var i = 0
            while (true) {
                RESERVED[i++] = false
                if (i > RESERVED.count() - 1)
                    break
            }

            RESERVED['#'.code] = true
            RESERVED['$'.code] = true
            RESERVED['.'.code] = true
            RESERVED[';'.code] = true
            RESERVED['@'.code] = true
            RESERVED['\\'.code] = true
            RESERVED['^'.code] = true
            RESERVED['`'.code] = true
            RESERVED['{'.code] = true
            RESERVED['}'.code] = true
            RESERVED['~'.code] = true
        }
    }
}
