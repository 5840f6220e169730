/*
 * Qualified reference node. Like RefExpr, it takes its value from the context, passing itself as
 * the key.
 */
package kd.bos.olapServer.grammar.expr

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.exception.ExecuteException

/**
 * 对其它对象的引用 other[name]
 */
class RefOtherExpr(
    private val other : String,
    override val name : String
) : AbstractExpr(), IRefExpr
{
    override val priority: Int get() = PRIORITY_VALUE

    override val returnDataType: Int get() = DATA_TYPE_UNSURE

    override fun encode(): String
    {
        // Rebuilds the qualified form, so other x and name y encode as x[y].
        return "$other[$name]"
    }

    @Throws(ExecuteException::class)
    override fun execute(ctx: IExecuteContext): Any?
    {
        return ctx.getValue(this)
    }
}
