/*
 * Wraps a successful public-key response as the object the presenter posts.
 */
package app.keyexchange

import publickey.PublicKeyResponse

class PublicKeyHolder(publicKeyResponse: PublicKeyResponse) {
    val response: PublicKeyResponse

    init {
        this.response = publicKeyResponse
    }
}
