/*
 * Declares the graph operations a Graph offers as abstract methods with no bodies. It extends
 * Equivalence, so every implementor also supplies equivalent. The methods convert between NodeSet,
 * ReadOnlyNodeSet, EntryList, Path, WrappedPath, Group and Descriptor forms and query single
 * Vertex and Entry items. Traversal.Result ties one conversion to the model package. Several
 * methods return raw List or Collection types, so the compiler checks none of their element types.
 */
package graph;

import model.Traversal;

import java.util.Collection;
import java.util.List;

public interface GraphOps extends Equivalence {
    Handler toHandler(Path path);

    boolean isDefined(Descriptor descriptor);

    NodeSet outgoing(Vertex vertex);

    /**
     * The only method here whose result type comes from outside the graph package, namely the
     * model package's Traversal.
     */
    Traversal.Result toResult(NodeSet set);

    /**
     * Paired with unwrapEdge below, but unwrapping a WrappedPath yields an Entry, not the Path
     * that was wrapped.
     */
    WrappedPath wrapPath(Path path);

    NodeSet nodesOf(Group group);

    GroupIndex asIndex(Group group);

    boolean isSingle(Descriptor descriptor);

    boolean isRelated(Vertex vertex);

    /**
     * Together with toEdgeSet this converts a NodeSet to its read-only subtype and back; because
     * ReadOnlyNodeSet extends NodeSet, the result can still be passed wherever a NodeSet is
     * expected.
     */
    ReadOnlyNodeSet toReadOnly(NodeSet set);

    boolean isNull(Descriptor descriptor);

    Vertex copyNode(Vertex vertex);

    boolean hasLoop(Descriptor descriptor);

    boolean isMarked(Vertex vertex);

    NodeSet toEdgeSet(ReadOnlyNodeSet readOnly);

    Collection valuesOf(Descriptor descriptor);

    /**
     * Returns a Direction; printing the result gives that constant's constructor label, not its
     * enum name.
     */
    Direction directionOf(Parameter parameter);

    boolean hasMembers(NodeSet set);

    int countEdges(EntryList list);

    boolean isOrdered(Descriptor descriptor);

    Entry unwrapEdge(WrappedPath wrapped);

    NodeSet adjacentSet(Vertex vertex);

    Entry edgeOf(Vertex vertex, int index);

    GroupView viewOf(Group group);

    List listOf(Descriptor descriptor);

    Vertex mergeNodes(List list);

    List sortBy(NodeSet set, Descriptor descriptor);

    boolean isAcyclic(NodeSet set);

    Collection asCollection(NodeSet set);

    NodeSet filterBy(NodeSet set, boolean flag);

    Entry firstEdge(Vertex vertex);

    List pathList(Parameter parameter);

    boolean canReach(Parameter parameter, Descriptor descriptor);

    boolean isDirected(Vertex vertex);

    boolean isGrounded(Vertex vertex);

    boolean isSingleton(NodeSet set);

    Entry edgeIn(EntryList list, int index);

    NodeSet filterSet(NodeSet set, Handler handler);

    NodeSet edgesOf(Group group);

    Path toPath(NodeSet set);

    Vertex sourceOf(Entry entry);

    int degreeOf(Vertex vertex);

    boolean isSubsetOf(NodeSet set);

    boolean hasPath(Path path);

    List listEdges(Vertex vertex);

    boolean isLeaf(Vertex vertex);

    EntryList toEdgeList(NodeSet set);

    NodeSet reverseSet(NodeSet set);

    Parameter partAt(Descriptor descriptor, int index);

    Descriptor summaryOf(NodeSet set);

    NodeSet successorsOf(Vertex vertex);

    boolean isComplete(Descriptor descriptor);

    boolean isClean(NodeSet set);

    /**
     * Like directionOf, this classifies with a Direction, here for an Entry instead of a
     * Parameter.
     */
    Direction kindOf(Entry entry);

    boolean isSimplePath(Path path);

    int sizeOfNode(Descriptor descriptor);

    boolean isTerminal(Vertex vertex);

    boolean isValid(Descriptor descriptor);

    Vertex startNode(Path path);

    boolean containsEdge(Entry entry);

    boolean isSource(Vertex vertex);

    boolean isVisited(Vertex vertex);

    boolean isClosed(NodeSet set);

    boolean isRemovable(Vertex vertex);

    boolean allSame(NodeSet set);

    Descriptor wrapNode(Vertex vertex);

    Entry edgeAt(NodeSet set, int index);

    boolean sameAs(Descriptor first, Descriptor second);

    Group toGroup(Vertex vertex);

    Parameter toSummary(Descriptor descriptor);

    boolean isRoot(Vertex vertex);

    Vertex withFlag(Vertex vertex, boolean flag);
}
