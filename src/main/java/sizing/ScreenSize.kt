package sizing

/**
 * A camera preview box: its size in pixels, the screen orientation it was computed for
 * (Configuration.ORIENTATION_*) and the width/height aspect ratio it follows.
 */
class ScreenSize {
    var width: Int = 0
    var height: Int = 0
    var orientation: Int = 0
    var aspectRatio: Double = 0.0
}
