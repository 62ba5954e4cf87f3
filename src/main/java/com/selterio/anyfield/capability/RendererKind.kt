/*
 * Lists the four renderer kinds a LocalCapability can name in its renderer field.
 */
package com.selterio.anyfield.capability

enum class RendererKind {
    SURVEY,
    MAP,
    PAGE,
    PROPERTY_SURVEY_PAGE,
}
