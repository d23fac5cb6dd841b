public class Task {
	String description;
	String name;
}
