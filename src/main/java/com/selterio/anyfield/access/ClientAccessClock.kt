/*
 * Abstracts reading the current time, returned as a ClientAccessTime, behind one implementable
 * method.
 */
package com.selterio.anyfield.access

interface ClientAccessClock {
    fun now(): ClientAccessTime
}
