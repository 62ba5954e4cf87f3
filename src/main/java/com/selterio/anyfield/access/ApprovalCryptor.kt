/*
 * Declares paired encrypt and decrypt operations over raw byte arrays.
 */
package com.selterio.anyfield.access

internal interface ApprovalCryptor {
    fun encrypt(clear: ByteArray): ByteArray
    fun decrypt(encrypted: ByteArray): ByteArray
}
