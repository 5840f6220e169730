/*
 * Declares checks that let a specific context accept or reject reference and variant expressions,
 * signalling rejection with ParserException.
 */
package kd.bos.olapServer.grammar

import kd.bos.olapServer.grammar.exception.ParserException
import kd.bos.olapServer.grammar.expr.RefExpr
import kd.bos.olapServer.grammar.expr.VariantExpr

/**
 * 针对具体语境确认表达式
 *
 */
interface IContextRelativedExprConfirmer {

    @Throws(ParserException::class)
    fun checkRefExpr(expr: RefExpr?)

    @Throws(ParserException::class)
    fun checkVariantExpr(expr: VariantExpr?)

}
