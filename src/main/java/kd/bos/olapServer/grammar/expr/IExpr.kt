/*
 * Contract for every node. priority drives bracketing in encode, and returnDataType holds a
 * DATA_TYPE_ code.
 */
package kd.bos.olapServer.grammar.expr

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.exception.ExecuteException

interface IExpr
{

    val priority: Int

    fun encode(): String

    val charIndexAtFormula: Int

    val returnDataType: Int

    @Throws(ExecuteException::class)
    fun execute(ctx: IExecuteContext): Any?

}
