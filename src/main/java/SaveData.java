public class SaveData {
	int[] values;
}
