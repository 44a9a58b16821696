package com.utilities

import android.Manifest

/**
 * App-wide state shared between screens (lock flags, pending actions, the invite region) and the
 * permission sets the app asks for.
 */
object Constants {

    /** Set when the app went to the background, so the lock screen is due on return. */
    @JvmField
    var isLocked = false

    /** The app starts locked; unlocking through the pass code or the login check clears it. */
    @JvmField
    var appLocked = true

    /** Off until the first pass-code screen closes, so no extra prompt shows at start. */
    @JvmField
    var SHOW_PASS_LOCK = false

    /** One-shot marker: the next pause comes from a screen change inside the app. */
    @JvmField
    var isFromWithinApp = false

    @JvmField
    var IS_LOCK_OPENED = false

    @JvmField
    var IS_FROM_PASS_LOCK = false

    @JvmField
    var IS_TIME_STAMP_EXPIRED = false

    @JvmField
    var IS_DEVICE_ROOTED = false

    @JvmField
    var isGoogleLoginClicked = false

    /** The action the next screen has to carry out. */
    @JvmField
    var actionEnum: ActionEnum = ActionEnum.NONE

    /** The action started by the user and still running (e.g. a region login). */
    @JvmField
    var activeActionEnum: ActionEnum = ActionEnum.NONE

    @JvmField
    var cardActionEnum: AddCardEnum = AddCardEnum.NONE

    /** The region named by the last invite link, "" when it named none. */
    @JvmField
    var inviteRegion = ""

    @JvmField
    var callingFragment = ""

    @JvmField
    val cameraPermissionsRequired = arrayOf(Manifest.permission.CAMERA)

    @JvmField
    val storagePermissionsRequired = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    @JvmField
    val storagePermissionsRequiredforapi33 = arrayOf(Manifest.permission.READ_MEDIA_IMAGES)

    @JvmField
    val locationPermissionsRequired = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    @JvmStatic
    fun isAppLocked(): Boolean = appLocked

    @JvmStatic
    fun setAppLocked(locked: Boolean) {
        appLocked = locked
    }

    @JvmStatic
    fun setGoogleLoginClicked(clicked: Boolean) {
        isGoogleLoginClicked = clicked
    }
}
