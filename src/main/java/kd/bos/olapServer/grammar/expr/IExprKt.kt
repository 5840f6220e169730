@file:JvmName("IExprKt")

package kd.bos.olapServer.grammar.expr

//值
const val PRIORITY_VALUE = 99

// SQL函数
const val PRIORITY_FUNCTION = 90

//负数符号
const val PRIORITY_NEGATIVE = 30

// 乘除法
const val PRIORITY_MULTIPLY_DIVIDE = 21

// 加减法
const val PRIORITY_PLUS_MINUS = 20

// 大于小于
const val PRIORITY_LARGER_LESS = 11

// 等于和不等于
const val PRIORITY_EQ_OR_NOT = 10

// and，xor
const val PRIORITY_LOGIC = 9

// or, 比 and 低一级
const val PRIORITY_LOGIC_OR = 8

/**
 * Same value as PRIORITY_LOGIC_OR, so encode treats both as one level.
 */
const val PRIORITY_IIF2 = 8

// iif 函数
const val PRIORITY_IIF = 7
