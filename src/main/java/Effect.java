public class Effect {
	int frameCount;
	int leadObject;
	MapObject[] objects;
}
