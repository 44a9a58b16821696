/*
 * Resolves the CreationExtras to use when a view model is created, falling back through three
 * sources in a fixed order.
 */
package com.quarevex

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasProducer(
    private val producer: (() -> CreationExtras?)?,
    private val lazy: Lazy<ViewModelStoreOwner>
) : () -> CreationExtras {
    /**
     * The producer's result wins, then the owner's default extras, then CreationExtras.Empty;
     * reading lazy.value initializes the owner.
     */
    override fun invoke(): CreationExtras = producer?.invoke()
        ?: (lazy.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras
        ?: CreationExtras.Empty
}
