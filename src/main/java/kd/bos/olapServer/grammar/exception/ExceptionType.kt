package kd.bos.olapServer.grammar.exception

/**
 * Codes carried in AbstractDragonException.type: 1-10 parser, 11-16 reference and type checks,
 * 17-20 runtime. Being const, they are inlined into callers, so changing one needs callers
 * recompiled.
 */
object ExceptionType {
    // parser
    const val RESERVED = 1                  // 保留
    const val UNPAIRED = 2                  // 不成对
    const val BAD_SIGN = 3                  // 非法标记
    const val BAD_TRANSFERED = 4            // 转义字符使用非法
    const val MISS_EXPR = 5                 // 遗漏表达式
    const val MISS_OP = 6                   // 遗漏操作符
    const val REDUNDANT_LB = 7              // 多余的左括号
    const val REDUNDANT_RB = 8              // 多余的右括号
    const val BAD_OP = 9                    // 不合法的操作符
    const val BAD_COMMA = 10                // 不合法的 , 号
    // parser->logicTransfer
    const val NOT_EXIST_REF = 11            // 引用不存在
    const val INVALID_REF = 12              // 非法引用
    const val NOT_EXIST_FUNC = 13           // 不存在的函数
    const val UNMATCHED_DATA_TYPE = 14      // 不匹配的数据类型(一般发生于算术运算时的操作对象为不可运算数据类型)
    const val UNMATCHED_PARAM_COUNT = 15    // 参数个数不匹配
    const val INCONSISTENT_DATA_TYPE = 16   // 数据类型不一致
    // run
    const val NOT_FOUND_VAR = 17            // 找不到变量
    const val DIVIDE_ZERO = 18              // 除零异常
    const val UNEXPECTED_PARAM_VALUE = 19           // 函数参数值异常
    const val RETURN_DATA_OUT_SCOPE = 20    // 函数返回结果超出范围
}
