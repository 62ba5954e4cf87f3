/*
 * Takes the largest all-digit suffix among numbers with the prefix, adds one, and zero-pads the
 * result; the count starts at 1.
 */
package com.selterio.anyfield.propertysurvey.domain

/** Generates the next object number for the given prefix. */
object ObjectNumberRule {
    fun next(prefix: String, digits: Int, existing: List<String>): String {
        require(digits in 1..12)
        val next = existing.asSequence()
            .filter { it.startsWith(prefix) }
            .map { it.removePrefix(prefix) }
            .filter { it.isNotEmpty() && it.all(Char::isDigit) }
            .mapNotNull { it.toLongOrNull() }
            .maxOrNull()
            ?.plus(1) ?: 1L
        // With digits 3 and existing "A999", next is 1000, so this throws.
        require(next.toString().length <= digits) { "编号已达到设置的位数，请调整编号规则" }
        return prefix + next.toString().padStart(digits, '0')
    }
}
