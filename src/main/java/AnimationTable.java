public class AnimationTable {
	short[][] frames;
	short[] heights;
	byte[] loopCounts;
	int[] loops;
	short[][] sequences;
	short[] widths;
}
