/*
 * Pairs a bitmap with a rotation in degrees. It reports the bitmap's width and height as seen
 * after that rotation and builds a matrix that draws it rotated inside that box. recycle frees the
 * bitmap and drops the reference. After that, both sizes read 0 and the matrix is the identity.
 */
package image;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public final class RotatedBitmap {
    private Bitmap bitmap;
    private int rotation;

    public RotatedBitmap(Bitmap bitmap, int rotation) {
        this.bitmap = bitmap;
        // The remainder keeps the sign, so -90 stays -90 and 450 becomes 90.
        this.rotation = rotation % 360;
    }

    public final Bitmap getBitmap() {
        return this.bitmap;
    }

    private final boolean isQuarterTurn() {
        // 90 gives 1, which is odd, so true; 180 gives 2, false; -90 gives -1, true; an angle
        // below 90 such as 45 gives 0, false.
        return this.rotation / 90 % 2 != 0;
    }

    public final int getRotation() {
        return this.rotation;
    }

    public final int getDisplayWidth() {
        Bitmap bitmap = this.bitmap;
        if (bitmap != null) {
            return isQuarterTurn() ? bitmap.getHeight() : bitmap.getWidth();
        }
        return 0;
    }

    public final int getDisplayHeight() {
        Bitmap bitmap = this.bitmap;
        if (bitmap != null) {
            return isQuarterTurn() ? bitmap.getWidth() : bitmap.getHeight();
        }
        return 0;
    }

    public final Matrix getRotationMatrix() {
        Matrix matrix = new Matrix();
        Bitmap bitmap = this.bitmap;
        if (!(bitmap == null || this.rotation == 0)) {
            // Moves the bitmap's centre to the origin, rotates about it, then moves to the centre
            // of the rotated box. For a 200x100 bitmap at 90 degrees: translate by (-100,-50),
            // rotate, then translate by (50,100) to fill a 100x200 box.
            matrix.preTranslate(-(float) (bitmap.getWidth() / 2), -(float) (bitmap.getHeight() / 2));
            matrix.postRotate((float) this.rotation);
            matrix.postTranslate(getDisplayWidth() / 2.0F, getDisplayHeight() / 2.0F);
        }
        return matrix;
    }

    public final void recycle() {
        Bitmap bitmap = this.bitmap;
        if (bitmap != null) {
            bitmap.recycle();
        }
        this.bitmap = null;
    }
}
