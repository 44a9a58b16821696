/*
 * Wraps an owner producer as a function; each call reruns the producer.
 */
package com.quarevex

import androidx.lifecycle.ViewModelStoreOwner

class OwnerSupplier(
    private val ownerProducer: () -> ViewModelStoreOwner
) : () -> ViewModelStoreOwner {

    override fun invoke(): ViewModelStoreOwner = ownerProducer()
}
