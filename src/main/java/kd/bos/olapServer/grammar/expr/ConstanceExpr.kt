/*
 * Literal node that returns a fixed value and prints a fixed text. Its priority is PRIORITY_VALUE,
 * which is higher than every operator priority, so binary encode never brackets it.
 * acceptAndCreate maps keyword spellings onto three shared instances.
 */
package kd.bos.olapServer.grammar.expr

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.exception.ExecuteException

class ConstanceExpr(
    private val name : String,
    private val value : Any?,
    override val returnDataType: Int
) : AbstractExpr()
{
    override val priority: Int get() = PRIORITY_VALUE

    override fun encode(): String
    {
        return name
    }

    @Throws(ExecuteException::class)
    override fun execute(ctx: IExecuteContext): Any?
    {
        return value
    }

    companion object
    {
        @JvmStatic
        fun acceptAndCreate(name: String): ConstanceExpr?
        {
            // Only all-upper or all-lower spellings match, so "True" returns null. Text is
            // canonicalised: "TRUE" encodes back as "true".
            return when (name)
            {
                "TRUE","true"->TRUE
                "FALSE","false"->FALSE
                "NULL","null"->NULL
                else -> null
            }
        }


        @JvmField
        val TRUE = ConstanceExpr("true", true, DATA_TYPE_BOOLEAN)
        @JvmField
        val FALSE = ConstanceExpr("false", false, DATA_TYPE_BOOLEAN)
        // Carries no value, so its type is DATA_TYPE_UNSURE.
        @JvmField
        val NULL = ConstanceExpr("NULL", null, DATA_TYPE_UNSURE)
    }
}
