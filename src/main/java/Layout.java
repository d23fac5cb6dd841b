public class Layout {
	int[] cellCounts;
	Object[] cells;
	int[][] cellValues;
}
