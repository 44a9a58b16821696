package app.collect

import kotlin.reflect.jvm.internal.impl.resolve.scopes.MemberScope
import kotlin.reflect.jvm.internal.impl.utils.SmartList

object CollectionUtils {
    // Collects the scopes that are neither null nor the empty scope.
    fun filterScopes(scopes: Iterable<MemberScope?>): SmartList<MemberScope> {
        val list = SmartList<MemberScope>()
        for (scopes_key in scopes) {
            // Empty is compared by identity, so only that exact instance is dropped.
            if (scopes_key != null && scopes_key !== MemberScope.Empty.INSTANCE) {
                list.add(scopes_key)
            }
        }
        return list
    }
    // Appends collection to collection1, reusing collection1 when it is already a LinkedHashSet.
    fun <T> merge(collection1: Collection<T>?, collection: Collection<T>): Collection<T>? {
        var scopes_key: Collection<T>? = collection1
        if (collection.isEmpty()) {
            // An empty addition returns the first argument unchanged, even when it is null.
            return scopes_key
        }
        if (scopes_key == null) {
            // Returns the caller's own collection, not a copy.
            return collection
        }
        if (scopes_key is LinkedHashSet) {
            (scopes_key as LinkedHashSet<T?>).addAll(collection)
            return scopes_key
        }
        // The copy keeps first-argument order and drops duplicates: [a, b] merged with [b, c]
        // gives [a, b, c].
        val linkedHashSet = LinkedHashSet<T>(scopes_key)
        linkedHashSet.addAll(collection)
        return linkedHashSet
    }
}
