// Stand-in for the bank's update-manifest server: a local HTTP server that serves the manifest file
// it is given, under that file's name, e.g. http://localhost:8765/app-update.json, the address that
// app_update_manifest_url names. The file is read on every request.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class UpdateManifestServer(manifest: File, port: Int = 8765) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
        createContext("/${manifest.name}") { exchange ->
            val body = manifest.readBytes()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    override fun close() = server.stop(0)
}
