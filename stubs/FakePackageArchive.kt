// Stands in for the device's APK parser and the signing record of the installed app. Robolectric
// parses an archive, but its signature step fails for every signed APK (getPackageArchiveInfo gives
// null), and the installed package carries no signingInfo. This shadow parses without that step and
// checks the v1 JAR signature itself; signInstalledApp records the installed app's certificate.
package personal.dayline.stubs

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.util.jar.JarFile
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class FakePackageArchive : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val signing = PackageManager.GET_SIGNATURES or PackageManager.GET_SIGNING_CERTIFICATES
        // The framework's own parse, minus the signature step that cannot run here.
        val info = super.getPackageArchiveInfo(archiveFilePath, flags and signing.inv()) ?: return null
        if (flags and signing == 0) return info
        // Like the device, an archive without a valid signature does not parse at all.
        val certificates = v1Signers(File(archiveFilePath)) ?: return null
        val signers = certificates.map { Signature(it.encoded) }
        if (flags and PackageManager.GET_SIGNING_CERTIFICATES != 0) {
            info.signingInfo = signingInfo(signers, certificates)
        }
        if (flags and PackageManager.GET_SIGNATURES != 0) {
            @Suppress("DEPRECATION")
            info.signatures = signers.toTypedArray()
        }
        return info
    }

    companion object {
        /** Records [certificateDer] as the certificate the installed app is signed with. */
        fun signInstalledApp(context: Context, certificateDer: ByteArray) {
            val certificate = CertificateFactory.getInstance("X.509").generateCertificate(certificateDer.inputStream())
            shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo =
                signingInfo(listOf(Signature(certificateDer)), listOf(certificate))
        }

        // Scheme 1 (JAR signing) has no key rotation, so no signing history, as the framework
        // records a v1 APK. Robolectric's ShadowSigningInfo answers the signer getters (and
        // parcels, as getPackageInfo copies) from its own fields, so the signers go there too.
        private fun signingInfo(signers: List<Signature>, certificates: List<Certificate>) =
            SigningInfo(1, signers, certificates.map { it.publicKey }, null)
                .also { shadowOf(it).setSignatures(signers.toTypedArray()) }

        /**
         * The device's v1 check: every entry outside META-INF/ must read back with its digest
         * intact and carry the same signers. Each signer counts with its own (first) certificate.
         * Null for an unsigned, partly signed or tampered archive.
         */
        private fun v1Signers(file: File): List<Certificate>? = runCatching {
            JarFile(file, true).use { jar ->
                var signers: Set<Certificate>? = null
                val buffer = ByteArray(32 * 1024)
                for (entry in jar.entries()) {
                    if (entry.isDirectory) continue
                    // Reading to the end is what checks the digest; a mismatch throws SecurityException.
                    jar.getInputStream(entry).use { input -> while (input.read(buffer) >= 0) {} }
                    if (entry.name.startsWith("META-INF/")) continue
                    val these = entry.codeSigners?.map { it.signerCertPath.certificates.first() }?.toSet()
                    if (these.isNullOrEmpty() || (signers != null && these != signers)) return null
                    signers = these
                }
                signers?.toList()
            }
        }.getOrNull()
    }
}
