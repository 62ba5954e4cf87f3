package com.selterio.anyfield.propertysurvey.ui

import com.selterio.anyfield.propertysurvey.model.Measurement

/** A candidate measurement for one tap with its hit score. */
internal data class Hit(
    val measurement: Measurement,
    val score: Float
)
