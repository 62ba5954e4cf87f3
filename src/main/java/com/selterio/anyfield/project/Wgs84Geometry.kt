/*
 * Checks that a JSON geometry payload matches the requested feature type and lies in WGS84
 * longitude/latitude degrees, and returns nothing when it does. Any violation throws: require
 * gives IllegalArgumentException, while missing or mistyped keys throw JSONException and a bad
 * timestamp throws DateTimeParseException. The shared header checks run first, then the code
 * branches on the type, and the private extensions turn nested arrays into lists and range-check
 * each position.
 */
package com.selterio.anyfield.project

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object Wgs84Geometry {
    fun validate(type: String, raw: String) {
        val payload = JSONObject(raw)
        require(payload.optString("sourceCrs") == "EPSG:4326" && payload.optString("coordinateUnit") == "degree") {
            "空间坐标系必须明确为 WGS84 经纬度"
        }
        val accuracy = payload.optDouble("anchorAccuracyMeters", Double.NaN)
        // A missing accuracy falls back to NaN, which fails this range check, so the field is in
        // effect required.
        require(accuracy in 0.0..100.0) { "定位精度无效" }
        // The parsed value is discarded; the call only rejects a malformed timestamp.
        Instant.parse(payload.getString("locatedAt"))
        val coordinates = payload.getJSONArray("coordinates")
        when (type) {
            "point" -> {
                require(payload.getString("type") == "Point")
                coordinates.validateCoordinate()
            }
            "line" -> {
                require(payload.getString("type") == "LineString")
                require(coordinates.length() >= 2) { "线至少需要两个点" }
                coordinates.eachArray().forEachCoordinate()
            }
            "polygon" -> {
                require(payload.getString("type") == "Polygon")
                // Only the first ring is examined.
                val outerRing = coordinates.getJSONArray(0)
                // Closing repeats the first position, so a triangle A,B,C needs four entries:
                // A,B,C,A.
                require(outerRing.length() >= 4) { "面至少需要三个不同点" }
                val ring = outerRing.eachArray()
                // Closure is compared by serialized JSON text, not by numeric value.
                require(ring.first().toString() == ring.last().toString()) { "面必须闭合" }
                // The closing point is excluded before counting distinct positions, so A,B,A,A
                // gives {A,B}, size 2, and is rejected.
                require(ring.dropLast(1).map { it.toString() }.toSet().size >= 3) { "面至少需要三个不同点" }
                ring.forEachCoordinate()
            }
            else -> error("空间要素类型不受支持")
        }
    }

    private fun JSONArray.eachArray(): List<JSONArray> =
        (0 until length()).map { getJSONArray(it) }

    private fun List<JSONArray>.forEachCoordinate() = forEach { it.validateCoordinate() }

    // A coordinate is exactly [longitude, latitude] in degrees.
    private fun JSONArray.validateCoordinate() {
        require(length() == 2 && getDouble(0) in -180.0..180.0 && getDouble(1) in -90.0..90.0) { "WGS84 经纬度越界" }
    }
}
