package com.scanner.view

import barcode.ScanResult

/**
 * A screen that receives the codes read by the camera scanner.
 */
interface ScannerView {
    fun onBarcodeDetected(mBarcode: ScanResult?)
}
