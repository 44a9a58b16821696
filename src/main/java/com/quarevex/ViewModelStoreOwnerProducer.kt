/*
 * Wraps a lambda that supplies the ViewModelStoreOwner, calling it again on every invoke without
 * caching.
 */
package com.quarevex

import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreOwnerProducer(
    private val producer: () -> ViewModelStoreOwner
) : () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner = producer()
}
