public class UnitTemplate {
	int animDown;
	int animLeft;
	int animRight;
	int animUp;
	int attackPathA;
	int attackPathB;
	int hitHeight;
	int hitLeft;
	int hitTop;
	int hitWidth;
	int idleMode;
	int kind;
	int walkDown;
	int walkLeft;
	int walkRight;
	int walkUp;
}
