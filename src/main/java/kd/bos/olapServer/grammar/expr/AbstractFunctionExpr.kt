/*
 * Function call node. A registered instance works as a prototype: createInstance builds a fresh
 * object of the same runtime class through clone, then hands it the parsed arguments, which are
 * stored and type-checked by AbstractOpExpr. The reflective constructor is cached per class in the
 * shared ctorDict and per prototype in _ctor. encode prints name(arg1,arg2), with arguments
 * comma-separated and never bracketed.
 */
package kd.bos.olapServer.grammar.expr

import kd.bos.olapServer.grammar.exception.ParserException
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.ConcurrentHashMap

abstract class AbstractFunctionExpr(
    override var name : String
) :  AbstractOpExpr(), IFunctionExpr
{
    @Throws(ParserException::class)
    fun createInstance(params: Array<IExpr>): AbstractFunctionExpr
    {
        // Reflection failures are wrapped in RuntimeException. The ParserException from the
        // argument check below lies outside the try, so it propagates unchanged.
        val instance = try
        {
            clone(name)
        }
        catch (e: InstantiationException)
        {
            throw RuntimeException(e)
        }
        catch (e: IllegalAccessException)
        {
            throw RuntimeException(e)
        }
        catch (e: InvocationTargetException)
        {
            throw RuntimeException(e)
        }
        catch (e: NoSuchMethodException)
        {
            throw RuntimeException(e)
        }
        catch (e: Throwable)
        {
            throw RuntimeException(e)
        }
        instance.initInstanceFromSubExprs(params)
        return instance
    }

    // Lazily filled on first clone. After that, the class lookup in ctorDict is skipped.
    private var _ctor : ((String) -> AbstractFunctionExpr)? = null
    protected open fun clone(name : String) : AbstractFunctionExpr
    {
        val ctor = _ctor ?: findConstructor(this::class.java).also { _ctor=it }

        return ctor(name)
    }



    override fun encode(): String
    {
        val sb = StringBuilder()
        sb.append(name)
        sb.append('(')

        val subs = subExprs

        // With no arguments the loop does not run, and the output is "name()".
        for(i in 0 until subs.size)
        {
            if(i > 0)
                sb.append(',')
            sb.append(subs[i].encode())
        }

        sb.append(')')

        return sb.toString()
    }

    override val priority: Int
        get() = PRIORITY_FUNCTION

    companion object
    {
        // Keyed by concrete class and shared across threads, so each subclass's constructor is
        // located once.
        private val ctorDict = ConcurrentHashMap<Class<*>,((String)->AbstractFunctionExpr)>()

        private fun findConstructor(c : Class<*>): (String) -> AbstractFunctionExpr
        {
            return ctorDict.getOrPut(c){ createConstructor(c) }
        }

        private fun createConstructor(c : Class<*>): (String) -> AbstractFunctionExpr
        {
            // Only public constructors are scanned. The first one that takes no arguments or a
            // single String wins.
            val constructors = c.constructors

            for(ct in constructors)
            {
                if(ct.parameterCount == 0)
                {
                    // A no-arg constructor ignores the requested name, so the clone keeps whatever
                    // name that constructor sets.
                    return { _ -> ct.newInstance() as AbstractFunctionExpr }
                }

                val cs = arrayOf(String::class.java)

                if(ct.parameterTypes.contentEquals(cs) )
                {
                    return {name -> ct.newInstance(name) as AbstractFunctionExpr }
                }
            }

            // Reached when the class has neither constructor shape.
            throw RuntimeException("not support")
        }
    }
}
