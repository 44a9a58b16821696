package unlink

/**
 * Told which device the user chose to unlink in the device list.
 */
interface UnlinkAuthListener {
    fun onDeviceIdSelected(mId: String?)
}
