public class Unit {
	boolean animating;
	byte col;
	short eventValue;
	boolean finished;
	int id;
	byte layer;
	byte row;
	boolean spawned;
	ActorType type;
	boolean visible;
	short x;
	short y;
	int width;
	int height;
	byte frame;
	int dx;
	int dy;
	int badgeSprite = -1;
}
