/*
 * Separates photos from other attached files.
 */
package com.selterio.anyfield.propertysurvey.media

enum class GenericMediaKind { PHOTO, ATTACHMENT }
