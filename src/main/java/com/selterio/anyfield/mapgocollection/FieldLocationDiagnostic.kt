package com.selterio.anyfield.mapgocollection

/**
 * The code string is also the exception message.
 */
class FieldLocationDiagnostic(val code: String) : IllegalStateException(code)
