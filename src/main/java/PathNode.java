public class PathNode {
	int cost;
	int heuristic;
	PathNode[] neighbors;
	PathNode parent;
	int total;
	int x;
	int y;
	PathNode(int a0, int a1) {
	}
}
