/*
 * Scanner error for one character or a run; idx defaults to 0, set afterwards.
 */
package kd.bos.olapServer.grammar.exception

class ScanCharException(val char: String, type: Int) : AbstractDragonException(type) {

    var idx: Int = 0

    constructor(chr: Char, type: Int) : this(chr.toString(), type)

    constructor(charArray: CharArray, type: Int) : this(String(charArray), type)
}
