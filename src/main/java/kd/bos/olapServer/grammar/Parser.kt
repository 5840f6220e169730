/*
 * Turns a formula string into an expression tree. The Scanner splits the formula into tokens.
 * syntaxParse then runs an operator-precedence shift-reduce loop over one working stack. Pending
 * operators are reduced whenever an incoming operator, comma, ')' or the final END marker has an
 * equal or lower priority level. Unary minus and not, function heads, joined references and the
 * two-part conditional are told apart by what sits on the stack top when a token arrives. Every
 * error is a ParserException carrying a character index into the formula, and each VariantExpr
 * reachable through operator nodes is finally passed to the optional confirmer.
 */
package kd.bos.olapServer.grammar

import kd.bos.olapServer.grammar.Parser.AbstractWorkingElement.OperatorPosition
import kd.bos.olapServer.grammar.Parser.AbstractWorkingElement.OperatorPriority
import kd.bos.olapServer.grammar.dragonExpr.DragonCondExpr
import kd.bos.olapServer.grammar.dragonExpr.DragonOpDivide
import kd.bos.olapServer.grammar.dragonExpr.DragonOpEqual
import kd.bos.olapServer.grammar.dragonExpr.DragonOpLarger
import kd.bos.olapServer.grammar.dragonExpr.DragonOpLargerEqual
import kd.bos.olapServer.grammar.dragonExpr.DragonOpLess
import kd.bos.olapServer.grammar.dragonExpr.DragonOpLessEqual
import kd.bos.olapServer.grammar.dragonExpr.DragonOpLogicAnd
import kd.bos.olapServer.grammar.dragonExpr.DragonOpLogicOr
import kd.bos.olapServer.grammar.dragonExpr.DragonOpMinus
import kd.bos.olapServer.grammar.dragonExpr.DragonOpMod
import kd.bos.olapServer.grammar.dragonExpr.DragonOpMultiply
import kd.bos.olapServer.grammar.dragonExpr.DragonOpNotEqual
import kd.bos.olapServer.grammar.dragonExpr.DragonOpPlus
import kd.bos.olapServer.grammar.exception.ExceptionType
import kd.bos.olapServer.grammar.exception.ParserException
import kd.bos.olapServer.grammar.exception.ScanCharException
import kd.bos.olapServer.grammar.expr.AbstractExpr
import kd.bos.olapServer.grammar.expr.AbstractFunctionExpr
import kd.bos.olapServer.grammar.expr.AbstractOpExpr
import kd.bos.olapServer.grammar.expr.ConstanceExpr
import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer.grammar.expr.NegativeExpr
import kd.bos.olapServer.grammar.expr.NotExpr
import kd.bos.olapServer.grammar.expr.NumberExpr
import kd.bos.olapServer.grammar.expr.RefExpr
import kd.bos.olapServer.grammar.expr.RefOtherExpr
import kd.bos.olapServer.grammar.expr.StringExpr
import kd.bos.olapServer.grammar.expr.VariantExpr

/**
 * The working stack lives in the instance and is cleared at the start of each parse, so one Parser
 * must not run two parses at once. Set the confirmer and functionProvider before calling parse,
 * because both are consulted while it runs.
 */
class Parser {

    companion object {
        private fun createException(type: Int, node: AbstractWorkingElement): ParserException {
            val charIdx = node.getChrIdxAtFormula()
            return ParserException(type, charIdx)
        }

        /**
         * Reports the index just past the node, e.g. a '+' token at index 4 gives 5. Callers pass
         * only token, prefix-operator or comma nodes here, because ExprWrapper throws when asked
         * for an after-position.
         */
        private fun createExceptionAfterNode(type: Int, node: AbstractWorkingElement): ParserException {
            val charIdx = node.getChrIdxAtFormula(true)
            return ParserException(type, charIdx)
        }
    }

    private val _scanner = Scanner()
    private val _stack = WorkingStack()
    /**
     * Optional; while it is null, references and variants pass without any check.
     */
    private var _refConfirmer: IContextRelativedExprConfirmer? = null
    /**
     * Searched by name when a call's ')' arrives; a name it does not find is reported as
     * NOT_EXIST_FUNC at the name.
     */
    var functionProvider: FunctionProvider = FunctionProvider()

    fun setContextRelativedExprConfirmer(refConfirmer: IContextRelativedExprConfirmer?) {
        _refConfirmer = refConfirmer
    }

    @Throws(ParserException::class)
    fun parse(formula: String?): IExpr {
        val tokens: List<Token>
        try {
            // A null formula fails here with a NullPointerException; only a ScanCharException from
            // scanning is converted to ParserException.
            tokens = _scanner.scan(formula!!)
        } catch (ex: ScanCharException) {
            throw ParserException(ex)
        }

        return syntaxParse(tokens)
    }

    private fun syntaxParse(tokens: List<Token>): IExpr {
        // Drops anything left by an earlier parse that ended in an exception.
        _stack.clear()
        val queue = TokenQueue(tokens)
        while (!queue.isEmpty) {
            // Blank tokens come back as null and never reach the stack, so a blank between a word
            // and a reference does not stop the join below.
            val tokenNode = queue.dequeue() ?: continue

            val node: AbstractWorkingElement
            // A reference right after a word token on the stack top is merged with it into one
            // RefOtherExpr. The word is popped and replaced, and the result then goes through
            // pushSimpleToken as a Var.
            if (tokenNode.token?.type == Token.TokenType.REFERENCE && !_stack.isEmpty &&
                    (_stack.peek() as? TokenWrapper)?.token?.type == Token.TokenType.WORD) {
                //处理RefOtherExpr
                val targetNode = _stack.pop()
                val expr = RefOtherExpr(targetNode.expr.encode(), (tokenNode.expr as RefExpr).name)
                node = RefOtherExprWrapper(expr)
            } else {
                node = transform(tokenNode)
            }

            // Operands and '(' are pushed by pushSimpleToken, and an operator on an empty stack is
            // vetted by pushOpToEmptyStack. Any other operator, comma or ')' first reduces what
            // precedes it. Example '1+2*3': when '*' arrives the stack is [1,+,2], and '+' at
            // level 20 is below 21, so nothing reduces and '*' is pushed.
            if (!pushSimpleToken(node))
                if (!pushOpToEmptyStack(node)) {
                    if (node.operatorPosition != AbstractWorkingElement.OperatorPosition.Prefix) // 前置运算符尚无操作数, 不能合并
                        tryToCompositeAhead(node)
                    if (node.priority != AbstractWorkingElement.OperatorPriority.RBracket) // ")"被拾取后抛弃
                        _stack.push(node)
                }
        }

        // The END marker has level -65535, so every pending operator combines; only '(' and commas
        // halt this final reduction.
        if (_stack.size() > 1) {
            tryToCompositeAhead(TokenWrapper(null))
            if (_stack.size() > 1) {
                //不合法的公式且不能被继续简化
                while (!_stack.isEmpty) {
                    val node = _stack.pop()
                    if (node.priority == AbstractWorkingElement.OperatorPriority.LBracket)
                        throw createException(ExceptionType.REDUNDANT_LB, node)
                    else if (node.priority == AbstractWorkingElement.OperatorPriority.Comma)
                        throw createException(ExceptionType.BAD_COMMA, node)
                }
                throw RuntimeException("Impossible")
            }
        } else if (_stack.size() == 0)
            // An empty formula, or one of blanks only, ends here at index 0.
            throw ParserException(ExceptionType.MISS_EXPR, 0)

        val node = _stack.pop()
        // A single leftover can still be a bare '(' (formula '(') or an operand-less prefix such
        // as '-' at level 30, which fails the Atom test.
        if (node.priority == AbstractWorkingElement.OperatorPriority.LBracket)
            throw createException(ExceptionType.REDUNDANT_LB, node)
        else if (node.priorityLevel < AbstractWorkingElement.OperatorPriority.Atom.level)
            throw createException(ExceptionType.BAD_OP, node)

        val expr = node.expr
        // Variants are checked only once the whole tree exists, whereas references are checked as
        // each token's expression is created.
        checkVariantExpr(expr)

        return expr
    }

    /**
     * 检查是否存在未解析的VariantExpr.
     */
    private fun checkVariantExpr(root: IExpr) {
        // 采用广度优先遍历变量
        val queue = ArrayList<IExpr>()
        queue.add(root)
        while (!queue.isEmpty()) {
            // Only AbstractOpExpr nodes are descended into; any other node kind ends the walk on
            // its branch.
            val node = queue.removeAt(0)
            if (node is VariantExpr) {
                _refConfirmer?.checkVariantExpr(node)
                continue
            }

            if (node !is AbstractOpExpr)
                continue

            val subExprs = node.subExprs
            for (subExpr in subExprs) {
                queue.add(subExpr)
            }
        }
    }

    // 初始化时, 负号是看作OP减或者OP加运算的。经过该方法可以正确辨析出一元运算的负号
    private fun transform(node: TokenWrapper): AbstractWorkingElement {
        // A '-' or '!' is unary when nothing precedes it or the stack top is below Atom level
        // ('(', comma, operator or function head). In '2*-3' the top is '*' at 21, so '-' becomes
        // NegativeWrapper; in '2-3' the top is the operand 2, so it stays binary.
        if (node.priority == AbstractWorkingElement.OperatorPriority.Minus) {
            if (_stack.isEmpty ||
                    _stack.peek().priorityLevel < AbstractWorkingElement.OperatorPriority.Atom.level)
                return NegativeWrapper(node.token)
        } else if (node.priority == AbstractWorkingElement.OperatorPriority.Not) {
            if (_stack.isEmpty ||
                    _stack.peek().priorityLevel < AbstractWorkingElement.OperatorPriority.Atom.level)
                return NotWrapper(node.token)
        }
        return node
    }

    private fun pushSimpleToken(node: AbstractWorkingElement): Boolean {
        when (node.priority) {
            // Const covers string and number tokens; Var covers references, words and joined
            // RefOtherExpr nodes.
            AbstractWorkingElement.OperatorPriority.Const, AbstractWorkingElement.OperatorPriority.Var -> {
                pushValue(node)
                return true
            }

            AbstractWorkingElement.OperatorPriority.LBracket -> {
                pushLeftBracket(node)
                return true
            }

            else -> {
                return false
            }
        }
    }

    private fun pushValue(node: AbstractWorkingElement) {
        if (!_stack.isEmpty)
            // Two operands in a row, as in '1 2', have no operator between them.
            if (_stack.peek().priorityLevel >= AbstractWorkingElement.OperatorPriority.Atom.level)
                throw createException(ExceptionType.MISS_OP, node)

        _stack.push(node)
    }

    private fun pushLeftBracket(node: AbstractWorkingElement) {
        if (!_stack.isEmpty) {
            val aheadNode = _stack.peek()
            // A name right before '(' becomes a function head whose encoded text is looked up
            // later in compositeFunctionExpr. A bracketed result or constant is Atom or Const
            // instead, so '(a)(b)' and '1(' fail with MISS_OP.
            if (aheadNode.priority == AbstractWorkingElement.OperatorPriority.Var) {
                val text = aheadNode.expr.encode()
                val rewrap = FunctionNameWrapper(text, aheadNode.getChrIdxAtFormula())
                _stack.pop()
                _stack.push(rewrap)
            } else if (aheadNode.priorityLevel >= AbstractWorkingElement.OperatorPriority.Atom.level)
                throw createException(ExceptionType.MISS_OP, node)
        }

        _stack.push(node)
    }

    /**
     * Only a prefix operator may open the stack. This returns false when the stack is not empty,
     * so the caller reduces instead.
     */
    private fun pushOpToEmptyStack(node: AbstractWorkingElement): Boolean {
        if (_stack.isEmpty) {
            if (node.priority == AbstractWorkingElement.OperatorPriority.Comma)
                throw createException(ExceptionType.BAD_COMMA, node)
            else if (node.priority == AbstractWorkingElement.OperatorPriority.RBracket)
                throw createException(ExceptionType.REDUNDANT_RB, node)

            when (node.operatorPosition) {
                AbstractWorkingElement.OperatorPosition.Infix, AbstractWorkingElement.OperatorPosition.Other -> throw createException(ExceptionType.MISS_EXPR, node)   //编译栈为空时, 如果接到中置运算符或 ? :, 则式子肯定有误

                AbstractWorkingElement.OperatorPosition.Prefix -> {
                    _stack.push(node); return true
                }

                else -> {}
            }

            throw RuntimeException("Modify here when OperatorPosition added.")
        } else
            return false
    }

    //向编译栈前面的元素请求提前合并
    private fun tryToCompositeAhead(node: AbstractWorkingElement) {
        // Set once a ')' has met its matching '('.
        var isTakeoff = false
        // Collects operands met on the way down; popping it later yields them in their original
        // left-to-right order.
        val tempStack = WorkingStack()
        while (!_stack.isEmpty) {
            val aheadNode = _stack.pop()
            val oppos: OperatorPosition? = aheadNode.operatorPosition
            if (oppos != null)    //操作符
            {
                // Equal levels reduce too, so binary operators group to the left: in '1-2-3' the
                // second '-' reduces '1-2' before it is pushed.
                if (aheadNode.priorityLevel >= node.priorityLevel) {
                    when (oppos) {
                        AbstractWorkingElement.OperatorPosition.Infix -> {
                            // Each reduction pushes one combined node, then the walk restarts with
                            // a fresh tempStack to find the next pending operator.
                            compositeInfixOp(tempStack, aheadNode as TokenWrapper)
                            tryToCompositeAhead(node)
                            return
                        }

                        AbstractWorkingElement.OperatorPosition.Prefix -> {
                            compositePrefixOp(tempStack, aheadNode)
                            // A function head is only reached from a ')' that has already consumed
                            // its '('. Restarting with that ')' would hunt for another '(' and
                            // either take off an outer bracket or report REDUNDANT_RB, so the walk
                            // stops here.
                            if (aheadNode.priority != AbstractWorkingElement.OperatorPriority.FunctionName)
                            {
                                tryToCompositeAhead(node)
                            }
                            return
                        }

                        AbstractWorkingElement.OperatorPosition.Other ->  //? :
                        {
                            compositeOtherOp(tempStack, aheadNode as TokenWrapper)
                            tryToCompositeAhead(node)
                            return
                        }
                    }
                } else {
                    _stack.push(aheadNode)
                    break
                }
            } else if (aheadNode.priority == AbstractWorkingElement.OperatorPriority.LBracket) {
                // If a function head lies under this '(', the loop goes on so the head is popped
                // next while the arguments and commas are still in tempStack.
                if (node.priority == AbstractWorkingElement.OperatorPriority.RBracket) {
                    // take off !
                    isTakeoff = true
                    if (!_stack.isEmpty)
                        if (_stack.peek().priority == AbstractWorkingElement.OperatorPriority.FunctionName)
                            continue
                } else    // 不能拾取function(, 是left bracket
                {
                    // Any node other than ')' stops at '(', so operators inside brackets are never
                    // combined with those outside before the ')' arrives.
                    _stack.push(aheadNode)
                }

                break
            } else if (aheadNode.priority == AbstractWorkingElement.OperatorPriority.Comma && node.priority != AbstractWorkingElement.OperatorPriority.RBracket) {
                _stack.push(aheadNode); break
            } else
                tempStack.push(aheadNode)  // 子运算/变量/常量
        }

        // A ')' that reached the stack bottom without finding '(' is redundant, e.g. '1)'. A
        // takeoff with nothing between the brackets pushes nothing back.
        if (node.priority == AbstractWorkingElement.OperatorPriority.RBracket)
            if (!isTakeoff)
                throw createException(ExceptionType.REDUNDANT_RB, node)
            else if (!tempStack.isEmpty)
                wrapExprWhenTakeoff(tempStack)

        // push back
        while (!tempStack.isEmpty)
            _stack.push(tempStack.pop())
    }

    /**
     * Expects the layout cond, IIF, first, IIF2, second: tempStack holds the second branch, the
     * first sits below the IIF2 already popped, then comes the IIF, then the condition. Any
     * missing part, or a part that is not an operand, is MISS_EXPR at the operator.
     */
    private fun compositeOtherOp(poppedStack: WorkingStack, opNode: TokenWrapper) {
        if (poppedStack.size() == 1) {
            val subExpr2 = poppedStack.pop().expr
            val subWrapper1 = _stack.pop()
            if (subWrapper1.priorityLevel < AbstractWorkingElement.OperatorPriority.Atom.level)
                throw createException(ExceptionType.MISS_EXPR, opNode)

            if (_stack.isEmpty) // 缺少 ? 或 :
                throw createException(ExceptionType.MISS_EXPR, opNode)
            val subWrapper2 = _stack.pop()
            // Only IFF has level 6, so this checks for the IIF token.
            if (subWrapper2.priorityLevel != AbstractWorkingElement.OperatorPriority.IFF.level)
                throw createException(ExceptionType.MISS_EXPR, opNode)

            val cond = _stack.pop()
            if (cond.priorityLevel < AbstractWorkingElement.OperatorPriority.Atom.level)
                throw createException(ExceptionType.MISS_EXPR, opNode)

            val subExpr1 = subWrapper1.expr
            val token = opNode.token!!
            when (token.type) {
                Token.TokenType.IIF2 ->  //dragon
                {
                    val expr = DragonCondExpr(cond.expr, subExpr1, subExpr2)
                    // The combined node takes the first branch's index.
                    _stack.push(ExprWrapper(expr, subWrapper1.getChrIdxAtFormula()))
                    return
                }
                else -> {}
            }
            throw RuntimeException("Modify here when infix-operator added.")
        } else
            throw createExceptionAfterNode(ExceptionType.MISS_EXPR, opNode)
    }

    /**
     * Unwraps the single expression between plain brackets. Rewrapping gives it Atom priority, so
     * a bracketed name can no longer become a function head. Commas here mean a list in plain
     * brackets such as '(a, b)', which is BAD_COMMA.
     */
    private fun wrapExprWhenTakeoff(poppedStack: WorkingStack) {
        if (poppedStack.size() == 1) {
            val node = poppedStack.pop()
            if (node.priorityLevel == AbstractWorkingElement.OperatorPriority.Comma.level) {
                throw createException(ExceptionType.BAD_COMMA, node)
            }

            _stack.push(ExprWrapper(node.expr))
            return
        }

        while (!poppedStack.isEmpty) {
            val node = poppedStack.pop()
            if (node.priorityLevel == AbstractWorkingElement.OperatorPriority.Comma.level) {
                throw createException(ExceptionType.BAD_COMMA, node)
            }
        }
        throw RuntimeException("Impossible")
    }

    private fun compositeInfixOp(poppedStack: WorkingStack, opNode: TokenWrapper) {
        // Exactly one operand must lie between this operator and the node that stopped the walk.
        // Otherwise the right side is missing, as in '1+' at END, reported just past the '+'. The
        // left operand is whatever is now on top of the main stack.
        if (poppedStack.size() == 1) {
            val subExpr2 = poppedStack.pop().expr

            val subWrapper1 = _stack.pop()
            if (subWrapper1.priorityLevel < AbstractWorkingElement.OperatorPriority.Atom.level)
                throw createException(ExceptionType.MISS_EXPR, opNode)

            val subExpr1 = subWrapper1.expr
            val token = opNode.token!!
            val expr: AbstractExpr
            when (token.type) {
                Token.TokenType.PLUS -> expr = DragonOpPlus(subExpr1, subExpr2)
                Token.TokenType.MINUS -> expr = DragonOpMinus(subExpr1, subExpr2)
                Token.TokenType.MULTIPLY -> expr = DragonOpMultiply(subExpr1, subExpr2)
                Token.TokenType.DIVIDE -> expr = DragonOpDivide(subExpr1, subExpr2)
                Token.TokenType.MOD -> expr = DragonOpMod(subExpr1, subExpr2)
                Token.TokenType.RELOP  // <, >, !=, <=, ==, >=
                -> {
                    expr = when (token.text) {
                        "<" -> DragonOpLess(subExpr1, subExpr2)
                        ">" -> DragonOpLarger(subExpr1, subExpr2)
                        "!=" -> DragonOpNotEqual(subExpr1, subExpr2)
                        "<=" -> DragonOpLessEqual(subExpr1, subExpr2)
                        "==" -> DragonOpEqual(subExpr1, subExpr2)
                        ">=" -> DragonOpLargerEqual(subExpr1, subExpr2)
                        else -> throw ScanCharException(
                            token.text,
                            ExceptionType.BAD_SIGN
                        )
                    }
                }
                Token.TokenType.LOGIC -> when (token.text) {
                    "&&" -> expr = DragonOpLogicAnd(subExpr1, subExpr2)
                    "||" -> expr = DragonOpLogicOr(subExpr1, subExpr2)
                    else -> throw ScanCharException(token.text, ExceptionType.BAD_SIGN)
                }

                else -> throw RuntimeException("Modify here when infix-operator added.")
            }

            // The node carries the left operand's index, so errors on it point where the
            // subexpression starts.
            _stack.push(ExprWrapper(expr, subWrapper1.getChrIdxAtFormula()))
        } else
            throw createExceptionAfterNode(ExceptionType.MISS_EXPR, opNode)
    }

    private fun compositePrefixOp(poppedStack: WorkingStack, opNode: AbstractWorkingElement) {
        when (opNode.priority) {
            AbstractWorkingElement.OperatorPriority.Negative -> compositeNegativeExpr(poppedStack, opNode)

            AbstractWorkingElement.OperatorPriority.Not -> compositeNotExpr(poppedStack, opNode)

            AbstractWorkingElement.OperatorPriority.FunctionName -> compositeFunctionExpr(
                poppedStack,
                opNode as FunctionNameWrapper
            )

            else -> throw RuntimeException("Modify here when prefix-operator added.")
        }
    }

    /**
     * Needs exactly one operand after '!'. In '(!)' the ')' finds none, giving BAD_OP one
     * character past the '!'.
     */
    private fun compositeNotExpr(poppedStack: WorkingStack, notOp: AbstractWorkingElement) {
        if (poppedStack.size() == 1) {
            val expr = poppedStack.pop().expr
            val notExpr = NotExpr(expr)
            _stack.push(ExprWrapper(notExpr, notOp.getChrIdxAtFormula()))
        } else
            throw createExceptionAfterNode(ExceptionType.BAD_OP, notOp)
    }

    /**
     * Same rule for unary minus: '(-)' reports BAD_OP just after the '-'.
     */
    private fun compositeNegativeExpr(poppedStack: WorkingStack, negativeOp: AbstractWorkingElement) {
        if (poppedStack.size() == 1) {
            val expr = poppedStack.pop().expr
            val negativeExpr = NegativeExpr(expr)
            _stack.push(ExprWrapper(negativeExpr, negativeOp.getChrIdxAtFormula()))
        } else
            throw createExceptionAfterNode(ExceptionType.BAD_OP, negativeOp)
    }

    /**
     * tempStack yields arguments left to right, alternating operand and comma: 'f(a,b)' pops a,
     * ',', b and gives params [a, b]. 'f(,a)', 'f(a,,b)' and 'f(a,)' are MISS_EXPR, the last just
     * past the comma. 'f()' gives an empty argument array.
     */
    private fun compositeFunctionExpr(poppedStack: WorkingStack, opNode: FunctionNameWrapper) {
        val prototypeExpr = functionProvider.search(opNode.functionName)
            ?: throw createException(ExceptionType.NOT_EXIST_FUNC, opNode)

        var checkSeparator = false
        val params = ArrayList<IExpr>(3)
        while (!poppedStack.isEmpty) {
            val node = poppedStack.pop()
            if (checkSeparator) {
                if (node.priority == AbstractWorkingElement.OperatorPriority.Comma) {
                    if (poppedStack.isEmpty) // 检查"abs(,"这种情况
                        throw createExceptionAfterNode(ExceptionType.MISS_EXPR, node)

                    checkSeparator = false
                    continue
                } else
                    throw RuntimeException("Impossible")
            }

            if (node.priorityLevel >= AbstractWorkingElement.OperatorPriority.Atom.level) {
                // 由于前面有AbstractWorkingElement.Operator的弹出合并, 弹出的expr可以是opExpr/funcExpr/literalExpr/wordExpr!
                params.add(node.expr)
                checkSeparator = true
            } else if (node.priority == AbstractWorkingElement.OperatorPriority.Comma)
            // 函数第一个参数不能直接接逗号
                throw createException(ExceptionType.MISS_EXPR, node)
            else
                throw RuntimeException("Impossible")
        }

        val functionExpr: AbstractFunctionExpr
        try {
            // Count and unknown-function errors from the prototype are re-raised at the function
            // name; any other ParserException passes through unchanged.
            functionExpr = prototypeExpr.createInstance(params.toTypedArray())
        } catch (ex: ParserException) {
            if (ex.type != ExceptionType.UNMATCHED_PARAM_COUNT && ex.type != ExceptionType.NOT_EXIST_FUNC)
                throw ex
            else
                throw createException(ex.type, opNode)
        }

        // The call takes the function name's start as its index.
        _stack.push(ExprWrapper(functionExpr, opNode._chrIdxAtFormula))
    }

    abstract class AbstractWorkingElement { // 存在于编译栈之中的元素
        enum class OperatorPriority private constructor(val level: Int) {
            /**
             * The operand kinds share 65535, so each '>= Atom.level' test means "is an operand".
             * From tightest binding: Negative/Not 30, Multiply 21, Plus/Minus 20, Larger 11, Equal
             * 10, Logic 9, LogicOr 8, IFF2 7, IFF 6. IFF2 above IFF means an arriving IIF2 stops
             * at the IIF below it. FunctionName -1 and the -65535 entries never bind operands;
             * they halt or drive reduction.
             */
            Const(65535), Var(65535), Atom(65535),
            Negative(30), Multiply(21), Minus(20), Not(30),
            IFF(6), IFF2(7), Plus(20), Larger(11), Logic(9), LogicOr(8), Equal(10),
            FunctionName(-1), Comma(-65535), LBracket(-65535), RBracket(-65535), END(-65535)
        }

        /**
         * Infix takes an operand on each side, Prefix one after it, and Other is the two-part
         * conditional. Operands, brackets and commas report null.
         */
        enum class OperatorPosition {
            Prefix, Infix, Other
        }

        abstract val priority: OperatorPriority

        abstract val operatorPosition: OperatorPosition?

        open val expr: IExpr get() = throw RuntimeException("Unsupported")

        abstract fun getChrIdxAtFormula(isAfterNode: Boolean): Int

        val priorityLevel: Int get() = priority.level

        fun getChrIdxAtFormula(): Int {
            return getChrIdxAtFormula(false)
        }
    }

    /**
     * Wraps one scanned token; a null token is the END marker used for the final reduction.
     */
    private inner class TokenWrapper(val token: Token?) :
        AbstractWorkingElement() {
        private val _priority: OperatorPriority

        override val priority get() = _priority

        private var _operatorPosition: OperatorPosition? = null

        override val operatorPosition get() = _operatorPosition

        init {
            if (token == null) {
                _priority = OperatorPriority.END
            } else {
                when (token.type) {
                    Token.TokenType.PLUS -> {
                        this._priority = OperatorPriority.Plus
                        this._operatorPosition = OperatorPosition.Infix
                    }
                    Token.TokenType.MINUS -> {
                        this._priority = OperatorPriority.Minus
                        this._operatorPosition = OperatorPosition.Infix
                    }
                    Token.TokenType.MULTIPLY, Token.TokenType.DIVIDE, Token.TokenType.MOD -> {
                        this._priority = OperatorPriority.Multiply
                        this._operatorPosition = OperatorPosition.Infix
                    }
                    Token.TokenType.STRING, Token.TokenType.NUMBER -> {
                        this._priority = OperatorPriority.Const
                    }
                    Token.TokenType.REFERENCE -> {
                        this._priority = OperatorPriority.Var
                    }
                    Token.TokenType.RELOP -> {
                        // '!' gets Not priority here and becomes a prefix NotWrapper through
                        // transform when it opens an operand. '<', '>', '<=' and '>=' share
                        // Larger.
                        this._priority = when (token.text) {
                            "!" -> OperatorPriority.Not
                            "!=" -> OperatorPriority.Equal
                            "==" -> OperatorPriority.Equal
                            else -> OperatorPriority.Larger
                        }
                        this._operatorPosition = OperatorPosition.Infix
                    }
                    Token.TokenType.IIF -> {
                        this._priority = OperatorPriority.IFF
                        this._operatorPosition = OperatorPosition.Other
                    }
                    Token.TokenType.IIF2 -> {
                        this._priority = OperatorPriority.IFF2
                        this._operatorPosition = OperatorPosition.Other
                    }

                    Token.TokenType.LOGIC -> {
                        // '||' binds looser than the other logic token (8 against 9), so 'a || b
                        // && c' groups as a || (b && c).
                        this._priority = if (token.text == "||") OperatorPriority.LogicOr else OperatorPriority.Logic
                        this._operatorPosition = OperatorPosition.Infix
                    }

                    Token.TokenType.WORD -> {
                        this._priority = OperatorPriority.Var
                    }

                    Token.TokenType.COMMA -> {
                        this._priority = OperatorPriority.Comma
                    }

                    Token.TokenType.LBRACKET -> {
                        this._priority = OperatorPriority.LBracket
                    }

                    Token.TokenType.RBRACKET -> {
                        this._priority = OperatorPriority.RBracket
                    }
                    else -> throw RuntimeException("Modify here when token-type added.")
                }
            }
        }

        override fun getChrIdxAtFormula(isAfterNode: Boolean): Int {
            val tk = token!!
            // The after-position adds the token's length: '<=' at index 6 gives 8.
            return if (isAfterNode) tk.chrIdxAtFormula + tk.text.length else tk.chrIdxAtFormula
        }

        override val expr: IExpr
            get() {
                val tk = token!!
                val result: AbstractExpr = when (tk.type) {
                    Token.TokenType.STRING -> StringExpr(tk.text, true)

                    Token.TokenType.NUMBER -> NumberExpr(tk.text)

                    Token.TokenType.REFERENCE -> {
                        val refExpr = RefExpr(tk.text, true)
                        refExpr.charIndexAtFormula = tk.chrIdxAtFormula
                        _refConfirmer?.checkRefExpr(refExpr)
                        refExpr
                    }

                    // A word that ConstanceExpr accepts becomes a constant; any other word becomes
                    // a VariantExpr, which checkVariantExpr later passes to the confirmer.
                    Token.TokenType.WORD -> ConstanceExpr.acceptAndCreate(tk.text) ?: VariantExpr(tk.text)
                    else -> throw RuntimeException("Modify here when token-type added.")
                }

                result.charIndexAtFormula = tk.chrIdxAtFormula
                return result
            }

        override fun toString(): String {
            return token!!.text
        }
    }

    private class NotWrapper(private val _token: Token?) : AbstractWorkingElement() {
        override val priority: OperatorPriority
            get() = OperatorPriority.Not

        override val operatorPosition: OperatorPosition
            get() = OperatorPosition.Prefix

        override fun getChrIdxAtFormula(isAfterNode: Boolean): Int {
            val tk = _token!!
            // The operator is one character wide, so its after-position is the index plus 1.
            return if (isAfterNode) tk.chrIdxAtFormula + 1 else tk.chrIdxAtFormula
        }

        override fun toString(): String {
            return "!"
        }
    }

    private class NegativeWrapper(private val _token: Token?) : AbstractWorkingElement() {
        override val priority: OperatorPriority
            get() = OperatorPriority.Negative

        override val operatorPosition: OperatorPosition
            get() = OperatorPosition.Prefix

        override fun getChrIdxAtFormula(isAfterNode: Boolean): Int {
            val tk = _token!!
            return if (isAfterNode) tk.chrIdxAtFormula + 1 else tk.chrIdxAtFormula
        }

        override fun toString(): String {
            return "-"
        }
    }

    private class FunctionNameWrapper(
        val functionName: String,
        val _chrIdxAtFormula: Int
    ) : AbstractWorkingElement() {
        override val priority: OperatorPriority
            get() = OperatorPriority.FunctionName

        override val operatorPosition: OperatorPosition
            get() = OperatorPosition.Prefix

        override fun getChrIdxAtFormula(isAfterNode: Boolean): Int {
            // The after-position lies past the name, e.g. 'abs' at 0 gives 3.
            return if (isAfterNode) _chrIdxAtFormula + functionName.length else _chrIdxAtFormula
        }

        override fun toString(): String {
            return "$functionName(...)"
        }
    }

    private open class ExprWrapper(final override val expr: IExpr) : AbstractWorkingElement() {
        /**
         * This constructor writes the index onto the expression itself; the one-argument form
         * keeps whatever index the expression already carries.
         */
        internal constructor(expr: AbstractExpr, chrIdxAtFormula: Int) : this(expr) {
            expr.charIndexAtFormula = chrIdxAtFormula
        }

        override val priority: OperatorPriority
            get() = OperatorPriority.Atom

        override val operatorPosition: OperatorPosition?
            get() = null

        override fun getChrIdxAtFormula(isAfterNode: Boolean): Int {
            if (isAfterNode)
                // A reduced expression records only its start, so there is no after-position to
                // give.
                throw RuntimeException("Unsupported")

            return expr.charIndexAtFormula
        }

        override fun toString(): String {
            return expr.encode()
        }
    }

    private class RefOtherExprWrapper(expr: AbstractExpr) : ExprWrapper(expr) {
        /**
         * Reports Var rather than Atom, so pushValue accepts it as an operand and pushLeftBracket
         * treats it as a name before '('.
         */
        override val priority: OperatorPriority
            get() = OperatorPriority.Var
    }

    /**
     * List-backed stack with the top at the end; callers check isEmpty before peek or pop.
     */
    private class WorkingStack {
        private val _nodes: MutableList<AbstractWorkingElement> = ArrayList()

        fun clear() {
            _nodes.clear()
        }

        val isEmpty: Boolean
            get() = _nodes.isEmpty()

        fun size(): Int {
            return _nodes.size
        }

        fun peek(): AbstractWorkingElement {
            return _nodes[_nodes.size - 1]
        }

        fun pop(): AbstractWorkingElement {
            return _nodes.removeAt(_nodes.size - 1)
        }

        fun push(node: AbstractWorkingElement) {
            _nodes.add(node)
        }
    }

    /**
     * Built per parse and walks the token list once by index.
     */
    private inner class TokenQueue internal constructor(private val _tokens: List<Token>) {
        private var _cursor = 0

        val isEmpty: Boolean
            get() = _cursor >= _tokens.size

        fun dequeue(): TokenWrapper? { // 过滤掉blank符号
            val node = _tokens[_cursor++]
            return if (node.type == Token.TokenType.BLANK) null else TokenWrapper(node)
        }
    }
}
