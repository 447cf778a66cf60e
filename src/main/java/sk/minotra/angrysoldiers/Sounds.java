/*
 * Plays one looping MIDI track at a time and vibrates the display on hits, each only while its
 * profile flag is on. play remembers which resource it started, so asking again for the track that
 * is still running does nothing, while any other request first stops and closes the old player. If
 * loading or starting fails, no player is kept, so isMusicPlaying reports false and the next
 * request tries again.
 */
package sk.minotra.angrysoldiers;

import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Menu and game music, played only while music is on, and vibration on hits while vibration
 * is on.
 */
public final class Sounds {

	private static Player player = null;
	private static String playing = null;

	public static void playMenuMusic() {
		play("/menu.mid");
	}

	public static void playGameMusic() {
		play("/game.mid");
	}

	private static void play(String file) {
		if (!Profile.bMusic) {
			return;
		}
		if (file.equals(playing) && isMusicPlaying()) {
			return;
		}
		stopMusic();
		try {
			final InputStream in = Sounds.class.getResourceAsStream(file);
			player = Manager.createPlayer(in, "audio/midi");
			// A loop count of -1 repeats the track until stopMusic closes the player.
			player.setLoopCount(-1);
			player.start();
			playing = file;
		} catch (Exception e) {
			System.out.println("Sounds.play(" + file + "): " + e);
			player = null;
		}
	}

	public static void stopMusic() {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}
			player.close();
			player = null;
		}
		playing = null;
	}

	public static boolean isMusicPlaying() {
		return (player != null) && (player.getState() == Player.STARTED);
	}

	/* Vibrates for strength milliseconds */
	public static void playHit(int strength) {
		if (Profile.bVibrations) {
			Display.getDisplay(MyApplication.getInstance()).vibrate(strength);
		}
	}
}
