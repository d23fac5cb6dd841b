public class Clock {
	int delta;
}
