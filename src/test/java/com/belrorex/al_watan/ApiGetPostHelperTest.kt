/*
 * Tests ApiGetPostHelper.SendParams against a loopback HTTP server that the test owns. The server
 * records each request body in a queue so that a test can check the form encoding. It replies with
 * the status code written in the request path, so the status used by url(n) decides which outcome
 * SendParams sees.
 */
package com.belrorex.al_watan

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue

@RunWith(RobolectricTestRunner::class)
class ApiGetPostHelperTest {
    /**
     * This is a blocking queue, so take() waits until the server thread has stored the body, and
     * the assertion cannot run ahead of the handler.
     */
    private val bodies = LinkedBlockingQueue<String>()

    // Answers each request with the status that its path names, and a body that names the path.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            bodies.add(exchange.requestBody.readBytes().decodeToString())
            val reply = "{\"path\":\"${exchange.requestURI.path}\"}".toByteArray()
            // For example, the path "/201" loses its slash and gives status 201.
            exchange.sendResponseHeaders(exchange.requestURI.path.drop(1).toInt(), reply.size.toLong())
            exchange.responseBody.write(reply)
            exchange.close()
        }
        start()
    }

    /**
     * Port 0 at creation lets the OS pick a free port, and address.port reads back the real one.
     */
    private fun url(status: Int) = "http://127.0.0.1:${server.address.port}/$status"

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun postsFormEncodedParamsAndReturnsTheBodyOn200() {
        assertEquals("{\"path\":\"/200\"}", ApiGetPostHelper.SendParams(url(200), "POST", hashMapOf("a" to "1", "b" to "x y")))
        // The space in "x y" arrives encoded as '+', and the pairs are joined with '&'.
        assertEquals("a=1&b=x+y", bodies.take())
    }

    @Test
    fun nullParamsSendNoBodyAnd201IsRead() {
        assertEquals("{\"path\":\"/201\"}", ApiGetPostHelper.SendParams(url(201), "POST", null))
        // With null params the server still gets a request, but its body is empty.
        assertEquals("", bodies.take())
    }

    @Test
    fun otherStatusOrRefusedConnectionGivesEmptyObject() {
        assertEquals("{}", ApiGetPostHelper.SendParams(url(500), "POST", HashMap()))
        // After the stop, the next call is refused, and it maps to the same "{}" as the 500 reply.
        server.stop(0)
        assertEquals("{}", ApiGetPostHelper.SendParams(url(200), "POST", HashMap()))
    }
}
