/**
 * One spawn point of a wave: the template to copy, where it stands and how it faces, and how long
 * a dead unit waits before it comes back.
 */
public class ActorSpawn {
	int mapId;
	short templateIndex;
	byte type;
	short x;
	short y;
	int state;
	short delay;
	/**
	 * The id spawnUnit matches; every entry with this id spawns a unit.
	 */
	int id;
}
