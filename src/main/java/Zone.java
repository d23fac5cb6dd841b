public class Zone {
	Animation[] animations;
	int animIndex;
}
