/**
 * One compiled script: its start conditions (a value below 0 is unset) and its code. Each opcode
 * in code takes its operands in order from the separate streams bytes, shorts, ints and strings,
 * each with its own cursor, as ScriptRunner.runScript reads them.
 */
public class ScriptContext {
	int[] unstartedIds;
	int altValue;
	/**
	 * bytePos, shortPos, intPos and stringPos are the cursors into bytes, shorts, ints and
	 * strings; pc is the one into code.
	 */
	int bytePos;
	byte[] bytes;
	byte[] code;
	byte pressKey;
	byte releaseKey;
	boolean done;
	int[] doneIds;
	boolean flagged;
	short[] limitItemIds;
	int[] itemLimits;
	int height;
	short nearActor;
	int nearMap;
	int id;
	int intPos;
	int[] ints;
	int[] itemCounts;
	short[] itemIds;
	int[] excludedMaps;
	int pc;
	int areaMap;
	int requiredUnstartedCount;
	short requiredCheck;
	int requiredCheckAlt;
	int requiredDoneCount;
	int requiredLimitCount;
	int requiredItemCount;
	int excludedMapCount;
	int requiredPlayer;
	int requiredMap;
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
