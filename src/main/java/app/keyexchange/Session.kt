/*
 * Keeps a single Session, created on the first read of sharedInstance. Callers set and read its
 * key pair, token, session id and credentials directly.
 */
package app.keyexchange

import scandata.ScanDataMap
import java.security.KeyPair

class Session private constructor() {
    var keyPair: KeyPair? = null
    var token: String? = null
    var sessionId: String? = null

    /** The encrypted answer last shared with a requester. */
    var credentials: ScanDataMap? = null

    companion object {
        private var instance: Session? = null

        @JvmStatic
        val sharedInstance: Session?
            get() {
                if (instance == null) {
                    instance = Session()
                }
                return instance
            }
    }
}
