/*
 * Bare variable node. Its name serves as its encoded text, and its type stays unknown until the
 * context supplies a value.
 */
package kd.bos.olapServer.grammar.expr

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.exception.ExecuteException

/**
 * 变量
 */
class VariantExpr(
    override val name : String
) : AbstractExpr(), IVariantExpr
{
    override val priority: Int get() = PRIORITY_VALUE

    override val returnDataType: Int get() = DATA_TYPE_UNSURE

    override fun encode(): String
    {
        return name
    }

    @Throws(ExecuteException::class)
    override fun execute(ctx: IExecuteContext): Any?
    {
        // Returns whatever the context supplies, null included, without conversion.
        return ctx.getValue(this)
    }
}
