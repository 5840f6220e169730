/*
 * Base for nodes with child expressions. The children are type-checked as soon as they are set,
 * either in the constructor or in initInstanceFromSubExprs. Subclasses implement
 * checkSubExprsDataType, usually by calling checkSubExprsCommonImpl with an array of expected
 * DATA_TYPE_ codes, one per argument. That helper first compares the argument count and then tests
 * each child's returnDataType through isDataTypeCompatible. Failures become ParserExceptions that
 * carry a formula position.
 */
package kd.bos.olapServer.grammar.expr

import kd.bos.olapServer.grammar.exception.ExceptionType
import kd.bos.olapServer.grammar.exception.ParserException

abstract class AbstractOpExpr : AbstractExpr, IOpExpr
{
    private var _subExprs : Array<IExpr>

    // Leaves the node with no children and skips the type check. This suits prototype function
    // nodes, which receive their arguments later.
    constructor()
    {
        this._subExprs = emptyArray()
    }

    constructor(subExprs : Array<IExpr>)
    {
        this._subExprs = subExprs
        checkSubExprsDataType(subExprs)
    }

    override val subExprs: Array<IExpr> get() = _subExprs

    // Children are replaced before the check runs, so a failing check still leaves the new array
    // in place.
    protected fun initInstanceFromSubExprs(subExprs: Array<IExpr>)
    {
        _subExprs = subExprs
        checkSubExprsDataType(subExprs)

    }

    @Throws(ParserException::class)
    protected abstract fun checkSubExprsDataType(subExprs: Array<IExpr>)

    @Throws(ParserException::class)
    protected fun checkSubExprsCommonImpl(subExprs: Array<IExpr>, subExprDataTypeLimit : IntArray)
    {
        // Example: limits [NUMBER, NUMBER] with three children throws UNMATCHED_PARAM_COUNT, with
        // the position taken from this node.
        if(subExprDataTypeLimit.size == subExprs.size)
        {
            innerCheckSubExprs(subExprs, subExprDataTypeLimit)
        }
        else
        {
            throw exUnmatchedParamCount(this)
        }
    }


    @Throws(ParserException::class)
    protected fun checkSubExprsCommonImpl(subExprs: Array<IExpr>, subExprDataTypeLimit1 : IntArray, subExprDataTypeLimit2 : IntArray)
    {
        // Allows two argument signatures. The first limit whose length equals the child count is
        // used, so the same-length case always picks limit1.
        if(subExprDataTypeLimit1.size == subExprs.size)
        {
            innerCheckSubExprs(subExprs, subExprDataTypeLimit1)
        }
        else if(subExprDataTypeLimit2.size == subExprs.size)
        {
            innerCheckSubExprs(subExprs, subExprDataTypeLimit2)
        }
        else
        {
            throw exUnmatchedParamCount(this)
        }
    }

    @Throws(ParserException::class)
    private fun innerCheckSubExprs(subExprs: Array<IExpr>, subExprDataTypeLimit : IntArray)
    {
        for(i in subExprDataTypeLimit.indices)
        {
            // The error points at the offending child's position, not at the operator's position.
            if(!isDataTypeCompatible(subExprDataTypeLimit[i], subExprs[i].returnDataType))
                throw exUnmatchedDataType(subExprs[i])
        }
    }

    companion object
    {
        @JvmStatic
        protected fun exUnmatchedDataType(expr: IExpr): ParserException
        {
            return ParserException(ExceptionType.UNMATCHED_DATA_TYPE, expr.charIndexAtFormula)
        }
        @JvmStatic
        protected fun exUnmatchedParamCount(expr: IExpr): ParserException
        {
            return ParserException(ExceptionType.UNMATCHED_PARAM_COUNT, expr.charIndexAtFormula)
        }
        @JvmStatic
        protected fun exInconsistentDataType(expr: IExpr): ParserException
        {
            return ParserException(ExceptionType.INCONSISTENT_DATA_TYPE, expr.charIndexAtFormula)
        }
    }
}
