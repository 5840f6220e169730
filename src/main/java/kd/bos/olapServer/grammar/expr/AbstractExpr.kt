/*
 * Base for every expression node. It keeps the node's formula position and checks data types
 * against a shared compatibility table.
 */
package kd.bos.olapServer.grammar.expr

abstract class AbstractExpr : IExpr
{
    override var charIndexAtFormula = 0

    companion object
    {
        // 行：期望的数据类型；位：可兼容的实际数据类型
        private val COMPATIBILITY : IntArray = intArrayOf(
                0b1111111,
                0b1111111,
                0b0111101,
                0b0111001,
                0b0011001,
                0b0101001,
                0b1000001,
        )

        @JvmStatic
        protected fun isDataTypeCompatible(expected : Int,real : Int) : Boolean
        {
                // Reads bit real of row expected, so expected must be a valid row index from 0 to
                // 6.
                return COMPATIBILITY[expected].getBit(real)
            }

    }

}
