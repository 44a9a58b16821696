/*
 * A single test of whether two NodeSet values count as equivalent.
 */
package graph;

public interface Equivalence {
    boolean equivalent(NodeSet first, NodeSet second);
}
