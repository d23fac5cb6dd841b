/**
 * One compiled script: its start conditions (a value below 0 is unset) and its code. Each opcode
 * in code takes its operands in order from the separate streams bytes, shorts, ints and strings,
 * each with its own cursor, as ScriptRunner.runScript reads them.
 */
public class ScriptContext {
	int[] aliveIds;
	int altValue;
	int bytePos;
	byte[] bytes;
	byte[] code;
	byte pressKey;
	byte releaseKey;
	boolean done;
	int[] doneIds;
	boolean flagged;
	short[] flagIds;
	int[] flagValues;
	int height;
	short heroAction;
	int heroSide;
	int id;
	int intPos;
	int[] ints;
	int[] itemCounts;
	short[] itemIds;
	int[] mateIds;
	int pc;
	int requiredActor;
	int requiredAliveCount;
	short requiredCheck;
	int requiredCheckAlt;
	int requiredDoneCount;
	int requiredFlagCount;
	int requiredItemCount;
	int requiredMates;
	int requiredPlayer;
	int requiredSide;
	int requiredState;
	int requiredTrigger;
	int requiredX;
	int requiredY;
	int shortPos;
	short[] shorts;
	int statCount;
	short[] statIds;
	short[] statOps;
	int[] statValues;
	int stringPos;
	StringBuffer[] strings;
	int triggerValue;
	int width;
}
