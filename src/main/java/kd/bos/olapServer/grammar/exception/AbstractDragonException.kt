/*
 * Base error carrying a numeric type code; default message shows it.
 */
package kd.bos.olapServer.grammar.exception

abstract class AbstractDragonException(val type: Int, message: String?) : Exception(message) {

    constructor(type: Int) : this(type, "type: $type")
}
