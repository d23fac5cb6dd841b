public class Trigger {
	int actorIndex;
	int endScript;
	short endValue;
	int mapId;
	int progressScript;
	short progressValue;
	int startScript;
	short startValue;
	int state;
}
