package barcode

/**
 * A code read by the camera scanner: the raw text it holds.
 */
class ScanResult(private val rawValue: String) {
    fun rawValue(): String? = rawValue
}
