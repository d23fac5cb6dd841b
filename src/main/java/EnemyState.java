/** The wandering or chasing state of a template-driven unit on the map. */
public class EnemyState {
	byte action;
	/** 2 up, 4 left, 6 right, 8 down. */
	byte direction;
	byte dx;
	byte dy;
	int mode;
	short originX;
	short originY;
	byte speed;
	/** Index of the unit in GameState.actors. */
	int unitIndex;
}
