/*
 * Data type codes that index the compatibility rows and bits, plus a bit test.
 */
@file:JvmName("AbstractExprKt")

package kd.bos.olapServer.grammar.expr

const val DATA_TYPE_UNSURE = 0
const val DATA_TYPE_STRING = 1
const val DATA_TYPE_NUMBER = 2
const val DATA_TYPE_DATETIME = 3
const val DATA_TYPE_DATE = 4
const val DATA_TYPE_TIME = 5
const val DATA_TYPE_BOOLEAN = 6

fun Int.getBit(bitCount : Int) : Boolean
{
    // Example: 5.getBit(2) is true, because 0b101 has bit 2 set.
    return (this and (1 shl bitCount)) != 0
}
