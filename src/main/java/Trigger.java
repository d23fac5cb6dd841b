/**
 * Binds an actor's event value to the progress of scripts: when startScript, progressScript or
 * endScript finishes, the trigger moves to state 0, 1 or 2 and sets the matching value.
 */
public class Trigger {
	int actorIndex;
	int endScript;
	short endValue;
	int mapId;
	int progressScript;
	short progressValue;
	int startScript;
	short startValue;
	/**
	 * 0, 1 or 2 after the start, progress or end script has finished.
	 */
	int state;
}
