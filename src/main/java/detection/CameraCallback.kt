package detection

import barcode.ScanResult
import com.scanner.view.ScannerView

/**
 * Hands each code that the camera source decodes to the scanning screen.
 */
class CameraCallback(private val scannerView: ScannerView) {

    fun onCodeDecoded(rawValue: String) {
        scannerView.onBarcodeDetected(ScanResult(rawValue))
    }
}
