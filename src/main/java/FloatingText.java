/**
 * A number or word that floats over the field for life frames at a world position: type 0 small
 * digits rising fast, 1 large digits, 2 a blinking word rising slowly.
 */
public class FloatingText {
	int life;
	String text;
	int type;
	int x;
	int y;

	/**
	 * life is counted in frames: hit uses 10 for damage numbers and a level-up uses 20.
	 */
	FloatingText(int type, int x, int y, String text, int life) {
		this.type = type;
		this.x = x;
		this.y = y;
		this.text = text;
		this.life = life;
	}
}
