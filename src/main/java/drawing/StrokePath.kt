package drawing

import android.graphics.Path

/**
 * One pen stroke of a signature: its colour, its width in pixels and the path it follows.
 */
class StrokePath(val color: Int, val width: Int, val path: Path)
