/*
 * Hashes text as UTF-8 bytes with MD5; ByteUtil turns the 16 digest bytes into 32 hex characters,
 * which are then lower-cased.
 */
package com.lantario.code.util

import java.security.MessageDigest

object MD5Utils {

    /**
     * 32 lower-case hex characters of the text's UTF-8 MD5.
     */
    fun MD5(text: String): String =
        ByteUtil.byteToHexString(MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))).lowercase()
}
