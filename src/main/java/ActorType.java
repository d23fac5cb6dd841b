public class ActorType {
	byte action;
	short actionValue;
	int frame;
	int frameTimer;
	int kind;
	int loopCount;
	int movementKind;
	short pathId;
	short spriteIndex;
	byte stepIndex;
	short templateId;
	int templateIndex;
	int ticks;
	ActorType(ActorType a0) {
	}
}
