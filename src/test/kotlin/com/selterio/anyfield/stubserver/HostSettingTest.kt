package com.selterio.anyfield.stubserver

import com.selterio.anyfield.template.TemplateDigest
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The host setting (JVM hosts file and trust store) reaches the replacement server from a Robolectric
// test, and the catalog's digests are the ones the app's TemplateDigest computes.
@RunWith(RobolectricTestRunner::class)
class HostSettingTest {
  @Before fun start() = StubServer.startOnce()

  private fun get(url: String): String = (URL(url).openConnection() as HttpsURLConnection).run {
    assertEquals(200, responseCode)
    inputStream.bufferedReader().use { it.readText() }
  }

  @Test
  fun templateCatalogDigestsMatchTheClientsCanonicalDigest() {
    val templates = JSONObject(get("https://templates.example/api/v1/anyfield/templates?clientVersionCode=138")).getJSONArray("templates")
    assertEquals(2, templates.length())
    for (index in 0 until templates.length()) {
      val entry = templates.getJSONObject(index)
      val base = "https://www.survey-portal.example/api/v1/anyfield/templates/${entry.getString("templateId")}/versions/${entry.getString("version")}"
      val version = JSONObject(get(base))
      assertEquals(entry.getString("digest"), TemplateDigest.serverDigest(version.getJSONObject("payload")))
      val runtime = get("$base/runtime")
      assertEquals(entry.getString("runtimeDigest"), TemplateDigest.serverDigest(JSONObject(runtime)))
      assertEquals(entry.getString("sourceDigest"), TemplateDigest.sourceDigest(version.getJSONObject("payload")))
      assertTrue(runtime.contains("\"sourceDigest\":\"${entry.getString("sourceDigest")}\""))
    }
  }
}
