/*
 * Immutable pair of an account identifier and its access token.
 */
package com.selterio.anyfield

data class AccountSession(val accountId: String, val accessToken: String)
