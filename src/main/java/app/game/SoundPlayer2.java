/*
 * Holds one shared media Player in a static field; stopMusic stops and closes it, then clears the
 * field.
 */
package app.game;

import javax.microedition.media.Player;

public final class SoundPlayer2 {

	private static Player player;

	private static SoundPlayer2 instance;
	
	private SoundPlayer2() {
	}
	
	public static SoundPlayer2 getInstance() {
			if (instance == null) {
				instance = new SoundPlayer2();
			}
			return instance;
		}


	/**
	 * The field is cleared even when stop or close throws.
	 */
	public static void stopMusic() {
		if (player != null) {
			try {
				player.stop();
				player.close();
				player = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		player = null;
	}

}
