/*
 * Inverts DragonOpEqual: it keeps the parent's operand handling and comparison, prints as '!=',
 * and negates the Boolean that the parent's execute returns.
 */
package kd.bos.olapServer.grammar.dragonExpr

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.exception.ExecuteException
import kd.bos.olapServer.grammar.expr.IExpr

class DragonOpNotEqual(left: IExpr, right: IExpr) : DragonOpEqual(left, right) {
    override fun encodeOp(): String {
        return "!="
    }

    @Throws(ExecuteException::class)
    override fun execute(ctx: IExecuteContext): Boolean {
        return !super.execute(ctx)
    }
}
