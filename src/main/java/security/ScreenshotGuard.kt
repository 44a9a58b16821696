package security

import android.app.Dialog
import android.view.WindowManager

/** Keeps a dialog's content out of screenshots and screen recordings. */
object ScreenshotGuard {

    fun protect(dialog: Dialog) {
        dialog.window?.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    }
}
