/*
 * Base for binary operators. It passes both operands to AbstractOpExpr, which checks their types,
 * and rebuilds the formula text by wrapping an operand in parentheses when its priority would
 * otherwise change how the text groups.
 */
package kd.bos.olapServer.grammar.expr

abstract class AbstractDulisticOpExpr
    (
        left: IExpr,
        right: IExpr
        ) : AbstractOpExpr(arrayOf(left, right))
{
    protected val leftExpr get() = subExprs[0]
    protected val rightExpr get() = subExprs[1]

    override fun encode(): String
    {
        val sb = StringBuilder()

        // The left operand gets parentheses only when its priority is strictly lower. Left-assoc
        // a-b inside "-" prints as a-b, while a plus (priority 20) under a multiply (21) prints
        // (a+b).
        val isLeftLower = leftExpr.priority < this.priority

        if (isLeftLower)
            sb.append('(')

        sb.append(leftExpr.encode())

        if (isLeftLower)
            sb.append(')')

        sb.append(encodeOp())


        // Equal priority also triggers parentheses on the right, so a-(b-c) keeps its brackets and
        // does not re-parse as (a-b)-c.
        val isRightLower = rightExpr.priority <= this.priority

        if (isRightLower)
            sb.append('(')

        sb.append(rightExpr.encode())

        if (isRightLower)
            sb.append(')')

        return sb.toString()
    }

    protected abstract fun encodeOp() : String

}
