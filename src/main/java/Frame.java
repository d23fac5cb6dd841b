public class Frame {
	byte dx;
	byte dy;
}
