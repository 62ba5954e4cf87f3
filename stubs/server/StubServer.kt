// Replacement server (stub, not part of the app): one HTTPS program, on port 443 of the loopback address
// that the build's JVM hosts file gives them, answering every placeholder host the app calls
// (www.survey-portal.example, service.example, api.example, templates.example, www.maker.example,
// www.field-service.example, www.help.example) and dispatching on the Host header. The routes live in
// one file per area (StubArea); state lives in StubStore.
// Start: StubServer.startOnce() from tests, or main() from the command line (see stubs/README.md).
package com.selterio.anyfield.stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONException
import org.json.JSONObject

/** The placeholder hosts named by the app. */
object StubHosts {
    const val PORTAL = "www.survey-portal.example"
    const val SERVICE = "service.example"
    const val API = "api.example"
    const val TEMPLATES = "templates.example"
    const val MAKER = "www.maker.example"
    const val FIELD_SERVICE = "www.field-service.example"
    const val HELP = "www.help.example"
}

/** One area of the server; it registers its routes when the server starts. */
interface StubArea {
    fun register(server: StubServer)
}

/** A refusal in the one error shape the app reads: {"error", "code", "details"}. */
class StubError(val status: Int, val code: String, message: String, val details: JSONObject = JSONObject()) :
    Exception(message)

class StubReply(
    val status: Int,
    val body: ByteArray,
    val contentType: String = "application/json; charset=utf-8",
    val headers: Map<String, String> = emptyMap(),
) {
    companion object {
        fun json(value: JSONObject, status: Int = 200, headers: Map<String, String> = emptyMap()) =
            StubReply(status, value.toString().toByteArray(Charsets.UTF_8), headers = headers)

        fun text(value: String, contentType: String = "application/json; charset=utf-8") =
            StubReply(200, value.toByteArray(Charsets.UTF_8), contentType)
    }
}

class StubCall(
    val store: StubStore,
    val method: String,
    val host: String,
    val path: String,
    val query: Map<String, String>,
    private val headers: Map<String, String>,
    val body: ByteArray,
    private val params: Map<String, String>,
) {
    fun header(name: String): String = headers[name.lowercase()].orEmpty()
    fun param(name: String): String = params.getValue(name)

    /** The bearer token sent, or "" when none. */
    fun bearer(): String = header("Authorization").takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim().orEmpty()

    fun json(): JSONObject = try {
        JSONObject(body.toString(Charsets.UTF_8))
    } catch (error: JSONException) {
        throw StubError(400, "INVALID_JSON", "请求内容不是有效的 JSON")
    }
}

class StubServer(val store: StubStore) {
    private class Route(val method: String, val hosts: Set<String>, val pattern: Regex, val names: List<String>, val handler: (StubCall) -> StubReply)

    private val routes = mutableListOf<Route>()
    private var server: HttpsServer? = null

    /** Adds a route; `{name}` in the path matches one path segment, read back with StubCall.param. */
    fun route(method: String, path: String, hosts: Set<String>, handler: (StubCall) -> StubReply) {
        val names = Regex("\\{([A-Za-z0-9]+)}").findAll(path).map { it.groupValues[1] }.toList()
        val pattern = Regex(path.split(Regex("\\{[A-Za-z0-9]+}")).joinToString("([^/]+)") { Regex.escape(it) })
        routes += Route(method, hosts, pattern, names, handler)
    }

    fun start(address: String, port: Int, keystore: File, password: String): StubServer {
        AREAS.forEach { it.register(this) }
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(keystore).use { load(it, password.toCharArray()) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password.toCharArray()) }
        val tls = SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(address, port), 64).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newFixedThreadPool(8) { task -> Thread(task, "anyfield-stub-server").apply { isDaemon = true } }
            createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
            start()
        }
        log("listening on $address:$port for ${AREAS.size} areas")
        return this
    }

    fun stop() {
        server?.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
        val path = exchange.requestURI.rawPath
        val reply = try {
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
            }
            val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
            val body = exchange.requestBody.readBytes()
            val candidates = routes.filter { host in it.hosts && it.pattern.matches(path) }
            val route = candidates.firstOrNull { it.method == exchange.requestMethod }
                ?: throw if (candidates.isEmpty()) StubError(404, "NOT_FOUND", "未找到：$path") else StubError(405, "METHOD_NOT_ALLOWED", "不支持的请求方法")
            val values = route.pattern.matchEntire(path)!!.groupValues.drop(1).map(::decode)
            val call = StubCall(store, exchange.requestMethod, host, path, query, headers, body, route.names.zip(values).toMap())
            // One request at a time works on the store, and each change is saved before the answer.
            synchronized(store) { route.handler(call).also { if (call.method != "GET") store.save() } }
        } catch (error: StubError) {
            StubReply.json(JSONObject().put("error", error.message).put("code", error.code).put("details", error.details), error.status)
        } catch (error: Exception) {
            val status = if (error is JSONException || error is IllegalArgumentException) 400 else 500
            log("${exchange.requestMethod} $host$path failed: $error")
            StubReply.json(JSONObject().put("error", error.message ?: "请求无效").put("code", if (status == 400) "INVALID_REQUEST" else "SERVER_ERROR").put("details", JSONObject()), status)
        }
        log("${exchange.requestMethod} $host$path -> ${reply.status}")
        exchange.responseHeaders.set("Content-Type", reply.contentType)
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
    }

    companion object {
        /** The areas served; parts that add endpoints add their area here. */
        val AREAS: List<StubArea> = listOf(AccountRoutes, BillingRoutes, AccessRoutes, TelemetryRoutes, TemplateRoutes, UpdateRoutes,
            ProjectRoutes, HouseRoutes, RecordRoutes, MapGoRoutes, MapGoNumberRoutes)

        private var running: StubServer? = null

        fun log(line: String) = println("[anyfield-stub] $line")

        private fun decode(value: String): String = URLDecoder.decode(value, Charsets.UTF_8)

        /** The loopback address the hosts file gives the placeholder hosts (the build picks one per build directory). */
        fun address(hostsFile: File): String =
            hostsFile.readLines().map { it.trim().split(Regex("\\s+")) }.firstOrNull { StubHosts.PORTAL in it }?.first()
                ?: error("$hostsFile does not name ${StubHosts.PORTAL}")

        /**
         * Starts the server once per JVM, in the system class loader, so every Robolectric sandbox shares
         * it. It takes the address from the JVM's hosts file and the certificate from its trust store, the
         * setting the build hands the tests (jdk.net.hosts.file, javax.net.ssl.trustStore).
         */
        @JvmStatic
        fun startOnce() {
            val system = ClassLoader.getSystemClassLoader()
            if (StubServer::class.java.classLoader !== system) {
                system.loadClass(StubServer::class.java.name).getMethod("startOnce").invoke(null)
                return
            }
            synchronized(this) {
                if (running != null) return
                val keystore = File(System.getProperty("javax.net.ssl.trustStore") ?: "target/stub-tls.p12")
                val password = System.getProperty("javax.net.ssl.trustStorePassword") ?: "anyfield-stub"
                val address = address(File(System.getProperty("jdk.net.hosts.file") ?: "target/stub-hosts"))
                running = try {
                    StubServer(StubStore(null)).start(address, 443, keystore, password)
                } catch (error: BindException) {
                    error("$address:443 is taken: stop the standalone replacement server before the tests ($error)")
                }
            }
        }

        /** Command line: [--data DIR] [--hosts FILE] [--port N] [--keystore FILE] [--password P]. */
        @JvmStatic
        fun main(args: Array<String>) {
            val options = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
            val store = StubStore(options["data"]?.let(::File))
            StubServer(store).start(
                address(File(options["hosts"] ?: "target/stub-hosts")),
                options["port"]?.toInt() ?: 443,
                File(options["keystore"] ?: "target/stub-tls.p12"),
                options["password"] ?: "anyfield-stub",
            )
            Thread.currentThread().join()
        }
    }
}
