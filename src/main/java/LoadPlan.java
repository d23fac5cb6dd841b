/** The data parts that script opcode 0x0d loads again, as numbers for DataLoader.load. */
public class LoadPlan {
	/**
	 * Left null by the class until a plan is filled in.
	 */
	int[] entries;
}
