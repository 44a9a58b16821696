package encoding

/**
 * Decodes Base32 text (RFC 4648 alphabet, as TOTP secrets are shared) into bytes. Padding, spaces
 * and case are ignored.
 */
class Base32Decoder private constructor() {

    fun decode(text: String): ByteArray {
        val clean = text.uppercase().filter { it != '=' && !it.isWhitespace() }
        val out = java.io.ByteArrayOutputStream()
        var buffer = 0
        var bits = 0
        for (c in clean) {
            val value = ALPHABET.indexOf(c)
            require(value >= 0) { "Not a Base32 character: $c" }
            buffer = (buffer shl 5) or value
            bits += 5
            if (bits >= 8) {
                bits -= 8
                out.write((buffer shr bits) and 0xFF)
            }
        }
        return out.toByteArray()
    }

    companion object {
        private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        private val instance = Base32Decoder()

        fun getInstance(): Base32Decoder = instance
    }
}
