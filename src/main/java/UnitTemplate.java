/**
 * How a template-driven unit behaves: the box in which it notices the hero, its idle mode, its
 * wander kind (1-4) and the action values it plays standing, walking and attacking.
 */
public class UnitTemplate {
	int animDown;
	int animLeft;
	int animRight;
	int animUp;
	int attackPathA;
	int attackPathB;
	/**
	 * hitLeft, hitTop, hitWidth and hitHeight form the box in which the unit notices the hero.
	 */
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
