public class PathAliases {
	short[] targets;
}
