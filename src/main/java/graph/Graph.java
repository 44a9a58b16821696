/*
 * Marker type that adds nothing to GraphOps, so any Graph offers every GraphOps operation.
 */
package graph;

public interface Graph extends GraphOps {
}
