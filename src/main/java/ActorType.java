/**
 * The kind of a map actor: how it sits on the grid, which sprite footprint it leaves, which
 * template it follows, and the action it runs now (a still frame or a path of frames).
 */
public class ActorType {
	/** The running action as stored by applyEffect: 0 a still frame, 1 a path of frames. */
	byte action;
	/** The frame id (action 0) or the path id (action 1) of the running action. */
	short actionValue;
	/**
	 * frame through ticks are animation progress; the copy constructor leaves them at 0, so every
	 * copy starts its animation afresh.
	 */
	int frame;
	int frameTimer;
	/** 1 leaves a sprite footprint in the walk map; kinds other than 1 and 4 snap to the grid. */
	int kind;
	int loopCount;
	/** 1 plays unitTable.paths[pathId], 2 plays the path that pathAliases names. */
	int movementKind;
	short pathId;
	/** Index into GameState.spriteInfos. */
	short spriteIndex;
	byte stepIndex;
	/** Type id that scripts compare with trackedTypes and bossLinks. */
	short templateId;
	/** Index into GameState.unitTemplates for units driven by an EnemyState. */
	int templateIndex;
	int ticks;

	/**
	 * Filled field by field from /Stage by DataLoader.loadData.
	 */
	ActorType() {
	}

	/** A copy of the prototype, with its own animation progress. */
	ActorType(ActorType that) {
		action = that.action;
		actionValue = that.actionValue;
		kind = that.kind;
		movementKind = that.movementKind;
		pathId = that.pathId;
		spriteIndex = that.spriteIndex;
		templateId = that.templateId;
		templateIndex = that.templateIndex;
	}
}
