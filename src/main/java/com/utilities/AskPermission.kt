package com.utilities

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.prefs.PreferenceStore

/**
 * Asks for runtime permissions. When they are all granted the listener hears "allow" at once;
 * otherwise the system request runs with [requestCode] (the activity's onRequestPermissionsResult
 * gets the answer), after an explanation dialog when [explain] is set. An explanation for a
 * permission that can no longer be requested (asked for before, and no rationale is due) opens the
 * app's settings instead.
 */
class AskPermission(
    permissions: Array<String>,
    requestCode: Int,
    activity: Activity,
    explain: Boolean,
    title: String,
    message: String,
    listener: IDialogPermissionListener?
) {

    /** Asks for the camera ([isCamera]) or for the photo library. */
    constructor(activity: Activity, isCamera: Boolean) : this(
        if (isCamera) Constants.cameraPermissionsRequired
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Constants.storagePermissionsRequiredforapi33
        else Constants.storagePermissionsRequired,
        if (isCamera) CAMERA_REQUEST else STORAGE_REQUEST,
        activity, false, "", "", null
    )

    init {
        val prefs = PreferenceStore()
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        // Each permission requested is recorded, so a later explanation can tell one never asked for.
        fun request() {
            missing.forEach { prefs.putBoolean(activity, "PERMISSION_ASKED_$it", true) }
            ActivityCompat.requestPermissions(activity, missing.toTypedArray(), requestCode)
        }
        if (missing.isEmpty()) {
            listener?.onDialogAllowPressed()
        } else if (!explain) {
            request()
        } else {
            // No rationale is due before the first request either, so one never asked for can be asked.
            val canAsk = missing.any {
                ActivityCompat.shouldShowRequestPermissionRationale(activity, it) || !prefs.getBoolean(activity, "PERMISSION_ASKED_$it")
            }
            AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    if (canAsk) {
                        request()
                    } else {
                        activity.startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
                        )
                    }
                    listener?.onDialogAllowPressed()
                }
                .setNegativeButton(android.R.string.cancel) { _, _ -> listener?.onDialogDenyPressed() }
                .show()
        }
    }

    private companion object {
        const val STORAGE_REQUEST = 7
        const val CAMERA_REQUEST = 8
    }
}
