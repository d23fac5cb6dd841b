/** A cell of the A* search: its cost so far, its estimate to the goal and the cell it came from. */
public class PathNode {
	int cost;
	int heuristic;
	/**
	 * Four neighbour slots; a slot may stay null.
	 */
	PathNode[] neighbors = new PathNode[4];
	PathNode parent;
	int total;
	int x;
	int y;

	PathNode(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
