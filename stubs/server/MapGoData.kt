// Replacement server (stub, not part of the app): the collection (MapGo) projects the server ships, read
// from stubs/server-data/mapgo. projects.json lists each project with its invitation codes, its template
// package (a folder under templates/: template.json names one file per role) and its field tasks
// (tasks/*.json, dated in days from the day the server first lists them). The server fills each file's
// size, SHA-256 and download path, as a template publisher would.
package com.selterio.anyfield.stubserver

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

object MapGoData {
    val SHANGHAI: ZoneId = ZoneId.of("Asia/Shanghai")

    class TemplateFile(val role: String, val fileName: String, val bytes: ByteArray) {
        val sha256: String = StubStore.sha256(bytes)
    }

    class Template(val templateId: String, val version: Int, val files: List<TemplateFile>) {
        private fun json(role: String) = JSONObject(files.single { it.role == role }.bytes.toString(Charsets.UTF_8))

        /** The template manifest (mapgo.project-template/v1) with both configurations embedded. */
        fun manifest(): JSONObject = JSONObject()
            .put("schema", "mapgo.project-template/v1")
            .put("templateId", templateId)
            .put("version", version)
            .put("files", JSONArray(files.mapIndexed { index, file ->
                JSONObject().put("role", file.role).put("fileName", file.fileName).put("sizeBytes", file.bytes.size)
                    .put("sha256", file.sha256).put("downloadUrl", "/api/v1/mapgo/templates/$templateId/versions/$version/files/$index")
            }))
            .put("appConfiguration", json("appConfiguration"))
            .put("photoConfiguration", json("photoConfiguration"))

        /** The survey forms of the app configuration, by id. */
        val forms: Map<String, JSONObject> by lazy {
            json("appConfiguration").getJSONObject("Config_Survey").getJSONArray("Forms").objects().associateBy { it.getString("Id") }
        }
    }

    class Project(val projectId: String, val name: String, val template: Template, val invitations: List<JSONObject>, private val tasksFile: String) {
        /** The project's field tasks, dated from [today]. */
        fun tasks(today: LocalDate): List<JSONObject> = JSONArray(resource(tasksFile).toString(Charsets.UTF_8)).objects().map { row ->
            val booking = today.plusDays(row.getLong("day"))
            val task = JSONObject().put("taskId", row.getString("taskId")).put("number", row.getString("number"))
                .put("bookingDate", booking.toString()).put("slotName", row.getString("slotName"))
                .put("slotStart", row.getString("slotStart")).put("slotEnd", row.getString("slotEnd"))
                .put("contactName", row.getString("contactName")).put("contactPhone", row.getString("contactPhone"))
                .put("status", row.getString("status"))
                .put("assignedAt", today.plusDays(row.getLong("assignedDay")).atTime(8, 0).atZone(SHANGHAI).toInstant().toString())
                .put("completedAt", if (row.getString("status") == "done") booking.atTime(LocalTime.parse(row.getString("slotEnd"))).atZone(SHANGHAI).toInstant().toString() else JSONObject.NULL)
                .put("isRepeat", row.optBoolean("isRepeat"))
            if (row.has("address")) task.put("address", row.getString("address"))
            task
        }
    }

    private val templates = mutableMapOf<String, Template>()

    val projects: List<Project> by lazy {
        JSONArray(resource("projects.json").toString(Charsets.UTF_8)).objects().map { row ->
            val template = templates.getOrPut(row.getString("template")) { load(row.getString("template")) }
            Project(row.getString("projectId"), row.getString("name"), template, row.getJSONArray("invitations").objects(), row.getString("fieldTasks"))
        }
    }

    fun project(projectId: String): Project? = projects.firstOrNull { it.projectId == projectId }

    fun today(now: Instant = Instant.now()): LocalDate = now.atZone(SHANGHAI).toLocalDate()

    private fun load(folder: String): Template {
        val declared = JSONObject(resource("templates/$folder/template.json").toString(Charsets.UTF_8))
        return Template(declared.getString("templateId"), declared.getInt("version"), declared.getJSONArray("files").objects().map {
            TemplateFile(it.getString("role"), it.getString("fileName"), resource("templates/$folder/${it.getString("file")}"))
        })
    }

    private fun resource(path: String): ByteArray =
        StubServer::class.java.getResourceAsStream("/stubserver/mapgo/$path")?.use { it.readBytes() }
            ?: error("collection data missing: $path")
}
