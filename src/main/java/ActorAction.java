public class ActorAction {
	byte action;
	short actionValue;
	short actorId;
	short eventValue;
	short mapId;
	int moveStep;
	boolean moving;
	short targetMap;
	short targetX;
	short targetY;
	short typeId;
	boolean visible;
	ActorAction() {
	}
}
