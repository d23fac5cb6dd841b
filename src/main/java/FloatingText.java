public class FloatingText {
	int life;
	String text;
	int type;
	int x;
	int y;
}
