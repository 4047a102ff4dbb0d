/*
 * Converts between byte arrays and hex text. The and 0xFF mask keeps negative bytes to two digits,
 * so -1 gives "FF".
 */
package com.lantario.code.util

object ByteUtil {

    /**
     * Upper-case hex, two characters a byte: {0x01, 0xAB} gives "01AB".
     */
    fun byteToHexString(bytes: ByteArray): String =
        bytes.joinToString("") { String.format("%02X", it.toInt() and 0xFF) }

    /**
     * The bytes of a hex text such as "01ab" or "01 AB"; white space is left out.
     */
    fun hexToByteArray(hex: String): ByteArray =
        hex.filterNot { it.isWhitespace() }.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
