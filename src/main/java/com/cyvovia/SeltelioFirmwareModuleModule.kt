/*
 * Bridges React Native JavaScript to a charging station's web server. fetch sends one HTTP request
 * and resolves its promise with a status map. uploadFirmware and uploadFirmwareBackground stream a
 * firmware image to the station's /api/firmware endpoint, either as numbered chunks posted one
 * after another or gathered into one multipart body. Progress reaches JavaScript as
 * UPLOADING_FIRMWARE_STARTED, _PROGRESS, _FAILED and _COMPLETED device events, each carrying
 * stationAddress. Station traffic uses one of two OkHttp clients cached in fields: one that
 * accepts only a root certificate bundled as an asset, and one that accepts any certificate.
 */
package com.cyvovia

import android.content.Context
import android.content.res.AssetManager
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject

class SeltelioFirmwareModuleModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  private val TAG = "Tag.${SeltelioFirmwareModuleModule::class.simpleName}"
  /**
   * Built on first use by getSafeOkHttpClient and reused afterwards, so the timeout passed on that
   * first call stays in force for every later request, including the 30 seconds sendRequest asks
   * for.
   */
  private var client: OkHttpClient? = null
  /**
   * Cached the same way by getUnsafeOkHttpClient, separately from client, so each field keeps the
   * timeout of the call that first built it.
   */
  private var unsafeClient: OkHttpClient? = null

  /**
   * JavaScript finds the module among the native modules under this name.
   */
  override fun getName(): String {
    return "SeltelioFirmwareModule"
  }

  // fait une requete sur une chargers (station), via son webserver
  @ReactMethod
  fun fetch(options: ReadableMap, promise: Promise) {
    // The promise is resolved, not rejected, for every outcome of the HTTP exchange, including
    // network failures, so callers must test the success field. It is rejected only when building
    // the request throws here, for example when url or method is missing, the URL cannot be
    // parsed, or the certificate asset cannot be read.
    try {
      val url = options.getString("url") ?: throw IllegalArgumentException("url expected")
      val method = options.getString("method") ?: throw IllegalArgumentException("method expected")
      val headers = if (options.hasKey("headers")) options.getMap("headers") else null
      val body = options.getString("body") ?: ""
      // The value comes from timeoutSeconds and both client builders use it as seconds. It
      // defaults to 15 and only matters on the call that first builds the chosen cached client.
      val timeoutMillis =
        if (options.hasKey("timeoutSeconds")) options.getInt("timeoutSeconds") else 15
      val skipCertificateValidation =
        if (options.hasKey("skipCertificateValidation")) options.getBoolean("skipCertificateValidation") else false
      Log.d("SeltelioFirmwareModule", "fetch $method $url")

      val request = Request.Builder()
        .url(url)

      // OkHttp builders default to GET, so the get branch needs no call. Any method other than get
      // or post also ends up as a GET, and the body is ignored for it.
      when (method.lowercase()) {
        "get" -> {
        }

        "post" -> {
          // The body is sent as given, with no Content-Type, because toRequestBody is called
          // without a media type. A missing body option posts an empty body.
          request.post(body.toRequestBody())
        }
      }

      headers?.let {
        // Each value is turned into a header with toString, so values that are not strings are
        // sent in their toString form.
        for ((key, value) in it.entryIterator) {
          request.addHeader(key, value.toString())
        }
      }

      // This choice only decides which cached field is used; each client is built once, with the
      // timeout of whichever call comes first.
      val client = if (skipCertificateValidation) getUnsafeOkHttpClient(
        timeoutMillis
      ) else getSafeOkHttpClient(
        reactContext,
        "webserverrootcert.pem",
        timeoutMillis
      )

      // Send an empty User-Agent header
      request.addHeader("User-Agent", "")
      // Specify Accept header to get JSON response
      request.addHeader("Accept", "application/json")
      // Send an empty Accept-Encoding header
      request.addHeader("Accept-Encoding", "")

      // Because an Accept-Encoding header is already present, OkHttp does not add its own gzip
      // negotiation, so the body arrives as the station sends it. The call is enqueued, so the
      // React method returns at once and the promise is settled later on an OkHttp worker thread.
      client.newCall(request.build())
        .enqueue(object : Callback {
          override fun onResponse(call: Call, response: Response) {
            val statusCode = response.code
            // string() reads the whole body and closes it, so the response needs no separate
            // close.
            val responseBody = response.body?.string()
            val responseMap = WritableNativeMap()
            responseMap.putInt("statusCode", statusCode)
            if (statusCode in 200..299) {
              responseMap.putBoolean("success", true)

              // Parse JSON response body if available
              if (responseBody != null) {
                try {
                  // Only a top-level JSON object is converted. A JSON array or plain text makes
                  // this throw, and the body is then returned unchanged as a string in data.
                  val jsonObject = JSONObject(responseBody)
                  responseMap.putMap("data", convertJsonToMap(jsonObject))
                } catch (e: Exception) {
                  responseMap.putString("data", responseBody)
                }
              } else {
                responseMap.putNull("data")
              }
            } else {
              // For statuses outside 2xx the body is dropped and only the code reaches JavaScript.
              // For example, a 404 gives success false, errorType HTTP_ERROR and statusCode 404.
              responseMap.putBoolean("success", false)
              responseMap.putString("errorType", "HTTP_ERROR")
              responseMap.putString("message", "Failed to fetch with status code: $statusCode")
            }
            promise.resolve(responseMap)
          }

          override fun onFailure(call: Call, e: IOException) {
            // errorType is TIMEOUT_ERROR, SSL_ERROR, NETWORK_ERROR or UNKNOWN_ERROR. statusCode is
            // left out because no response was received.
            val errorType = determineErrorType(e)
            val responseMap = WritableNativeMap()
            responseMap.putBoolean("success", false)
            responseMap.putString("errorType", errorType)
            responseMap.putString("message", "Failed to fetch")
            promise.resolve(responseMap)
          }
        })

    } catch (e: Exception) {
      // Reached only for exceptions thrown while the request is being built, before anything is
      // enqueued.
      promise.reject(e)
    }
  }

  @ReactMethod
  fun uploadFirmware(options: ReadableMap, promise: Promise) {
    // Runs entirely on the calling thread: the download and every chunk upload use blocking
    // execute calls. Any exception, including a station reply outside 2xx, rejects the promise
    // with the code uploading failed.
    try {
      val firmwareDownLoadUrlStr = options.getString("firmwareDownloadUrl")
        ?: throw IllegalArgumentException("firmwareDownloadUrl expected")
      val stationAddress = options.getString("stationAddress")
        ?: throw IllegalArgumentException("stationAddress expected")
      val authenticationToken = options.getString("authenticationToken")
        ?: throw IllegalArgumentException("authenticationToken expected")
      // This reads the same firmwareDownloadUrl key, so the multipart part carries the full path
      // string as its file name.
      val fileName = options.getString("firmwareDownloadUrl")
        ?: throw IllegalArgumentException("filename expected")

      // getBoolean has no hasKey guard here, so multipartUpload must always be supplied.
      val multiPartUpload = options.getBoolean("multipartUpload")

      // stationAddress must include the scheme, because it is joined directly in front of
      // /api/firmware.
      val url = "$stationAddress/api/firmware"

      var inputStream: InputStream? = null
      var contentLength: Long = 0

      // A value starting with a slash is read as a file path on the device; any other value is
      // downloaded. Multipart mode is refused for downloads.
      val localFile = firmwareDownLoadUrlStr.startsWith("/")
      if ((multiPartUpload) && (!localFile)) {
        throw Exception("Multipart upload file should be stored local or in cache")
      }

      if (localFile) {
        // If the file is in local storage, read it from its path
        val file = File(firmwareDownLoadUrlStr)
        inputStream = FileInputStream(File(firmwareDownLoadUrlStr))
        contentLength = file.length()

        // use closes the file stream once upload returns or throws.
        inputStream.use { upload(multiPartUpload, inputStream, fileName, contentLength, url, stationAddress, promise) }
      } else {
        // download from internet...
        // so the platform's trusted roots apply, not the station's
        val client = OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
        // downloadFirmware has already rejected responses without Content-Length, so contentLength
        // is the size the server declared, and it drives both chunk size and chunk count.
        val responseBody = downloadFirmware(client, firmwareDownLoadUrlStr, authenticationToken)
        contentLength = responseBody!!.contentLength()
        // The download stream is read chunk by chunk while the chunks are posted, so in
        // single-part mode the image is never held in memory all at once.
        upload(multiPartUpload, responseBody.byteStream(), fileName, contentLength, url, stationAddress, promise)
      }
    } catch (e: Exception) {
      promise.reject("uploading failed", e)
    }
  }

  /**
   * Runs the download synchronously and returns the still-open body for the caller to stream. The
   * token is sent unchanged as the Authorization header value, with no scheme prefix added. Only a
   * 2xx reply that declares Content-Length is accepted; anything else throws, and uploadFirmware
   * turns that into a rejection.
   */
  private fun downloadFirmware(client: OkHttpClient, firmwareDownloadUrl: String, authenticationToken: String?): ResponseBody? {
    val response: Response =
      client.newCall(
        Request.Builder()
          .addHeader("Authorization", "$authenticationToken")
          .url(firmwareDownloadUrl).build()
      ).execute()
    if (response.code in 200..299) {
      if (response.header("Content-Length") != null) {
        return response.body
      } else {
        throw Exception("Could not determine content-lenght")
      }
    }
    throw Exception("Status code is bad, code:" + response.code)
  }

  /**
   * Posts the stream to the station and settles the promise on success. Events go STARTED once,
   * PROGRESS once per chunk read, then COMPLETED through sendCompletion. A failed chunk emits
   * FAILED in sendRequest and throws out of here before COMPLETED.
   */
  private fun upload(
    multiPartUpload: Boolean,
    byteStream: InputStream,
    fileName: String,
    contentLength: Long,
    url: String,
    stationAddress: String,
    promise: Promise
  ) {
    val eventData = Arguments.createMap().apply {
      putString("stationAddress", stationAddress)
    }
    sendEvent("UPLOADING_FIRMWARE_STARTED", eventData)

    // The multipart builder is filled and sent only when multiPartUpload is true.
    val mediaTypeMultiPart = "multipart/form-data".toMediaType()
    val bodyBuilder = MultipartBody.Builder().setType(mediaTypeMultiPart)

    // if multipart upload is enabled, set the buffer size 4 Mb
    val bufferSize = if (multiPartUpload) {
      // Multipart chunks are 4,096,000 bytes, so a 10,000,000-byte file is read in three chunks.
      1024 * 4000
    } // the number four is an arbitrary number
    else if (contentLength < 700 * 4) {
      (contentLength / 4).toInt()
    } else {
      // Single-part chunks are 700 bytes, or a quarter of the file when it is under 2,800 bytes,
      // so small files go out in four or five messages. For example, 2,000 bytes gives 500-byte
      // chunks.
      700
    }

    var fileBuffer = ByteArray(bufferSize)

    // Ceiling division: a 10,000-byte file with 700-byte chunks gives (10000 + 699) / 700 = 15
    // messages, and the last one holds 200 bytes.
    val totalMessages =
      ((contentLength + fileBuffer.size - 1) / fileBuffer.size).toInt()
    var bytesRead: Int
    var currentPart = 0

    bytesRead = readChunk(byteStream, fileBuffer)
    // readChunk returns 0 only once the stream is exhausted, and every earlier chunk is full, so
    // only the last chunk can be short.
    while (bytesRead > 0) {
      if (multiPartUpload) {
        // we can't read bytes into fileBuffer again because that will overwrite data in bodyBuilder
        val copy = fileBuffer.copyOf(bytesRead)
        // Each chunk becomes its own firmwarefile form part, so a 10,000,000-byte file yields
        // three parts with the same name in one body.
        bodyBuilder.addFormDataPart(
          "firmwarefile",
          fileName,
          copy.toRequestBody(mediaTypeMultiPart)
        )
      } else {
        // fileBuffer is fully overwritten, but fileBuffer may be too large to fill, use bytesRead as size too
        val copy = fileBuffer.copyOf(bytesRead)
        // Each chunk is sent and checked before the next read, so the station gets sequence
        // numbers strictly in order and a failure ends the loop.
        sendSinglepartRequest(
          url,
          contentLength,
          bytesRead,
          copy.toRequestBody(null),
          currentPart,
          totalMessages,
          stationAddress
        )
      }

      // send event to update progress bar
      val eventData = Arguments.createMap().apply {
        // In multipart mode these events track reading into memory; nothing reaches the station
        // until the single request after the loop.
        putString("total", totalMessages.toString())
        // sequence counts from 0, so the last event has sequence equal to total minus 1.
        putString("sequence", currentPart.toString())
        putString("stationAddress", stationAddress)
      }
      sendEvent("UPLOADING_FIRMWARE_PROGRESS", eventData)
      currentPart++
      bytesRead = readChunk(byteStream, fileBuffer)
    }

    if (multiPartUpload) {
      val firmwareRequestBody = bodyBuilder.build()
      // The whole multipart body is posted once, after every chunk is in memory.
      sendMultipartRequest(url, firmwareRequestBody, stationAddress)
    }

    // Reached only when no request threw, so COMPLETED and the resolve come after every chunk or
    // the multipart post has succeeded.
    sendCompletion(stationAddress, promise)
  }

  // a network stream may return fewer bytes than asked for: fill the buffer unless the stream ends
  private fun readChunk(byteStream: InputStream, buffer: ByteArray): Int {
    // Returns buffer.size except on the final call with data, which returns the bytes left, and 0
    // once nothing remains.
    var bytesRead = 0
    while (bytesRead < buffer.size) {
      val count = byteStream.read(buffer, bytesRead, buffer.size - bytesRead)
      // -1 marks the end of the stream; bytes already read in this call are still returned.
      if (count < 0) break
      bytesRead += count
    }
    return bytesRead
  }

  private fun sendSinglepartRequest(
    url: String,
    contentLength: Long,
    bytesRead: Int,
    requestBody: RequestBody,
    currentPart: Int,
    totalMessages: Int,
    stationAddress: String
  ) {
    // Each chunk carries the full size in Total-Length, its own size in Content-Length and its
    // position in Message. For the 10,000-byte example, the last request has Content-Length 200
    // and Message sequence= 14; total= 15.
    val firmwareRequest = Request.Builder()
      .url(url)
      .addHeader("User-Agent", "u")
      .addHeader("File-Type", "FirmwareFile")
      .addHeader("Total-Length", contentLength.toString())
      .addHeader("Content-Length", bytesRead.toString())
      .addHeader("Message", "sequence= ${currentPart}; total= ${totalMessages}")
      .post(requestBody)
      .build()
    sendRequest(firmwareRequest, stationAddress)
  }

  private fun sendMultipartRequest(url: String, requestBody: RequestBody, stationAddress: String) {
    // Content-Length comes from the built multipart body, whose length is known because every part
    // is an in-memory byte array.
    val firmwareRequest = Request.Builder()
      .url(url)
      .addHeader("User-Agent", "")
      .addHeader("File-Type", "FirmwareFile")
      .addHeader("Content-Length", requestBody.contentLength().toString())
      .post(requestBody)
      .build()
    sendRequest(firmwareRequest, stationAddress)
  }

  private fun sendRequest(firmwareRequest: Request, stationAddress: String) {
    // Always the bundled-root client, whatever fetch was told about skipping certificate
    // validation. The 30 applies only if this call is the one that builds the cached client.
    val client = getSafeOkHttpClient(reactContext, "webserverrootcert.pem", 30)
    val response = client.newCall(firmwareRequest).execute()
    // Closing first only releases the connection; the status code can still be read afterwards.
    response.close()
    // Connection errors from execute propagate as IOException without a FAILED event; only a reply
    // outside 2xx emits one here.
    if (response.code !in 200..299) {
      val eventData = Arguments.createMap().apply {
        putString("stationAddress", stationAddress)
      }
      sendEvent("UPLOADING_FIRMWARE_FAILED", eventData)
      throw Exception("Failed to upload, code: ${response.code}")
    }
  }

  /**
   * Emits to every JavaScript listener through RCTDeviceEventEmitter; params may be null.
   */
  internal fun sendEvent(eventName: String, params: WritableMap?) {
    Log.d("SeltelioFirmwareModule", "Sending event ${eventName} with params: ${params.toString()}")
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(eventName, params)
  }

  /**
   * Forwards caller-built params under the progress event name.
   */
  internal fun emitProgress(params: WritableMap) {
    sendEvent("UPLOADING_FIRMWARE_PROGRESS", params)
  }

  /**
   * The COMPLETED event is emitted before the promise resolves with the string Uploading done.
   */
  internal fun sendCompletion(stationAddress: String, promise: Promise) {
    val completedEventData = Arguments.createMap().apply {
      putString("stationAddress", stationAddress)
    }
    sendEvent("UPLOADING_FIRMWARE_COMPLETED", completedEventData)
    promise.resolve("Uploading done")
  }

  /**
   * Builds a trust manager whose only anchor is the one certificate read from the app's assets. A
   * missing asset or an unparsable certificate throws out of here to the caller.
   */
  private fun getCustomTrustManager(
    context: Context, certificateAssetName: String
  ): X509TrustManager {
    val assetManager: AssetManager = context.assets
    val inputStream: InputStream = assetManager.open(certificateAssetName)
    val certificateFactory: CertificateFactory = CertificateFactory.getInstance("X.509")
    val cert = certificateFactory.generateCertificate(inputStream)
    inputStream.close()
    // the chain is accepted only when it validates up to the bundled root certificate
    val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
    // load(null, null) sets up an empty in-memory keystore, which must happen before any entry can
    // be set.
    keyStore.load(null, null)
    keyStore.setCertificateEntry("root", cert)
    val trustManagerFactory =
      TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    trustManagerFactory.init(keyStore)
    // The default factory yields an X509TrustManager; first takes it.
    return trustManagerFactory.trustManagers.filterIsInstance<X509TrustManager>().first()
  }

  private fun getSafeOkHttpClient(
    context: Context, certificateAssetName: String, timeoutSeconds: Int
  ): OkHttpClient {
    // Returns the cached client when there is one, so context, certificate asset and timeout only
    // matter on the first call.
    if (client != null) {
      return client as OkHttpClient
    }

    val trustManagers = arrayOf<TrustManager>(
      getCustomTrustManager(
        context, certificateAssetName
      )
    )
    val builder = OkHttpClient.Builder()

    // If TLS setup throws, the stack trace is printed and the builder keeps OkHttp's default TLS
    // configuration.
    try {
      val sslContext = SSLContext.getInstance("SSL")
      sslContext.init(null, trustManagers, SecureRandom())
      val sslSocketFactory = sslContext.socketFactory
      builder.sslSocketFactory(
        sslSocketFactory, trustManagers[0] as X509TrustManager
      )
    } catch (e: Exception) {
      e.printStackTrace()
    }

    // trust is decided by the bundled root certificate, not by the host name
    val hostnameVerifier = HostnameVerifier { _, _ -> true }
    builder.hostnameVerifier(hostnameVerifier)
    // One value sets connect, write and read timeouts alike.
    client =
      builder.connectTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
        .writeTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
        .readTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS).build()

    return client as OkHttpClient
  }

  private fun getUnsafeOkHttpClient(timeoutSeconds: Int): OkHttpClient {
    // Kept in its own field, so building this client never replaces the bundled-root one.
    if (unsafeClient != null) {
      return unsafeClient as OkHttpClient
    }

    // accepts every certificate; only used when certificate validation is skipped on request
    val trustAllCerts = arrayOf<TrustManager>(object : X509TrustManager {
      override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
      }

      override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
      }

      override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    })
    // A second identical instance is handed to OkHttp together with the socket factory, which
    // OkHttp needs for its own certificate chain handling.
    val trustManager = object : X509TrustManager {
      override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
      }

      override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
      }

      override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    }
    val builder = OkHttpClient.Builder()

    try {
      val sslContext: SSLContext = SSLContext.getInstance("SSL")
      sslContext.init(null, trustAllCerts, SecureRandom())
      val sslSocketFactory: SSLSocketFactory = sslContext.getSocketFactory()
      builder.sslSocketFactory(
        sslSocketFactory, trustManager
      )
    } catch (
      e: Exception
    ) {
      e.printStackTrace()
    }

    val hostnameVerifier = HostnameVerifier { _, _ -> true }
    builder.hostnameVerifier(hostnameVerifier)
    // Cached after the first build, with the timeout of that first call.
    unsafeClient = builder.connectTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
      .writeTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
      .readTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS).build()
    return unsafeClient as OkHttpClient
  }

  /**
   * SocketTimeoutException extends InterruptedIOException, so it has to be matched first; listed
   * later, it would be reported as NETWORK_ERROR. Any other IOException, such as a reset
   * connection, becomes UNKNOWN_ERROR.
   */
  fun determineErrorType(exception: IOException): String {
    return when (exception) {
      is SocketTimeoutException -> "TIMEOUT_ERROR"
      is SSLException -> "SSL_ERROR"
      is NoRouteToHostException, is InterruptedIOException, is UnknownHostException, is ConnectException -> "NETWORK_ERROR"
      else -> "UNKNOWN_ERROR"
    }
  }

  /**
   * Recursively copies a JSON object into a bridge map, keeping nested objects and arrays as maps
   * and arrays. Long values become doubles because the bridge map has no long type, so integers
   * beyond 2^53 lose precision. JSONObject.NULL falls to the last branch and arrives as the string
   * null, not as a JavaScript null.
   */
  private fun convertJsonToMap(jsonObject: JSONObject): WritableMap {
    val map = WritableNativeMap()

    val iterator = jsonObject.keys()
    while (iterator.hasNext()) {
      val key = iterator.next()
      val value = jsonObject.get(key)
      when (value) {
        is JSONObject -> map.putMap(key, convertJsonToMap(value))
        is JSONArray -> map.putArray(key, convertJsonToArray(value))
        is Boolean -> map.putBoolean(key, value)
        is Int -> map.putInt(key, value)
        is Long -> map.putDouble(key, value.toDouble())
        is Double -> map.putDouble(key, value)
        is String -> map.putString(key, value)
        else -> map.putString(key, value.toString())
      }
    }
    return map
  }

  /**
   * Uses the same type mapping as convertJsonToMap, applied to each element in index order.
   */
  private fun convertJsonToArray(jsonArray: JSONArray): WritableArray {
    val array = WritableNativeArray()

    val length = jsonArray.length()
    for (i in 0 until length) {
      val value = jsonArray.get(i)
      when (value) {
        is JSONObject -> array.pushMap(convertJsonToMap(value))
        is JSONArray -> array.pushArray(convertJsonToArray(value))
        is Boolean -> array.pushBoolean(value)
        is Int -> array.pushInt(value)
        is Long -> array.pushDouble(value.toDouble())
        is Double -> array.pushDouble(value)
        is String -> array.pushString(value)
        else -> array.pushString(value.toString())
      }
    }
    return array
  }

  // event emitter set-up
  @ReactMethod
  fun addListener(eventName: String) {
  }

  /**
   * Like addListener, this does nothing; both exist so a JavaScript NativeEventEmitter can
   * subscribe and unsubscribe. Events are emitted whether or not anyone listens.
   */
  @ReactMethod
  fun removeListeners(count: Int) {
  }


  /**
   * Coroutine counterpart of sendRequest. The blocking execute runs on the IO dispatcher. FAILED
   * is emitted on the main dispatcher both when the connection throws and when the station answers
   * outside 2xx, before the exception reaches the caller.
   */
  internal suspend fun sendRequestBackground(request: Request, stationAddress: String, skipCertificateValidation: Boolean) {
    val client = if (skipCertificateValidation) getUnsafeOkHttpClient(
      30
    ) else getSafeOkHttpClient(
      reactContext,
      "webserverrootcert.pem",
      30
    )

    val response = try {
      withContext(Dispatchers.IO) {
        client.newCall(request).execute()
      }
    } catch (e: IOException) {
      val eventData = Arguments.createMap().apply {
        putString("stationAddress", stationAddress)
      }
      withContext(Dispatchers.Main) {
        sendEvent("UPLOADING_FIRMWARE_FAILED", eventData)
      }
      // The original IOException is kept as the cause.
      throw Exception("Network request failed - ${e.message}", e)
    }
    response.close()

    if (response.code !in 200..299) {
      val eventData = Arguments.createMap().apply {
        putString("stationAddress", stationAddress)
      }
      withContext(Dispatchers.Main) {
        sendEvent("UPLOADING_FIRMWARE_FAILED", eventData)
      }
      throw Exception("Failed to upload, code: ${response.code}")
    }
  }

  @ReactMethod
  fun uploadFirmwareBackground(options: ReadableMap, promise: Promise) {
    // Reads the options and emits STARTED synchronously, then returns while the upload continues
    // in a coroutine. The coroutine settles the promise; this catch rejects it only if reading
    // options or setup throws first.
    try {
      val firmwareDownLoadUrlStr = options.getString("firmwareDownloadUrl")
        ?: throw IllegalArgumentException("firmwareDownloadUrl expected")
      val stationAddress = options.getString("stationAddress")
        ?: throw IllegalArgumentException("stationAddress expected")
      val skipCertificateValidation =
        if (options.hasKey("skipCertificateValidation")) options.getBoolean("skipCertificateValidation") else false

      val fileName = options.getString("firmwareDownloadUrl")
        ?: throw IllegalArgumentException("fileName expected")

      val url = "$stationAddress/api/firmware"

      var contentLength: Long = 0

      // The value is used directly as a device file path; this method has no download branch.
      val file = File(firmwareDownLoadUrlStr)
      contentLength = file.length()
      val eventData = Arguments.createMap().apply {
        putString("stationAddress", stationAddress)
      }
      sendEvent("UPLOADING_FIRMWARE_STARTED", eventData)

      // Same sizing rule as single-part uploads: a 10,000-byte file gives 700-byte chunks and 15
      // in total.
      val bufferSize = if (contentLength < 700 * 4) {
        (contentLength / 4).toInt()
      } else {
        700
      }
      val totalChunks = ((contentLength + bufferSize - 1) / bufferSize).toInt()


      // GlobalScope ties the coroutine to no module lifecycle, so it keeps running after the React
      // method returns. Exceptions inside it reject the promise through the inner catch.
      GlobalScope.launch(Dispatchers.Main) {
        try {
          uploadChunksSequentially(
            file,
            totalChunks,
            bufferSize,
            skipCertificateValidation,
            fileName,
            url,
            contentLength,
            stationAddress,
            promise
          )
        } catch (e: Exception) {
          promise.reject("uploading failed", e)
        }
      }
    } catch (e: Exception) {
      promise.reject("uploading failed", e)
    }
  }


  /**
   * Reads the file on the IO dispatcher and posts it chunk by chunk, waiting for each
   * sendRequestBackground to finish before reading the next, so sequence numbers reach the station
   * in order. A thrown failure leaves the loop before COMPLETED and the resolve.
   */
  private suspend fun uploadChunksSequentially(
    file: File,
    chunkSize: Int,
    totalChunks: Int,
    stationAddress: String,
    url: String,
    contentLength: Long,
    skipCertificateValidation: Boolean,
    fileName: String,
    promise: Promise
  ) {

    withContext(Dispatchers.IO) {

      FileInputStream(file).use { fis ->
        var currentPart = 0
        var bytesSent: Long = 0
        // The loop stops once bytesSent reaches the recorded length or a read returns nothing. A
        // file that shrinks after its length was taken therefore ends early instead of looping
        // forever.
        while (bytesSent < contentLength) {
          val chunk = getChunk(fis, chunkSize)
          if (chunk.isEmpty()) {
            break
          }
          val firmwareRequest = Request.Builder()
            .url(url)
            .addHeader("User-Agent", "u")
            .addHeader("File-Type", "FirmwareFile")
            .addHeader("Total-Length", contentLength.toString())
            .addHeader("Content-Length", chunk.size.toString())
            .addHeader("Message", "sequence= ${currentPart}; total= ${totalChunks}")
            .post(chunk.toRequestBody(null))
            .build()
          // The qualified this picks the module, not the coroutine scope that withContext provides
          // as receiver.
          this@SeltelioFirmwareModuleModule.sendRequestBackground(firmwareRequest, stationAddress, skipCertificateValidation)

          // send event to update progress bar
          val progressEventData = Arguments.createMap().apply {
            putString("total", totalChunks.toString())
            putString("sequence", currentPart.toString())
            putString("stationAddress", stationAddress)
          }
          this@SeltelioFirmwareModuleModule.sendEvent("UPLOADING_FIRMWARE_PROGRESS", progressEventData)
          // Advances by the actual chunk size, which can be smaller than chunkSize on the final
          // read.
          bytesSent += chunk.size
          currentPart++
        }
      }

      val completedEventData = Arguments.createMap().apply {
        putString("stationAddress", stationAddress)
      }
      this@SeltelioFirmwareModuleModule.sendEvent("UPLOADING_FIRMWARE_COMPLETED", completedEventData)
      // Resolved from the IO dispatcher, after COMPLETED is emitted.
      promise.resolve("Uploading done")

    }
  }

  /**
   * Unlike readChunk, this makes a single read call, so a short read just yields a smaller chunk.
   * At end of file, read returns -1, which maxOf clamps to an empty array that stops the caller's
   * loop.
   */
  internal fun getChunk(fis: FileInputStream, chunkSize: Int): ByteArray {
    var chunkBytes = ByteArray(chunkSize)

    val bytesRead: Int = fis.read(chunkBytes)

    if (bytesRead < chunkSize) {
      // With chunkSize 700 and 200 bytes left this gives a 200-byte array; with nothing left, -1
      // becomes a length of 0.
      chunkBytes = chunkBytes.copyOf(maxOf(bytesRead, 0))
    }

    return chunkBytes
  }
}
