/*
 * Bracketed reference node whose value comes entirely from the execute context, which receives
 * this node to resolve.
 */
package kd.bos.olapServer.grammar.expr

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.exception.ExecuteException

/**
 * 引用 [name]; hasBrackets 为 true 时 text 带有首尾的方括号
 */
class RefExpr(
    text : String,
    hasBrackets : Boolean
) : AbstractExpr(), IRefExpr
{
    // With brackets, [abc] yields the name abc. The text must then be at least two characters
    // long, or substring throws.
    override val name : String = if (hasBrackets) text.substring(1, text.length - 1) else text

    override val priority: Int get() = PRIORITY_VALUE

    override val returnDataType: Int get() = DATA_TYPE_UNSURE

    override fun encode(): String
    {
        // Always re-adds the brackets, so unbracketed source text a encodes as [a].
        return "[$name]"
    }

    @Throws(ExecuteException::class)
    override fun execute(ctx: IExecuteContext): Any?
    {
        return ctx.getValue(this)
    }
}
