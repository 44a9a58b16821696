/*
 * Helpers for null-skipping adds, presized hash containers, item-to-position maps and compacting
 * lists.
 */
package app.util

fun <T : Any> MutableCollection<in T>.addIfNotNull(o: T?) {
    if (o != null) {
        add(o)
    }
}

/**
 * Adds a third plus one so expectedSize entries fit under the default 0.75 load factor; e.g. 6
 * gives 6+2+1=9, and anything below 3 gives 3.
 */
private fun capacityFor(expectedSize: Int): Int = when {
    expectedSize >= 3 -> expectedSize + (expectedSize / 3) + 1
    else -> 3
}

fun <K : Any, V : Any> newHashMapWithCapacity(expectedSize: Int): HashMap<K, V> =
    HashMap(capacityFor(expectedSize))

fun <T : Any> newHashSetWithCapacity(expectedSize: Int): HashSet<T> =
    HashSet(capacityFor(expectedSize))

fun <T : Any> newLinkedHashSetWithCapacity(expectedSize: Int): LinkedHashSet<T> =
    LinkedHashSet(capacityFor(expectedSize))

/**
 * A repeated item keeps its first position in iteration order but gets its last index; e.g.
 * [a,b,a] gives {a=2, b=1}.
 */
fun <T : Any> Iterable<T>.indexMap(): Map<T, Int> {
    val map = LinkedHashMap<T, Int>()
    var index = 0
    for (item in this) {
        map[item] = index++
    }
    return map
}

/**
 * Sizes 0 and 1 yield a new immutable list; larger lists are trimmed and returned as the same
 * mutable instance.
 */
fun <T : Any> ArrayList<T>.compactList(): List<T> = when (size) {
    0 -> emptyList()
    1 -> listOf(first())
    else -> {
        trimToSize()
        this
    }
}
