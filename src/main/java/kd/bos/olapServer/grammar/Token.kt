/*
 * Carries one unit produced by Scanner: its raw text, its kind, and where in the formula it
 * starts.
 */
package kd.bos.olapServer.grammar

class Token {
    val text : String
    val type : TokenType
    /**
     * Zero-based index of the token's first character, which for strings also counts the skipped
     * escape backslashes.
     */
    val chrIdxAtFormula: Int

    constructor(text: String, type: TokenType, chrIdxAtFormula: Int) {
        this.text = text
        this.type = type
        this.chrIdxAtFormula = chrIdxAtFormula
    }

    override fun toString(): String {
        return text
    }

    enum class  TokenType {
        BLANK,
        PLUS,
        MINUS,
        MULTIPLY,
        DIVIDE,
        MOD,
        EQUAL,
        RELOP,
        LBRACKET,
        RBRACKET,
        COMMA,
        STRING,
        NUMBER,
        REFERENCE,
        IIF,
        IIF2,
        LOGIC,
        WORD
    }

}
