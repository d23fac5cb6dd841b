/**
 * One logged change of an actor on some map (its position, action, type, visibility or event
 * value), kept in GameState.entries so the map shows it again when it is loaded.
 */
public class ActorAction {
	byte action;
	short actionValue;
	short actorId;
	short eventValue;
	short mapId;
	int moveStep;
	/** True when the entry records a move (targetX/targetY), false when it records an action. */
	boolean moving;
	short targetMap;
	short targetX;
	short targetY;
	short typeId;
	/** Shown unless the change hid it; an actor of another map keeps showing. */
	boolean visible;

	/**
	 * -1 in typeId, action and actionValue means "not changed", so buildScene keeps the actor's
	 * own type and action.
	 */
	ActorAction() {
		typeId = -1;
		action = -1;
		actionValue = -1;
		visible = true;
	}
}
