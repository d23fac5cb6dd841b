public class Animation {
	Frame[] frames;
	int kind;
}
