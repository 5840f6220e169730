/*
 * Defines the contract for a caller-supplied formula function. checkSubExprsDataType reports bad
 * argument expressions as a ParserException, and execute evaluates those expressions against a
 * context and may throw ExecuteException.
 */
package kd.bos.olapServer.grammar

import kd.bos.olapServer.grammar.exception.ExecuteException
import kd.bos.olapServer.grammar.exception.ParserException
import kd.bos.olapServer.grammar.expr.IExpr

/**
 * 调用方自定义的函数, 通过 DragonEngine.register 注册后可在公式中以 name(arg, ...) 调用
 */
abstract class DragonFunction(val name: String) {

    /**
     * Type code of the function's result, taken from the DATA_TYPE_ constants in the same way as
     * the example's DATA_TYPE_NUMBER.
     */
    abstract val returnDataType: Int

    @Throws(ParserException::class)
    abstract fun checkSubExprsDataType(subExprs: Array<IExpr>)

    @Throws(ExecuteException::class)
    abstract fun execute(ctx: IExecuteContext, subExprs: Array<IExpr>): Any?
}
