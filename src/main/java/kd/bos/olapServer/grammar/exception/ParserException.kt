/*
 * Parser error holding type, character position and optional key text, copyable from
 * ScanCharException.
 */
package kd.bos.olapServer.grammar.exception

class ParserException(type: Int, val characterIndex: Int, val keyText: String?) :
    AbstractDragonException(type) {

    constructor(ex: ScanCharException) : this(ex.type, ex.idx, ex.char)

    constructor(type: Int, charIdx: Int) : this(type, charIdx, null)

}
