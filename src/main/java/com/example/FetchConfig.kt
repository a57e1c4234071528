package com.example

import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the blocking request on Dispatchers.IO and returns the body only for HTTP 200; other
 * statuses give null, while network errors throw to the caller. The connection is closed either way.
 */
suspend fun fetchConfig(baseUrl: String): String? = withContext(Dispatchers.IO) {
    val url = URL(baseUrl + AppSecurity.CONFIG_PATH)
    val connection = (url.openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        setRequestProperty("X-App-Token", "#")
        setRequestProperty("X-Device", Build.MODEL)
        setRequestProperty("X-Android", Build.VERSION.RELEASE)
        // Connecting and reading each get up to 8000 ms.
        connectTimeout = 8000
        readTimeout = 8000
    }

    try {
        if (connection.responseCode == HttpURLConnection.HTTP_OK) {
            connection.inputStream.bufferedReader().use { it.readText() }
        } else {
            null
        }
    } finally {
        connection.disconnect()
    }
}
