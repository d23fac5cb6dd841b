public class Npc {
	Slot[] slots;
}
