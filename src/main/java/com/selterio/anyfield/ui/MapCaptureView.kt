package com.selterio.anyfield.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.location.Location
import android.view.View
import com.selterio.anyfield.PaperPalette
import java.time.Instant
import kotlin.math.cos
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * The map page's local vector surface (no base map): it draws the layer's saved features and the
 * current location fix, and captures a point, line or polygon in WGS84 from location fixes. Each
 * vertex is the fix at the moment it is added. Changes are reported as MapCaptureState.
 */
class MapCaptureView(context: Context) : View(context) {
    var onStateChanged: ((MapCaptureState) -> Unit)? = null

    /** "draw.point", "draw.line" or "draw.polygon"; another tool drops the geometry being drawn. */
    var tool: String = "draw.point"
        set(value) {
            if (field == value) return
            field = value
            cancel()
        }

    /** Saved geometries to show, as stored: WGS84 GeoJSON-style objects. */
    var features: List<JSONObject> = emptyList()
        set(value) {
            field = value
            invalidate()
        }

    private val vertices = mutableListOf<Location>()
    private var fix: Location? = null
    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 2.5f * density }

    val state: MapCaptureState
        get() = MapCaptureState(tool, vertices.size, canFinish())

    fun updateFix(location: Location) {
        fix = location
        invalidate()
    }

    /** Adds the fix as the next vertex; a point keeps only its latest fix. */
    fun addVertex(location: Location) {
        if (tool == "draw.point") vertices.clear()
        vertices += Location(location)
        changed()
    }

    /** Drops the geometry being drawn. */
    fun cancel() {
        vertices.clear()
        changed()
    }

    /**
     * The finished geometry as (type, JSON) for ProjectRepository.saveSpatialFeature, or null while
     * it is not complete. The accuracy is the worst of its vertices, the time that of the last.
     */
    fun finish(): Pair<String, String>? {
        if (!canFinish()) return null
        val coordinates = vertices.map { JSONArray().put(it.longitude).put(it.latitude) }
        val (type, geometry) = when (tool) {
            "draw.point" -> "point" to JSONObject().put("type", "Point").put("coordinates", coordinates.last())
            "draw.line" -> "line" to JSONObject().put("type", "LineString").put("coordinates", JSONArray(coordinates))
            else -> "polygon" to JSONObject().put("type", "Polygon")
                .put("coordinates", JSONArray().put(JSONArray(coordinates + coordinates.first())))
        }
        geometry
            .put("sourceCrs", "EPSG:4326")
            .put("coordinateUnit", "degree")
            .put("anchorAccuracyMeters", vertices.maxOf { it.accuracy.toDouble() })
            .put("locatedAt", Instant.ofEpochMilli(vertices.last().time).toString())
        vertices.clear()
        changed()
        return type to geometry.toString()
    }

    private fun canFinish(): Boolean = when (tool) {
        "draw.point" -> vertices.size == 1
        "draw.line" -> vertices.size >= 2
        "draw.polygon" -> vertices.map { it.longitude to it.latitude }.toSet().size >= 3
        else -> false
    }

    private fun changed() {
        invalidate()
        onStateChanged?.invoke(state)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(PaperPalette.field)
        paint.style = Paint.Style.FILL
        paint.color = PaperPalette.secondary
        paint.textSize = 13 * density
        canvas.drawText(fix?.let { "定位精度 ±${it.accuracy.toInt()} 米" } ?: "正在等待定位", 12 * density, 20 * density, paint)
        val shapes = features.map(::positions) + listOf(vertices.map { it.longitude to it.latitude })
        val all = shapes.flatten() + listOfNotNull(fix?.let { it.longitude to it.latitude })
        if (all.isEmpty()) return
        // An equirectangular view around the middle of what is shown, at least about 50 m across.
        val minX = all.minOf { it.first }
        val maxX = all.maxOf { it.first }
        val minY = all.minOf { it.second }
        val maxY = all.maxOf { it.second }
        val shrink = cos(Math.toRadians((minY + maxY) / 2))
        val span = max(max((maxX - minX) * shrink, maxY - minY), 0.0005)
        val scale = (minOf(width, height) - 48 * density) / span
        fun x(lon: Double) = (width / 2 + (lon - (minX + maxX) / 2) * shrink * scale).toFloat()
        fun y(lat: Double) = (height / 2 - (lat - (minY + maxY) / 2) * scale).toFloat()
        shapes.forEachIndexed { index, points ->
            paint.color = if (index == shapes.lastIndex) PaperPalette.accent else PaperPalette.secondary
            paint.style = Paint.Style.STROKE
            if (points.size > 1) {
                canvas.drawPath(Path().apply {
                    moveTo(x(points[0].first), y(points[0].second))
                    points.drop(1).forEach { lineTo(x(it.first), y(it.second)) }
                }, paint)
            }
            paint.style = Paint.Style.FILL
            points.forEach { canvas.drawCircle(x(it.first), y(it.second), 4 * density, paint) }
        }
        fix?.let {
            paint.color = Color.rgb(26, 115, 232)
            canvas.drawCircle(x(it.longitude), y(it.latitude), 6 * density, paint)
        }
    }

    private fun positions(geometry: JSONObject): List<Pair<Double, Double>> {
        fun JSONArray.position() = getDouble(0) to getDouble(1)
        fun JSONArray.positions() = (0 until length()).map { getJSONArray(it).position() }
        val coordinates = geometry.optJSONArray("coordinates") ?: return emptyList()
        return runCatching {
            when (geometry.optString("type")) {
                "Point" -> listOf(coordinates.position())
                "LineString" -> coordinates.positions()
                "Polygon" -> coordinates.getJSONArray(0).positions()
                else -> emptyList()
            }
        }.getOrDefault(emptyList())
    }
}
