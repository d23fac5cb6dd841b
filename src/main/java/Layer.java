public class Layer {
	int current;
	Animation[] entries;
}
