package nativeloader;

import android.content.Context;

/**
 * Loads a native library of the app by name (the database code loads "sqlcipher" before it opens the database).
 */
public final class NativeLibraryLoader {

    private NativeLibraryLoader() {
    }

    public static void loadLibrary(Context context, String library) {
        System.loadLibrary(library);
    }
}
