package com.utilities

/**
 * A card's "barcode-type" values (see BarcodeGenerator.parseFormat).
 */
enum class BarcodeType(val type: String) {
    QR("qrcode"),
    AZTEC("aztec"),
    CODE39("code39"),
    CODE128("code128"),
    PDF417("pdf417")
}
