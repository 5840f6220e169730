/*
 * Keeps functions in a map keyed by their lower-cased name, so lookups ignore case.
 */
package kd.bos.olapServer.grammar

import java.util.HashMap
import java.util.Locale
import kd.bos.olapServer.grammar.expr.AbstractFunctionExpr

open class FunctionProvider {

    private val _functions: MutableMap<String, AbstractFunctionExpr> = HashMap()

    fun regist(func: AbstractFunctionExpr) {
        // A name that matches an earlier one in any case replaces that entry.
        _functions[func.name.toLowerCase(Locale.ROOT)] = func
    }

    open fun search(functionName: String): AbstractFunctionExpr? {
        return _functions[functionName.toLowerCase(Locale.ROOT)]
    }

}
