package security

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.File

/**
 * Tells whether the device looks rooted: a build signed with test keys, an su binary in one of the
 * usual places, or an installed root manager app.
 */
class RootChecker(private val context: Context) {

    fun isRooted(): Boolean {
        return Build.TAGS?.contains("test-keys") == true ||
                SU_PATHS.any { File(it).exists() } ||
                ROOT_APPS.any { isInstalled(it) }
    }

    private fun isInstalled(packageName: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    private companion object {
        val SU_PATHS = listOf(
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su"
        )
        val ROOT_APPS = listOf("com.topjohnwu.magisk", "eu.chainfire.supersu", "com.koushikdutta.superuser")
    }
}
