// Stands in for the release build the home PC offers as an update: the app's own manifest,
// resources and assets packed by aapt at a newer version and v1-signed with the key the installed
// app is signed with (the stand-in key of stubs/stand-in.p12).
package personal.dayline.stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.zip.ZipFile
import jdk.security.jarsigner.JarSigner

/** The app at [versionCode] / [versionName], as a signed APK. */
fun buildUpdateApk(versionCode: Long, versionName: String): ByteArray {
    // A fresh directory, because aapt refuses to write over a file that is not yet an APK.
    val dir = Files.createTempDirectory("dayline-update").toFile()
    try {
        val unsigned = File(dir, "unsigned.apk")
        // Paths are relative to the project directory, surefire's working directory. Without
        // --replace-version aapt keeps the manifest's own versionCode 100.
        val aapt = ProcessBuilder(
            "aapt", "package", "-f", "--replace-version", "--version-code", "$versionCode", "--version-name", versionName,
            "-M", "src/main/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
            "-S", "src/main/res", "-A", "src/main/assets", "-F", unsigned.path,
        ).redirectErrorStream(true).start()
        val log = aapt.inputStream.bufferedReader().use { it.readText() }
        check(aapt.waitFor() == 0 && unsigned.isFile) { "aapt failed: $log" }

        val key = signingKey()
        val chain = CertificateFactory.getInstance("X.509").generateCertPath(key.certificateChain.toList())
        val signer = JarSigner.Builder(key.privateKey, chain)
            .digestAlgorithm("SHA-256")
            .signatureAlgorithm("SHA256withRSA")
            .signerName("STAND-IN")
            .build()
        val signed = ByteArrayOutputStream()
        ZipFile(unsigned).use { signer.sign(it, signed) }
        return signed.toByteArray()
    } finally {
        dir.deleteRecursively()
    }
}

/** DER of the certificate the installed app is signed with: the same stand-in key signs updates. */
fun appSigningCertificate(): ByteArray = signingKey().certificate.encoded

// The stand-in key store is already the JVM's trust store (surefire's argLine), read as
// StandInServer does; its one key entry signs the app.
private fun signingKey(): KeyStore.PrivateKeyEntry {
    val path = System.getProperty("javax.net.ssl.trustStore") ?: "stubs/stand-in.p12"
    val password = (System.getProperty("javax.net.ssl.trustStorePassword") ?: "changeit").toCharArray()
    val store = KeyStore.getInstance("PKCS12").apply { FileInputStream(path).use { load(it, password) } }
    return store.getEntry("stand-in", KeyStore.PasswordProtection(password)) as KeyStore.PrivateKeyEntry
}
