/**
 * How an enemy fights. It sees the hero within sightRange, gives up the chase past leashRange from
 * its post and wanders within wanderRange of it. Rule i applies in state stateIds[i] (-1 any),
 * at a distance from minDistance[i] to below maxDistance[i] and at or below maxHealthPct[i]
 * percent health (-1 turns a check off); it picks actions[i][j] with weight weights[i][j] in 1000.
 * pauseTicks[state] is how long the enemy waits after an action that left it in that state.
 */
public class AiProfile {
	/**
	 * actions[i] and weights[i] always have the same length; readProfile reads them as pairs.
	 */
	byte[][] actions;
	int leashRange;
	int[] maxDistance;
	int[] minDistance;
	int[] maxHealthPct;
	int[] pauseTicks;
	int sightRange;
	int[] stateIds;
	int wanderRange;
	int[][] weights;
}
