package com.selterio.anyfield.project

import org.json.JSONObject

internal fun SpatialFeatureLink.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("mapPageId", mapPageId)
    .put("layerId", layerId)
    .put("surveyPageId", surveyPageId)
    .put("sectionId", sectionId)
    .put("recordRelationId", recordRelationId)
    .put("recordId", recordId)
    .put("geometryType", geometryType)
    .put("geometry", JSONObject(geometryJson))
