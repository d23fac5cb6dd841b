/**
 * Cell values that a saved game restores on the resume path of the stage load: for each entry of
 * cells, cellCounts[i] + 1 values of cellValues[i].
 */
public class Layout {
	/**
	 * Read alongside cells and cellValues by the same index; all three start empty.
	 */
	int[] cellCounts = new int[0];
	Object[] cells = new Object[0];
	int[][] cellValues = new int[0][];
}
