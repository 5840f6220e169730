/*
 * Adapts a DragonFunction definition into a function node. Argument checking, return type and
 * execution all go to funDef.
 */
package kd.bos.olapServer.grammar.expr

import kd.bos.olapServer.grammar.DragonFunction
import kd.bos.olapServer.grammar.IExecuteContext

class DragonFunctionExpr(
    private val funDef : DragonFunction
)
    : AbstractFunctionExpr(funDef.name)
{
    /**
     * Bypasses the reflective constructor and reuses the same definition. The name argument is
     * ignored because the name always comes from funDef.
     */
    override fun clone(name : String): AbstractFunctionExpr
    {
        return DragonFunctionExpr(funDef)
    }

    override fun checkSubExprsDataType(subExprs: Array<IExpr>)
    {
        funDef.checkSubExprsDataType(subExprs)
    }

    override val returnDataType: Int
        get() = funDef.returnDataType


    override fun execute(ctx: IExecuteContext): Any?
    {
        return funDef.execute(ctx, subExprs)
    }
}
