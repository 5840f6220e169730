/*
 * An operator node that also carries a function name.
 */
package kd.bos.olapServer.grammar.expr

interface IFunctionExpr : IOpExpr
{
    val name : String
}
