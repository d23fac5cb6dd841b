public class EnemyState {
	byte action;
	byte direction;
	byte dx;
	byte dy;
	int mode;
	short originX;
	short originY;
	byte speed;
	int unitIndex;
}
