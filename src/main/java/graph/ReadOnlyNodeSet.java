package graph;

/**
 * Adds no members to NodeSet; toReadOnly returns this type and toEdgeSet accepts it.
 */
public interface ReadOnlyNodeSet extends NodeSet {
}
