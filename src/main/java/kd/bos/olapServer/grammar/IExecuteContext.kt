/*
 * Supplies runtime values for expressions during execution, failing with ExecuteException.
 */
package kd.bos.olapServer.grammar

import kd.bos.olapServer.grammar.exception.ExecuteException
import kd.bos.olapServer.grammar.expr.IExpr

/**
 * 执行上下文
 *
 */
interface IExecuteContext {

    @Throws(ExecuteException::class)
    fun getValue(expr: IExpr?): Any?

}
