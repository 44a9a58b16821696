/*
 * Looks up the platform's default X.509 trust manager, which checks certificates against the
 * system trust store. Lookup failures come back as null instead of being thrown.
 */
package com.utilities

import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object X509TrustManagerClient {
    @JvmStatic
    val trustManager: X509TrustManager?
        /**
         * Returns the platform's default `X509TrustManager`.
         *
         * @return An `X509TrustManager` instance, or null if none is available.
         */
        get() {
            try {
                val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                // A null KeyStore loads the default trust store, and the cast selects the KeyStore
                // overload of init.
                trustManagerFactory.init(null as KeyStore?)
                val trustManagers = trustManagerFactory.trustManagers
                for (trustManager in trustManagers) {
                    if (trustManager is X509TrustManager) {
                        return trustManager
                    }
                }
            } catch (e: NoSuchAlgorithmException) {
                return null
            } catch (e: KeyStoreException) {
                return null
            }
            // Reached when none of the factory's managers is an X509TrustManager.
            return null
        }
}
