/*
 * Sends a file to a URL as a series of POST requests, reading each chunk in turn from one input
 * stream that stays open for the whole loop. After each request it emits a progress map on the
 * main thread, and when reading ends it signals completion through the caller's promise.
 */
package com.cyvovia

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

import java.io.File
import java.io.FileInputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun SeltelioFirmwareModuleModule.uploadChunksSequentially(
  file: File,
  totalChunks: Int,
  chunkSize: Int,
  skipCertificateValidation: Boolean,
  fileName: String,
  url: String,
  contentLength: Long,
  stationAddress: String,
  promise: Promise
) {

  FileInputStream(file).use { fileInputStream ->
    // The range is inclusive, but an empty chunk after the last one ends the file
    for (sequence in 0..totalChunks) {

      val chunk: ByteArray = getChunk(fileInputStream, chunkSize)
      // With totalChunks 3, sequences 0 to 2 are sent and the read at sequence 3 comes back empty.
      if (chunk.isEmpty()) {
        break
      }
      val body: RequestBody = chunk.toRequestBody()

      // The file name goes into the Message header only when certificate validation is skipped.
      val message = if (skipCertificateValidation) {
        "sequence= $sequence; total= $totalChunks; fileName= $fileName"
      } else {
        "sequence= $sequence; total= $totalChunks"
      }

      val request: Request = Request.Builder()
        .url(url)
        .post(body)
        .addHeader("User-Agent", "u")
        .addHeader("File-Type", "FirmwareFile")
        .addHeader("Total-Length", contentLength.toString())
        .addHeader("Content-Length", chunk.size.toString())
        .addHeader("Message", message)
        .build()

      sendRequestBackground(request, stationAddress, skipCertificateValidation)

      // Values are sent as strings.
      val updateData: WritableMap = Arguments.createMap().apply {
        putString("total", totalChunks.toString())
        putString("sequence", sequence.toString())
        putString("stationAddress", stationAddress)
      }

      withContext(Dispatchers.Main) {
        emitProgress(updateData)
      }
    }

    // This runs once, whether the loop ended by break or ran through the whole range.
    withContext(Dispatchers.Main) {
      sendCompletion(stationAddress, promise)
    }
  }
}
