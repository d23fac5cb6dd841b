/** Frame paths of animated units: paths[id] lists frame ids, loops[id] the passes (-1 forever). */
public class UnitTable {
	/**
	 * ids starts empty; loops and paths stay null until assigned.
	 */
	int[] ids = new int[0];
	int[] loops;
	short[][] paths;
}
