/**
 * Parallel arrays indexed by animation id, holding each animation's frame ids, size and loop count
 * (-1 loops forever).
 */
public class AnimationTable {
	short[][] frames;
	short[] heights;
	byte[] loopCounts;
	short[] widths;
}
