package com.example

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.lang.reflect.Proxy
import java.security.MessageDigest

object AppSecurity {

    /**
     * Each value is XORed with 0x5E, kept as its low byte, and the resulting byte array is decoded
     * as UTF-8.
     */
    private fun obf(vararg bytes: Int): String {
        return bytes.map { (it xor 0x5E).toByte() }.toByteArray().toString(Charsets.UTF_8)
    }

    /**
     * A getter with no backing field, so the text is rebuilt from the byte list on every read.
     */
    val BASE_URL: String
        get() = obf(0x36, 0x2A, 0x2A, 0x2E, 0x2D, 0x64, 0x71, 0x71, 0x3F, 0x2E, 0x37, 0x70, 0x2A, 0x2B, 0x2C, 0x3C, 0x31, 0x32, 0x37, 0x2A, 0x3B, 0x70, 0x26, 0x27, 0x24, 0x71)

    val CONFIG_PATH: String
        get() = obf(0x32, 0x37, 0x2A, 0x3B, 0x3D, 0x32, 0x31, 0x2B, 0x3A, 0x71, 0x3D, 0x31, 0x30, 0x38, 0x37, 0x39)

    val VERIFY_PATH: String
        get() = obf(0x71, 0x32, 0x37, 0x2A, 0x3B, 0x3D, 0x32, 0x31, 0x2B, 0x3A, 0x71, 0x28, 0x3B, 0x2C, 0x37, 0x38, 0x27, 0x79, 0x31, 0x3B, 0x27, 0x7B)

    val VERIFY_NO_SLASH_PATH: String
        get() = obf(0x32, 0x37, 0x2A, 0x3B, 0x3D, 0x32, 0x31, 0x2B, 0x3A, 0x71, 0x28, 0x3B, 0x2C, 0x37, 0x38, 0x27, 0x79, 0x31, 0x3B, 0x27, 0x7B)

    val GETKEY_URL: String
        get() = obf(0x36, 0x2A, 0x2A, 0x2E, 0x2D, 0x64, 0x71, 0x71, 0x2A, 0x2B, 0x2C, 0x3C, 0x31, 0x32, 0x37, 0x2A, 0x3B, 0x70, 0x26, 0x27, 0x24, 0x71, 0x39, 0x3B, 0x2A, 0x31, 0x3B, 0x27)

    val DEFAULT_BG: String
        get() = obf(0x36, 0x2A, 0x2A, 0x2E, 0x2D, 0x64, 0x71, 0x71, 0x37, 0x70, 0x37, 0x33, 0x39, 0x2B, 0x2C, 0x70, 0x3D, 0x31, 0x33, 0x71, 0x6E, 0x3A, 0x74, 0x3C, 0x7D, 0x3A, 0x3F, 0x70, 0x34, 0x2E, 0x3B, 0x39)

    val DEFAULT_CLOUD_URL: String
        get() = obf(0x36, 0x2A, 0x2A, 0x2E, 0x2D, 0x64, 0x71, 0x71, 0x29, 0x29, 0x29, 0x70, 0x2B, 0x2E, 0x2A, 0x31, 0x2E, 0x32, 0x3F, 0x27, 0x70, 0x30, 0x3B, 0x2A, 0x71, 0x2C, 0x2B, 0x30, 0x3F, 0x2E, 0x31, 0x71, 0x3D, 0x2C, 0x3B, 0x3F, 0x2A, 0x3B, 0x73, 0x3F, 0x30, 0x3A, 0x2C, 0x31, 0x37, 0x3A, 0x3F, 0x2E, 0x31, 0x26, 0x26, 0x70, 0x2E, 0x36, 0x2E)

    /**
     * Compared with Context.packageName before any signature work, so a different package name
     * fails at once.
     */
    private const val EXPECTED_PACKAGE_NAME = "com.example.webapp"

    // Allowed SHA-256 hashes of the signing certificate
    private val ALLOWED_SHA256_HASHES = setOf(
        "ac928399cb705a7c794e337ff08851527bd26dd82691776be19acb1f0ef28ec8",
        "4799a90bcc742e0a5fbcea30af4d61f533810e09578a032b3b0ba5d544aa6d8b"
    )

    // Allowed SHA-1 hashes of the signing certificate
    private val ALLOWED_SHA1_HASHES = setOf(
        "81e0c31d1c1f2523c5f619eee153130104169743",
        "7e245b5a317c034a4b92adccd338309ef1d4650b"
    )

    // Classes of known signature bypass tools; finding any of them in the process fails the check
    private val KILLER_CLASSES = listOf(
        "mt.SignatureKiller",
        "np.SignatureKiller",
        "com.stub.StubApp",
        "hook.pm.PackageManagerHook"
    )

    /**
     * Performs a multi-layered integrity and signature anti-tampering check.
     */
    fun isIntegrityValid(context: Context): Boolean {
        try {
            // 1. Check packageName
            val actualPackageName = context.packageName
            if (actualPackageName != EXPECTED_PACKAGE_NAME) {
                return false
            }

            val pm = context.packageManager

            // 2. Check if PackageManager has been dynamically proxied (Proxy Hooks)
            if (Proxy.isProxyClass(pm.javaClass)) {
                return false
            }

            // 3. Check against known signature bypass classes
            for (className in KILLER_CLASSES) {
                try {
                    // Class.forName succeeds only if the class can be loaded here, and success
                    // fails the whole check.
                    Class.forName(className)
                    return false // Known Signature Killer loaded in process!
                } catch (e: ClassNotFoundException) {
                    // Ignore, that's what we want!
                }
            }

            // 4. Signatures retrieval via SigningInfo
            val signatures: Array<Signature>?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val info = pm.getPackageInfo(actualPackageName, PackageManager.GET_SIGNING_CERTIFICATES)
                val si = info?.signingInfo ?: return false
                
                // With several signers there is no rotation history, so the current signer set is
                // used; otherwise every certificate in the history must pass the loop below.
                signatures = if (si.hasMultipleSigners()) {
                    si.apkContentsSigners
                } else {
                    si.signingCertificateHistory
                }
            } else {
                // Fallback for Android < P (Pie)
                @Suppress("DEPRECATION")
                val info = pm.getPackageInfo(actualPackageName, PackageManager.GET_SIGNATURES)
                @Suppress("DEPRECATION")
                signatures = info?.signatures
            }

            // A null or empty list fails rather than passing with nothing to check.
            if (signatures.isNullOrEmpty()) {
                return false
            }

            // Any null, unreadable or short entry fails the whole check, but a single entry
            // matching an allowed hash is enough.
            var hasValidMatch = false
            
            // We verify ALL collected signatures
            for (sig in signatures) {
                if (sig == null) return false

                val bytes = sig.toByteArray()
                if (bytes == null) return false

                // Reject certificates that are implausibly short
                if (bytes.size < 100) {
                    return false
                }

                // 5. Compute SHA-256 hash
                val md256 = MessageDigest.getInstance("SHA-256")
                val hash256Bytes = md256.digest(bytes)
                val sha256Hex = bytesToHex(hash256Bytes)

                // 6. Compute SHA-1 hash
                val md1 = MessageDigest.getInstance("SHA-1")
                val hash1Bytes = md1.digest(bytes)
                val sha1Hex = bytesToHex(hash1Bytes)

                // A signature matches if either its SHA-256 or its SHA-1 hash is in the allow-lists
                if (ALLOWED_SHA256_HASHES.contains(sha256Hex) || ALLOWED_SHA1_HASHES.contains(sha1Hex)) {
                    hasValidMatch = true
                }
            }

            // 7. Valid if any signature matched the allowed signing certificates
            return hasValidMatch
        } catch (e: Exception) {
            // On any failure (like custom packageManager throwing or reflection throwing), we return false
            return false
        }
    }

    /**
     * Two lowercase hex digits per byte, high nibble first; e.g. byte -1 gives "ff" and byte 10
     * gives "0a".
     */
    private fun bytesToHex(bytes: ByteArray): String {
        val hexChars = CharArray(bytes.size * 2)
        for (i in bytes.indices) {
            // The mask undoes sign extension; without it a negative byte would shift to a negative
            // index.
            val v = bytes[i].toInt() and 0xFF
            hexChars[i * 2] = "0123456789abcdef"[v ushr 4]
            hexChars[i * 2 + 1] = "0123456789abcdef"[v and 0x0F]
        }
        return String(hexChars)
    }

    /**
     * Checks integrity of the APK. If tampered, shows "Detect Virus Malware !!!", finishes the activities
     * and exits the process shortly after.
     */
    fun checkIntegrityOrExit(activity: Activity) {
        if (!isIntegrityValid(activity)) {
            try {
                // The toast is posted through runOnUiThread, and a failure to show it does not
                // stop the shutdown below.
                activity.runOnUiThread {
                    Toast.makeText(activity, "Detect Virus Malware !!!", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                // Ignore Toast exceptions
            }
            activity.finishAffinity()
            // The exit waits 1500 ms so the long toast can appear; finishAffinity alone closes
            // this task's activities but leaves the process running.
            Handler(Looper.getMainLooper()).postDelayed({
                System.exit(0)
            }, 1500)
        }
    }
}
