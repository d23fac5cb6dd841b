public class Profession {
	int[] values;
	int[] weights;
	Profession() {
	}
}
