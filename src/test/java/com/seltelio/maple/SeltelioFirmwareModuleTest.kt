/*
 * Tests the firmware module's fetch and upload methods against MockWebServer stations over TLS,
 * checking what each request carried and which events were emitted. Each test instance gets the
 * module from the app context and records every event as its name plus the payload's sequence, if
 * it has one. The instance also owns the servers it starts; shutDown closes them and clears the
 * trust-store properties that internetHost sets. station serves the certificate the app bundles as
 * its root, while internetHost signs with a fresh root that it makes the JVM's default trust.
 * upload builds the options map, and received reassembles the uploaded bytes for comparison with
 * the file.
 */
package com.seltelio.maple

import com.facebook.react.bridge.ReadableMap
import com.seltelio.maple.FirmwareModuleExample.Companion.call
import com.seltelio.maple.FirmwareModuleExample.Companion.listen
import com.seltelio.maple.FirmwareModuleExample.Companion.module
import com.seltelio.maple.FirmwareModuleExample.Companion.toMap
import java.io.File
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import okhttp3.Protocol
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import okio.ByteString
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SeltelioFirmwareModuleTest {
  private val module = module()
  /**
   * Appends are synchronized because events may be emitted from the module's worker threads. Tests
   * read the list only after the promise has settled.
   */
  private val events = mutableListOf<String>()
  private val servers = mutableListOf<MockWebServer>()

  init {
    // A progress event with sequence 2 is recorded as UPLOADING_FIRMWARE_PROGRESS 2. An event
    // without a sequence key gives just its name, because the stub map's getString returns null
    // and listOfNotNull drops it.
    listen(module) { name, data -> synchronized(events) { events += listOfNotNull(name, data.getString("sequence")).joinToString(" ") } }
  }

  @After
  fun shutDown() {
    servers.forEach { it.shutdown() }
    // Cleared even when internetHost was not called; otherwise a later test's default trust would
    // still point at this test's temporary store.
    listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword").forEach(System::clearProperty)
  }

  /** A station over TLS and HTTP/1.1: by default with the placeholder certificate that the app bundles as its root. */
  private fun station(certificate: HeldCertificate = bundled, vararg responses: MockResponse) = MockWebServer().also {
    // false means the server is not a tunnelling proxy, so requests arrive directly over TLS.
    it.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
    // With HTTP/1.1 only, the requests on one connection get sequenceNumber 0, 1, 2 and so on,
    // which received checks.
    it.protocols = listOf(Protocol.HTTP_1_1)
    // Responses are served in enqueue order, one per request. A request beyond them gets no
    // response.
    responses.forEach(it::enqueue)
    it.start()
    servers += it
  }

  /** A host on the internet: its certificate comes from a root that the platform trusts, not from the bundled one. */
  private fun internetHost(vararg responses: MockResponse): MockWebServer {
    // certificateAuthority(0) makes a root that may sign leaf certificates but no intermediate
    // authorities.
    val root = HeldCertificate.Builder().certificateAuthority(0).build()
    val roots = File.createTempFile("roots", ".p12").apply { deleteOnExit() }
    // load(null, null) creates an empty store before the root is added as a trusted certificate
    // entry.
    KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("root", root.certificate) }
      .store(roots.outputStream(), "roots".toCharArray())
    // Makes the JVM's default trust accept this root, so the download host's certificate is valid
    // to the platform, not to the bundled root.
    System.setProperty("javax.net.ssl.trustStore", roots.path)
    System.setProperty("javax.net.ssl.trustStorePassword", "roots")
    // The leaf names localhost so that a hostname check against the server's URL succeeds.
    return station(HeldCertificate.Builder().addSubjectAlternativeName("localhost").signedBy(root).build(), *responses)
  }

  /**
   * count responses with the body {}, one for each upload request the test expects.
   */
  private fun ok(count: Int) = Array(count) { MockResponse().setBody("{}") }

  private fun options(json: String) = toMap(JSONObject(json))

  /**
   * Byte i is i*7 cut to a byte, so the content varies and a misplaced part fails the comparison.
   * For example, byte 37 is 259, which wraps to 3.
   */
  private fun firmware(size: Int) = File.createTempFile("firmware", ".bin").apply {
    deleteOnExit()
    writeBytes(ByteArray(size) { (it * 7).toByte() })
  }

  /**
   * more must begin with a comma, because it is spliced in just before the closing brace, after
   * multipartUpload.
   */
  private fun upload(method: String, file: String, server: MockWebServer, more: String = "") =
    call(module, method, options("""{"firmwareDownloadUrl":"$file","stationAddress":"${address(server)}","authenticationToken":"Bearer t","multipartUpload":false$more}"""))

  /**
   * server.url("/") ends with a slash, which is trimmed. Every request is then expected at
   * /api/firmware under that address.
   */
  private fun address(server: MockWebServer) = server.url("/").toString().trimEnd('/')

  /** The bytes of each request the station took, in order, checking each request's Message header and that all came on one connection. */
  private fun received(server: MockWebServer, requests: Int, message: (Int) -> String): ByteArray {
    val bytes = Buffer()
    repeat(requests) {
      // If a request does not arrive within 5 seconds, !! fails the test with a
      // NullPointerException.
      val request = server.takeRequest(5, TimeUnit.SECONDS)!!
      assertEquals("/api/firmware", request.path)
      assertEquals(message(it), request.getHeader("Message"))
      // sequenceNumber is the request's index on its connection, so 0, 1, 2 and so on shows that
      // one connection carried them all.
      assertEquals(it, request.sequenceNumber)
      bytes.write(request.body.readByteArray())
    }
    // Joining the bodies in arrival order gives back the file only if the parts were sent in order
    // and none was lost.
    return bytes.readByteArray()
  }

  /**
   * For example, progress(2) is STARTED, PROGRESS 0, PROGRESS 1, COMPLETED, in the form that init
   * records.
   */
  private fun progress(chunks: Int) = listOf("UPLOADING_FIRMWARE_STARTED") +
    List(chunks) { "UPLOADING_FIRMWARE_PROGRESS $it" } + "UPLOADING_FIRMWARE_COMPLETED"

  @Test
  fun fetchGetConvertsJsonBody() {
    // The body mixes a nested object, a boolean and an array of an int, a string and an object, so
    // that each conversion is checked.
    val server = station(bundled, MockResponse().setBody("""{"name":"st","power":{"kw":22,"on":true},"phases":[1,"two",{"a":2.5}]}"""))
    val result = call(module, "fetch", options("""{"url":"${server.url("/api/status")}","method":"GET"}""")).value as ReadableMap
    assertEquals(200, result.getInt("statusCode"))
    assertTrue(result.getBoolean("success"))
    val data = result.getMap("data")
    assertEquals("st", data.getString("name"))
    assertTrue(data.getMap("power").getBoolean("on"))
    // The cast to Map works because the stub map is a HashMap. The array comes back as a list,
    // with 1 as an Int and 2.5 as a Double.
    assertEquals(listOf(1, "two", mapOf("a" to 2.5)), (data as Map<*, *>)["phases"])
    assertEquals("GET", server.takeRequest().method)
  }

  @Test
  fun fetchPostSendsBodyAndHeaders() {
    val server = station(bundled, MockResponse().setBody("plain"))
    val result = call(module, "fetch", options("""{"url":"${server.url("/api/config")}","method":"POST","body":"{\"a\":1}","headers":{"X-Token":"abc"}}""")).value as ReadableMap
    // A body that is not JSON comes back as a plain string under data.
    assertEquals("plain", result.getString("data"))
    val request = server.takeRequest()
    assertEquals("POST", request.method)
    assertEquals("{\"a\":1}", request.body.readUtf8())
    assertEquals("abc", request.getHeader("X-Token"))
    // Accept is expected even though the options set only X-Token.
    assertEquals("application/json", request.getHeader("Accept"))
  }

  @Test
  fun fetchErrors() {
    // An HTTP error status still resolves the promise, with success false and an errorType.
    val failing = station(bundled, MockResponse().setResponseCode(404))
    val httpError = call(module, "fetch", options("""{"url":"${failing.url("/api/x")}","method":"GET"}""")).value as ReadableMap
    assertEquals(404, httpError.getInt("statusCode"))
    assertEquals(false, httpError.getBoolean("success"))
    assertEquals("HTTP_ERROR", httpError.getString("errorType"))

    // A fresh self-signed certificate, not from the bundled root, fails unless validation is
    // skipped.
    val stranger = station(HeldCertificate.Builder().build(), MockResponse().setBody("{}"))
    val pinned = call(module, "fetch", options("""{"url":"${stranger.url("/")}","method":"GET"}""")).value as ReadableMap
    assertEquals("SSL_ERROR", pinned.getString("errorType"))
    val skipped = call(module, "fetch", options("""{"url":"${stranger.url("/")}","method":"GET","skipCertificateValidation":true}""")).value as ReadableMap
    assertTrue(skipped.getBoolean("success"))

    // The server is started and then shut down, so its port refuses connections.
    val closed = station().apply { shutdown() }
    val refused = call(module, "fetch", options("""{"url":"${closed.url("/")}","method":"GET"}""")).value as ReadableMap
    assertEquals("NETWORK_ERROR", refused.getString("errorType"))

    val noUrl = call(module, "fetch", options("""{"method":"GET"}"""))
    // A missing url rejects the promise, unlike the failures above, which resolve with an
    // errorType.
    assertEquals("url expected", noUrl.error!!.message)
  }

  @Test
  fun uploadFirmwareSendsFileInParts() {
    val file = firmware(1001)
    // Five responses are queued because the file is expected in five requests, numbered 0 to 4 of
    // 5.
    val server = station(bundled, *ok(5))
    assertEquals("Uploading done", upload("uploadFirmware", file.path, server).value)
    assertArrayEquals(file.readBytes(), received(server, 5) { "sequence= $it; total= 5" })
    assertEquals(progress(5), events)
  }

  @Test
  fun uploadFirmwareMultipartAndFromDownloadUrl() {
    val file = firmware(3000)
    val station = station(bundled, *ok(1))
    // With multipartUpload true, the whole file goes in one multipart request, so one response is
    // enough.
    assertEquals("Uploading done", upload("uploadFirmware", file.path, station, ""","multipartUpload":true""").value)
    val multipart = station.takeRequest()
    assertTrue(multipart.getHeader("Content-Type")!!.startsWith("multipart/form-data"))
    // An index above 0 means the file's bytes appear after the part headers, not at the start of
    // the body.
    assertTrue(multipart.body.indexOf(ByteString.of(*file.readBytes())) > 0)

    // the download arrives in small reads, yet each part but the last fills the buffer
    val download = internetHost(MockResponse().setBody(Buffer().write(file.readBytes())).throttleBody(64, 5, TimeUnit.MILLISECONDS))
    val target = station(bundled, *ok(5))
    // The firmware source is now the download host's URL; its content must reach target in the
    // same five requests as the local file.
    assertEquals("Uploading done", upload("uploadFirmware", "${download.url("/files/firmware.bin")}", target).value)
    // The authentication token is sent to the download host as well.
    assertEquals("Bearer t", download.takeRequest().getHeader("Authorization"))
    assertArrayEquals(file.readBytes(), received(target, 5) { "sequence= $it; total= 5" })
  }

  @Test
  fun uploadFirmwareErrors() {
    // The station answers the first part with 500, so the promise rejects naming that status, and
    // FAILED follows STARTED with no progress event.
    val server = station(bundled, MockResponse().setResponseCode(500))
    val failed = upload("uploadFirmware", firmware(1000).path, server)
    assertTrue(failed.error!!.message!!.contains("500"))
    assertEquals(listOf("UPLOADING_FIRMWARE_STARTED", "UPLOADING_FIRMWARE_FAILED"), events)

    // A chunked response has no Content-Length, and the part-by-part upload rejects with a message
    // naming it.
    val chunked = internetHost(MockResponse().setChunkedBody("firmware", 3))
    assertTrue(upload("uploadFirmware", "${chunked.url("/files/f")}", chunked).error!!.message!!.contains("content-lenght"))
    // A multipart upload needs a local file, so a URL source rejects.
    val remote = upload("uploadFirmware", "${chunked.url("/files/f")}", chunked, ""","multipartUpload":true""")
    assertTrue(remote.error!!.message!!.startsWith("Multipart upload file should be stored local"))
  }

  @Test
  fun uploadFirmwareBackgroundSendsWholeFile() {
    val file = firmware(1001)
    val server = station(bundled, *ok(5))
    assertEquals("Uploading done", upload("uploadFirmwareBackground", file.path, server).value)
    assertArrayEquals(file.readBytes(), received(server, 5) { "sequence= $it; total= 5" })
    assertEquals(progress(5), events)
  }

  @Test
  fun uploadFirmwareBackgroundSkippingValidationNamesFile() {
    val file = firmware(2000)
    // The certificate is not from the bundled root, so it is accepted only because validation is
    // skipped; the 2000-byte file is expected in four requests.
    val server = station(HeldCertificate.Builder().build(), *ok(4))
    assertEquals("Uploading done", upload("uploadFirmwareBackground", file.path, server, ""","skipCertificateValidation":true""").value)
    // With validation skipped, each Message header also names the file's path.
    assertArrayEquals(file.readBytes(), received(server, 4) { "sequence= $it; total= 4; fileName= ${file.path}" })
  }

  @Test
  fun uploadFirmwareBackgroundStationFails() {
    val server = station(bundled, MockResponse().setResponseCode(500))
    val result = upload("uploadFirmwareBackground", firmware(1000).path, server)
    assertTrue(result.error!!.message!!.contains("500"))
    assertEquals(listOf("UPLOADING_FIRMWARE_STARTED", "UPLOADING_FIRMWARE_FAILED"), events)
  }

  companion object {
    /**
     * The bundled root certificate and the station key are decoded into the one identity that
     * station() serves. The paths are relative to the project root, where the tests run.
     */
    val bundled: HeldCertificate = HeldCertificate.decode(
      File("src/main/assets/webserverrootcert.pem").readText() + File("stubs/station/station-key.pem").readText()
    )
  }
}
