/*
 * An expression node that also exposes a name.
 */
package kd.bos.olapServer.grammar.expr

interface IRefExpr : IExpr
{
    val name : String
}
