/*
 * A node that owns an ordered array of child expressions.
 */
package kd.bos.olapServer.grammar.expr

interface IOpExpr : IExpr
{
    val subExprs : Array<IExpr>
}
