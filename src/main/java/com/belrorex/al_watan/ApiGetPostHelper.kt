/*
 * Sends an HTTP request, optionally carrying URL-encoded form parameters, and returns the response
 * body as a string. SendParams opens the connection, writes the body built by getPostDataString
 * when parameters are given, and reads the reply only on status 200 or 201. Any other status, or
 * any exception, leaves the default "{}" result.
 */
package com.belrorex.al_watan

import android.util.Log

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object ApiGetPostHelper {
    fun SendParams(reqURL: String, reqType: String, postDataParams: HashMap<String, String>?): String {


        // This value is returned unchanged on failure, so callers always get a non-null string.
        var jsonString: String = "{}"

        try {
            val conn = URL(reqURL).openConnection() as HttpURLConnection
            // Both timeouts are in milliseconds, so connecting and each read may wait up to seven
            // seconds.
            conn.readTimeout = 7000
            conn.connectTimeout = 7000
            conn.requestMethod = reqType
            conn.doInput = true
            conn.doOutput = true
            if(postDataParams != null)
            {
                val os: OutputStream? = conn.getOutputStream()
                val writer =
                    BufferedWriter(OutputStreamWriter(os, "UTF-8"))

                writer.write(getPostDataString(postDataParams))
                writer.flush()
                writer.close()
                os!!.close()
            }

            val responseCode: Int = conn.getResponseCode()
            Log.i("responseCode: ", responseCode.toString())

            // Bodies are read only for 200 and 201 responses, and error bodies are discarded.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                val input = BufferedReader(InputStreamReader(conn.inputStream, "UTF-8"), 8 * 1024)
                jsonString = input.use { it.readText() }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return jsonString
    }

    @Throws(UnsupportedEncodingException::class)
    private fun getPostDataString(params: HashMap<String, String>): String {
        val result = StringBuilder()
        var first = true
        // Pairs are joined with "&", and each key and value is UTF-8 form-encoded, so {"a":"x y"}
        // gives "a=x+y". Pair order follows HashMap iteration, and an empty map yields an empty
        // string.
        for ((key, value) in params) {
            if (first) first = false else result.append("&")
            result.append(URLEncoder.encode(key, "UTF-8"))
            result.append("=")
            result.append(URLEncoder.encode(value, "UTF-8"))
        }
        return result.toString()
    }


}
