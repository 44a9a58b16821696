/*
 * Opens a classpath resource as a stream, using this class's loader or the system loader when that
 * is null. It returns null when the resource is not found.
 */
package app.resources2

import java.io.InputStream
import java.net.URL
import java.net.URLConnection

/**
 * Loads resources from the classPath.
 */
class ResourceLoader{
    fun getResourceAsStream(path: String): InputStream? {
        var classLoader: ClassLoader? = ResourceLoader::class.java.classLoader
        if (classLoader == null) {
            return ClassLoader.getSystemResourceAsStream(path)
        }


        val resourceUrl: URL? = classLoader.getResource(path)
        if (resourceUrl == null) {
            return null
        }

        val urlConn: URLConnection = resourceUrl.openConnection()
        // With caching off, each call reads through its own connection rather than a cached one.
        urlConn.setUseCaches(false)
        return urlConn.getInputStream()
    }
}
