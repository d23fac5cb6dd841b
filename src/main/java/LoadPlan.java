public class LoadPlan {
	int[] entries;
}
