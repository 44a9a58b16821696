/*
 * An ArrayList of Entry items that also serves as an EntryList. The Object-typed lookup and
 * removal overrides are final and accept only Entry arguments. Anything else, including null,
 * gives false or -1 without touching the list. Entry arguments are passed on to the typed methods.
 */
package graph;

import java.util.ArrayList;

public final class NodeList extends ArrayList implements EntryList {
    public boolean containsNode(Entry n) {
        return super.contains(n);
    }

    public int count() {
        return super.size();
    }

    public int indexOfNode(Entry n) {
        return super.indexOf(n);
    }

    public int lastIndexOfNode(Entry n) {
        return super.lastIndexOf(n);
    }

    /**
     * Calls ArrayList's own remove(Object), so only the first equal Entry is removed and the final
     * override below is not re-entered.
     */
    public boolean removeNode(Entry n) {
        return super.remove(n);
    }

    public final boolean contains(Object obj) {
        if (!(obj instanceof Entry)) {
            return false;
        }
        return containsNode((Entry) obj);
    }

    public final int indexOf(Object obj) {
        if (!(obj instanceof Entry)) {
            return -1;
        }
        return indexOfNode((Entry) obj);
    }

    public final int lastIndexOf(Object obj) {
        if (!(obj instanceof Entry)) {
            return -1;
        }
        return lastIndexOfNode((Entry) obj);
    }

    public final boolean remove(Object obj) {
        if (!(obj instanceof Entry)) {
            return false;
        }
        return removeNode((Entry) obj);
    }

    /**
     * count reads ArrayList's own size through super, so this override and count never call each
     * other in a loop.
     */
    public final int size() {
        return count();
    }

    /**
     * The argument is the starting capacity, not an element count; the list starts empty.
     */
    public NodeList(int size) {
        super(size);
    }
}
