/*
 * Three directions, each printing the label passed to its constructor rather than its constant
 * name.
 */
package graph;

public enum Direction {
    IN("in"),
    OUT("out"),
    INV("");
    
    private final String label;

    private Direction(String label) {
        this.label = label;
    }

    public String toString() {
        return this.label;
    }
}
