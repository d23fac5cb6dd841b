public class Timing {
	Clock clock;
}
