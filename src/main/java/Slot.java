public class Slot {
	int id;
}
