/*
 * Holds data shared for the whole process: bitmaps, an image URI, a file path, a number of
 * strings, a map, a counter and a long list of boolean flags, in one object that is created
 * lazily. Callers get the object through `getInstance` and read or write fields through plain
 * getters and setters. Nothing in the class resets fields, so each value stays until a caller
 * overwrites it or the process ends. Setters store references as given, and getters return them as
 * stored, so the same bitmap or map object is shared with every caller. Many flags have only a
 * setter or only a getter here.
 */
package com.dorbedex.dorbedex

import android.graphics.Bitmap
import android.net.Uri
import organisation.search.DeepLinkingSearchResponseEvent

/**
 * Singleton holding session data shared across the application, such as images, labels,
 * a counter and a set of state flags.
 */
class SessionState private constructor() {

    /**
     * The bitmap fields keep their `Bitmap` objects reachable for as long as this object holds
     * them; passing `null` to a setter drops the reference.
     */
    private var previewBitmap: Bitmap? = null

    private var imageUri: Uri? = null

    private var thumbnail: Bitmap? = null

    private var croppedImage: Bitmap? = null

    private var overlayImage: Bitmap? = null

    private var filePath: String? = null

    private var sourceName: String = ""

    private var languageCode: String = ""

    private var themeName: String = ""

    /**
     * Keys and values can be of any type, including `null`, so readers must cast entries
     * themselves.
     */
    private var mapping: HashMap<Any?, Any?> = HashMap()

    private var label: String = ""

    private var currentTag: String = ""

    private var compressed: Boolean = false
    private var inProgress: Boolean = false
    private var focused: Boolean = false
    private var hidden: Boolean = false
    private var zoomed: Boolean = false
    private var premium: Boolean = false
    private var queued: Boolean = false
    private var rotated: Boolean = false
    private var scanned: Boolean = false
    private var trimmed: Boolean = false
    private var uploaded: Boolean = false
    private var verified: Boolean = false
    private var watermarked: Boolean = false
    private var exported: Boolean = false
    private var printed: Boolean = false
    private var readOnly: Boolean = false
    private var addBackground: Boolean = false
    private var bannerVisible: Boolean = false
    private var cropped: Boolean = false
    private var deskewed: Boolean = false
    private var enhanced: Boolean = false
    private var filtered: Boolean = false
    private var gated: Boolean = false
    private var highlighted: Boolean = false
    private var inverted: Boolean = false
    private var locked: Boolean = false
    private var keepOriginal: Boolean = false
    private var opened: Boolean = false

    private var pageLabel: String = ""

    private var selectedRegion: String = ""

    private var optimized: Boolean = false

    private var outputName: String = ""

    /**
     * Changed only by `incrementCounter` and `decrementCounter`; there is no setter, and the value
     * has no bounds.
     */
    private var counter: Int = 0

    private var flashEnabled: Boolean = false
    private var sharpened: Boolean = false
    private var translated: Boolean = false
    private var cached: Boolean = false
    private var dirty: Boolean = false
    private var ready: Boolean = false
    private var flipped: Boolean = false
    private var detected: Boolean = false
    private var upscaled: Boolean = false
    private var jobHandle: DeepLinkingSearchResponseEvent? = null
    private var withBorder: Boolean = false
    private var exifStripped: Boolean = false
    private var audioEnabled: Boolean = false
    private var lockRequired: Boolean = false
    private var accountSwitchConfirmed: Boolean = false
    private var registerAction: Boolean = false
    private var ssoRequired: Boolean = false
    private var ssoEnabled: Boolean = false
    private var nameMissing: Boolean = false

    //----------------------------------------------------------------- GETTER SETTERS

    fun isSharpened(): Boolean {
        return sharpened
    }

    /**
     * The bitmap is stored by reference; changes the caller makes to it later are seen by every
     * reader.
     */
    fun setCroppedImage(m: Bitmap?) {
        croppedImage = m
    }

    fun isEnhanced(): Boolean {
        return enhanced
    }

    fun setCached(c: Boolean) {
        cached = c
    }

    fun isExported(): Boolean {
        return exported
    }

    fun setDirty(bool: Boolean) {
        dirty = bool
    }

    fun isPrinted(): Boolean {
        return printed
    }

    fun setHighlighted(z: Boolean) {
        highlighted = z
    }

    fun isPremium(): Boolean {
        return premium
    }

    fun setOverlayImage(n: Bitmap?) {
        overlayImage = n
    }

    fun isCropped(): Boolean {
        return cropped
    }

    fun setCurrentTag(g: String) {
        currentTag = g
    }

    fun isOpened(): Boolean {
        return opened
    }

    fun setPageLabel(s: String) {
        pageLabel = s
    }

    fun isQueued(): Boolean {
        return queued
    }

    fun setUploaded(u: Boolean) {
        uploaded = u
    }

    fun isRotated(): Boolean {
        return rotated
    }

    fun setVerified(v: Boolean) {
        verified = v
    }

    fun isScanned(): Boolean {
        return scanned
    }

    /**
     * Replaces the shared map with the caller's own instance, so later changes the caller makes to
     * that map show up in `getMapping`.
     */
    fun setMapping(mHashMap: HashMap<Any?, Any?>) {
        mapping = mHashMap
    }

    fun isUpscaled(): Boolean {
        return upscaled
    }

    fun isFlipped(): Boolean {
        return flipped
    }

    fun isCached(): Boolean {
        return cached
    }

    fun isHighlighted(): Boolean {
        return highlighted
    }

    fun isUploaded(): Boolean {
        return uploaded
    }

    fun isVerified(): Boolean {
        return verified
    }

    fun setLanguageCode(a: String) {
        languageCode = a
    }

    fun setLabel(b: String) {
        label = b
    }

    fun setGated(z: Boolean) {
        gated = z
    }

    fun setPreviewBitmap(j: Bitmap?) {
        previewBitmap = j
    }

    fun setOutputName(s: String) {
        outputName = s
    }

    fun setTranslated(z: Boolean) {
        translated = z
    }

    fun setExifStripped(z: Boolean) {
        exifStripped = z
    }

    fun setTrimmed(t: Boolean) {
        trimmed = t
    }

    fun setKeepOriginal(bool: Boolean) {
        this.keepOriginal = bool
    }

    fun setImageUri(k: Uri?) {
        imageUri = k
    }

    fun setThemeName(b0: String) {
        themeName = b0
    }

    fun setSourceName(s: String) {
        this.sourceName = s
    }

    /**
     * The value can go below zero, for example 0 becomes -1 if this is called before any
     * increment.
     */
    fun decrementCounter() {
        counter--
    }

    fun setReady(e: Boolean) {
        ready = e
    }

    fun getLanguageCode(): String {
        return languageCode
    }

    fun setInverted(bool: Boolean) {
        inverted = bool
    }

    fun getLabel(): String {
        return label
    }

    fun setSelectedRegion(s: String) {
        selectedRegion = s
    }

    fun getPreviewBitmap(): Bitmap? {
        return previewBitmap
    }

    fun setDetected(d: Boolean) {
        detected = d
    }

    fun getThemeName(): String {
        return themeName
    }

    fun setCompressed(c: Boolean) {
        compressed = c
    }

    fun getSourceName(): String {
        return sourceName
    }

    fun setFilePath(o: String?) {
        filePath = o
    }

    fun getSelectedRegion(): String {
        return selectedRegion
    }

    fun setFocused(f: Boolean) {
        focused = f
    }

    fun isDetected(): Boolean {
        return detected
    }

    fun setFiltered(z: Boolean) {
        filtered = z
    }

    fun setLocked(bool: Boolean) {
        locked = bool
    }

    /**
     * Returns the running total of increments minus decrements: three increments and one decrement
     * give 2.
     */
    fun getCounter() : Int {
        return counter
    }

    fun setSharpened(z: Boolean) {
        sharpened = z
    }

    fun isWithBorder(): Boolean {
        return withBorder
    }

    fun setEnhanced(z: Boolean) {
        enhanced = z
    }

    fun getThumbnail(): Bitmap? {
        return thumbnail
    }

    fun setExported(x: Boolean) {
        exported = x
    }

    fun getCroppedImage(): Bitmap? {
        return croppedImage
    }

    fun setPrinted(y: Boolean) {
        printed = y
    }

    fun getOverlayImage(): Bitmap? {
        return overlayImage
    }

    fun setPremium(p: Boolean) {
        premium = p
    }

    fun getCurrentTag(): String {
        return currentTag
    }

    fun setOpened(bool: Boolean) {
        this.opened = bool
    }

    /**
     * Returns the live map, not a copy, so a caller that adds or removes entries changes the state
     * seen by every other caller.
     */
    fun getMapping(): HashMap<Any?, Any?> {
        return mapping
    }

    fun setWatermarked(w: Boolean) {
        watermarked = w
    }

    /**
     * There is no upper limit; past `Int.MAX_VALUE` the value wraps to `Int.MIN_VALUE` under
     * Kotlin's integer arithmetic.
     */
    fun incrementCounter() {
        counter++
    }

    fun setHidden(bool: Boolean) {
        this.hidden = bool
    }

    fun isExifStripped(): Boolean {
        return exifStripped
    }

    fun setQueued(q: Boolean) {
        queued = q
    }

    fun isTrimmed(): Boolean {
        return trimmed
    }

    fun setRotated(r: Boolean) {
        rotated = r
    }

    fun isReady(): Boolean {
        return ready
    }

    fun setScanned(s: Boolean) {
        scanned = s
    }

    fun isCompressed(): Boolean {
        return compressed
    }

    fun setUpscaled(z: Boolean) {
        upscaled = z
    }

    fun isFocused(): Boolean {
        return focused
    }

    fun setFlipped(f0: Boolean) {
        flipped = f0
    }

    fun isFiltered(): Boolean {
        return filtered
    }

    fun setWithBorder(y: Boolean) {
        withBorder = y
    }

    fun isLocked(): Boolean {
        return locked
    }

    fun setThumbnail(l: Bitmap?) {
        thumbnail = l
    }

    fun isDeskewed(): Boolean {
        return deskewed
    }

    fun setDeskewed(d: Boolean) {
        deskewed = d
    }

    fun isGated(): Boolean {
        return gated
    }

    fun isTranslated(): Boolean {
        return translated
    }

    fun isWatermarked(): Boolean {
        return watermarked
    }

    /** Marks a request as pending while its loading UI shows. */
    fun showLoading() {
        // Sets only the `inProgress` flag; no method in this class clears it again.
        inProgress = true
    }

    fun setLockRequired(l: Boolean) {
        lockRequired = l
    }

    fun setAccountSwitchConfirmed(a: Boolean) {
        accountSwitchConfirmed = a
    }

    fun isRegisterAction(): Boolean {
        return registerAction
    }

    fun setSsoRequired(r: Boolean) {
        ssoRequired = r
    }

    fun setSsoEnabled(e: Boolean) {
        ssoEnabled = e
    }

    fun setNameMissing(n: Boolean) {
        nameMissing = n
    }

    //static reference for singleton instance
    companion object {

        /**
         * Assigned on the first call to `getInstance` and never cleared, so the same object lasts
         * for the life of the process.
         */
        private var instance: SessionState? = null

        @JvmStatic
        fun getInstance(): SessionState? {
            // The object is created on first use; every later call skips this branch and returns
            // the same object.
            if (instance == null) {
                instance = SessionState()
            }
            // Declared nullable, but the value is always non-null here because the branch above
            // has just assigned it.
            return instance
        }
    }
}
