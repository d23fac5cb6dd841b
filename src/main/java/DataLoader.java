import java.io.DataInputStream;
import java.util.Vector;

public class DataLoader {
	Vector cache;
	GameState game;
	GameState gameState;
	Vector queue;
	void buildScene() {
		
	}
	void clearTemp() {
		
	}
	void finish() {
		
	}
	void finishUnits() {
		
	}
	void initCharacters() {
		
	}
	void initHud() {
		
	}
	void initLevel() {
		
	}
	void initMenus() {
		
	}
	void initMusic() {
		
	}
	void initPalette() {
		
	}
	void initSprites() {
		
	}
	void initTables() {
		
	}
	void load(int a0) {
		
	}
	void loadData() {
		
	}
	void loadEnemies() {
		
	}
	void loadEvents() {
		
	}
	void loadItems() {
		
	}
	void loadLayers() {
		
	}
	void loadLevel(int a0) {
		
	}
	void loadMap() {
		
	}
	void loadMap(int a0) {
		
	}
	void loadProfile() {
		
	}
	void loadScripts() {
		
	}
	void loadSounds() {
		
	}
	void loadTextures() {
		
	}
	void loadUi() {
		
	}
	void prepare() {
		
	}
	void prepareTiles() {
		
	}
	int readInt(DataInputStream a0) {
		return 0;
	}
	int[] readIntArray(DataInputStream a0) {
		return null;
	}
	short readShort(DataInputStream a0) {
		return 0;
	}
	static String readString(DataInputStream a0) {
		return null;
	}
	void reset() {
		
	}
	void spawnUnit(int a0) {
		
	}
	void start() {
		
	}
	DataLoader(GameState a0) {
	}
}
