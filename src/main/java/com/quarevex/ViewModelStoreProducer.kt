/*
 * Gives the lazy owner's ViewModelStore; the first invoke initializes the Lazy and later calls
 * reuse that owner.
 */
package com.quarevex

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreProducer(
    private val lazy: Lazy<ViewModelStoreOwner>
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = lazy.value.viewModelStore
}
