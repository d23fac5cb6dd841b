public class AiProfile {
	byte[][] actions;
	int leashRange;
	int[] maxDistance;
	int[] minDistance;
	int[] minHealthPct;
	int[] pauseTicks;
	int sightRange;
	int[] stateIds;
	int wanderRange;
	int[][] weights;
}
