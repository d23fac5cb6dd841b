public class MapObject {
	int animation;
	int badgeSprite;
	boolean controlsOwner;
	int depth;
	int duration;
	int dx;
	int dy;
	int effectId;
	byte elapsed;
	boolean finished;
	boolean followsPlayer;
	byte frame;
	int frameCount;
	int frameIndex;
	Frame[] frames;
	GameState game;
	int height;
	int kind;
	byte loop;
	int motionType;
	int offsetX;
	int offsetY;
	boolean randomSpawn;
	boolean skipFrame;
	int spriteId;
	int startFrame;
	short[] stepX;
	short[] stepY;
	int tick;
	byte tileColumn;
	byte tileRow;
	int tileX;
	int tileY;
	int tx;
	int ty;
	boolean visible;
	int width;
	int x;
	int y;
	void setPosition(int a0, int a1) {
		
	}
	MapObject(MapObject a0) {
	}
}
