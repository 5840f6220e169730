/*
 * An expression node that also exposes a name.
 */
package kd.bos.olapServer.grammar.expr

interface IVariantExpr : IExpr
{
    val name : String
}
