package personal.dayline

import android.content.Context
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.close
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import personal.dayline.stubs.FakeAndroidKeyStore
import personal.dayline.stubs.FakeHealthConnect
import personal.dayline.stubs.FakePackageArchive
import personal.dayline.stubs.StandInServer
import personal.dayline.stubs.appSigningCertificate

/**
 * The host's part around the app, before MainActivity starts: the stand-in servers, the device's
 * key store, Health Connect with steps granted, the app installed signed with the update key, a
 * device id, a validated network and a fresh WorkManager (Robolectric keeps statics between tests).
 */
class HostRule : ExternalResource() {
    val context: Context get() = ApplicationProvider.getApplicationContext()
    lateinit var server: StandInServer
    lateinit var health: FakeHealthConnect

    public override fun before() {
        server = StandInServer().start()
        FakeAndroidKeyStore.install()
        health = FakeHealthConnect.install()
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).apply {
            requestedPermissions!!.forEachIndexed { i, permission ->
                if (permission == "android.permission.health.READ_STEPS") {
                    requestedPermissionsFlags!![i] = requestedPermissionsFlags!![i] or PackageInfo.REQUESTED_PERMISSION_GRANTED
                }
            }
        }
        FakePackageArchive.signInstalledApp(context, appSigningCertificate())
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "5f1c0a9e7d3b2468")
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, NetworkCapabilities.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED).build())
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, Configuration.Builder().build()))
    }

    public override fun after() {
        WorkManagerImpl.getInstance(context)?.close()
        WorkManagerImpl.setDelegate(null)
        FakeHealthConnect.uninstall()
        server.close()
    }

    /** Idles the main looper, where WorkManager and the app post their work, until [done] holds. */
    fun idleUntil(seconds: Int = 20, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }
}
