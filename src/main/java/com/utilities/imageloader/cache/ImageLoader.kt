package com.utilities.imageloader.cache

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.LruCache
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import java.util.Collections

/**
 * The app's image loader: loads remote images into views or bitmaps through Picasso, with a disk
 * cache in the app's cache folder sized by [Utils.getCacheSizeInBytes].
 */
class ImageLoader private constructor(private val picasso: Picasso, private val memoryCache: LruCache) {

    /** Told when a bitmap requested with [getBitmap] or [loadImage] arrives or fails. */
    interface BitmapLoadCallback {
        fun onBitmapLoaded(bitmap: Bitmap)
        fun onBitmapFailed()
        fun onPrepareLoad()
    }

    // Picasso holds its targets weakly, so they are kept here until they are told.
    private val pendingTargets: MutableSet<Target> = Collections.synchronizedSet(HashSet())

    /** Loads [url] into [imageView], resized to the view's size when it is known. */
    @JvmOverloads
    fun loadImage(
        url: String?, imageView: ImageView, height: Int, width: Int, placeholder: Int,
        callback: BitmapLoadCallback? = null
    ) {
        if (url.isNullOrEmpty()) {
            if (placeholder != 0) imageView.setImageResource(placeholder)
            callback?.onBitmapFailed()
            return
        }
        val request = picasso.load(url)
        if (placeholder != 0) request.placeholder(placeholder).error(placeholder)
        if (width > 0 && height > 0) request.resize(width, height).centerInside().onlyScaleDown()
        callback?.onPrepareLoad()
        request.into(imageView, object : Callback {
            override fun onSuccess() {
                val bitmap = (imageView.drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap
                if (bitmap != null) callback?.onBitmapLoaded(bitmap) else callback?.onBitmapFailed()
            }

            override fun onError(e: Exception) {
                callback?.onBitmapFailed()
            }
        })
    }

    /** Loads [url] as a bitmap and hands it to [callback]. */
    fun getBitmap(url: String?, callback: BitmapLoadCallback) {
        if (url.isNullOrEmpty()) {
            callback.onBitmapFailed()
            return
        }
        val target = object : Target {
            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                pendingTargets.remove(this)
                callback.onBitmapLoaded(bitmap)
            }

            override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
                pendingTargets.remove(this)
                callback.onBitmapFailed()
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                callback.onPrepareLoad()
            }
        }
        pendingTargets.add(target)
        picasso.load(url).into(target)
    }

    /** Drops the images kept in memory (the disk cache lives in the cache folder that callers clear). */
    fun clearCache() {
        memoryCache.clear()
    }

    companion object {
        private const val CACHE_FOLDER = "images"
        private const val CACHE_SHARE = 0.1f
        private const val MAX_CACHE_BYTES = 50L * 1024 * 1024

        @Volatile
        private var instance: ImageLoader? = null

        /** Builds the loader once; [useDiskCache] keeps downloaded images in the cache folder. */
        @JvmStatic
        fun init(context: Context, useDiskCache: Boolean) {
            if (instance != null) return
            val memoryCache = LruCache(context.applicationContext)
            val builder = Picasso.Builder(context.applicationContext).memoryCache(memoryCache)
            if (useDiskCache) {
                val dir = Utils.getCacheDirectory(context, CACHE_FOLDER)
                val size = Utils.getCacheSizeInBytes(dir, CACHE_SHARE, MAX_CACHE_BYTES)
                if (dir != null && size > 0) builder.downloader(OkHttp3Downloader(dir, size))
            }
            instance = ImageLoader(builder.build(), memoryCache)
        }

        @JvmStatic
        fun getInstance(): ImageLoader =
            instance ?: throw IllegalStateException("ImageLoader.init was not called")
    }
}
