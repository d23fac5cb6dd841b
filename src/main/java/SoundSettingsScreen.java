public class SoundSettingsScreen {
	GameState game;
}
