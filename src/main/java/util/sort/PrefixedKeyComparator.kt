package util.sort

import model.CountryItem
import java.util.Comparator

/**
 * Comparator ordering items by key, with the key "@" placed first and the key "#" placed last.
 */
class PrefixedKeyComparator : Comparator<CountryItem> {
    override fun compare(c1: CountryItem, c2: CountryItem): Int {
        when {
            // Equal keys are checked first, so "@" against "@" returns 0, not -1.
            c1.key==c2.key -> return 0
            c1.key=="@" || c2.key=="#" -> return -1
            c1.key=="#" || c2.key=="@" -> return 1
            else -> return c1.key.compareTo(c2.key)
        }
    }
}
