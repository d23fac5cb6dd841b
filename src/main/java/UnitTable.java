public class UnitTable {
	int[] ids;
	int[] loops;
	short[][] paths;
}
