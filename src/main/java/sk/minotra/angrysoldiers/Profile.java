/*
 * Static game progress and settings, stored as one binary record and read back in the same field
 * order. save serialises the settings, the last-unlock total and every level's score and stars
 * into record 1 of the store. load reads that record and then calls update, which derives the
 * per-act and total stars, so those sums are never stored.
 */
package sk.minotra.angrysoldiers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

/**
 * The player's settings and progress: music and vibration, the best score and stars of each
 * level, and the stars per act and in all. Kept in a RecordStore.
 */
public final class Profile {

	private static final String STORE = "profile";

	public static boolean bMusic = false;
	public static boolean bVibrations = true;
	public static int[][] aiLevelScores = new int[3][20];
	public static short[][] aisLevelStars = new short[3][20];
	public static short[] aisActStars = new short[3];
	public static short sTotalStars = 0;
	// The total at the last unlock.
	public static short sPrevTotalStars = 0;

	/* Adds up the stars of each act and of all acts */
	public static void update() {
		// The totals restart from zero on each call, so calling update repeatedly does not count
		// anything twice.
		sTotalStars = 0;
		for (int act = 0; act < aisLevelStars.length; act++) {
			aisActStars[act] = 0;
			for (int level = 0; level < aisLevelStars[act].length; level++) {
				aisActStars[act] += aisLevelStars[act][level];
			}
			sTotalStars += aisActStars[act];
		}
	}

	public static void save() {
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bytes);
			out.writeBoolean(bMusic);
			out.writeBoolean(bVibrations);
			// Record layout: two booleans, one short, then 3 * 20 pairs of int score and short
			// stars, level by level within each act, for 2 + 2 + 60 * 6 = 362 bytes.
			out.writeShort(sPrevTotalStars);
			for (int act = 0; act < aiLevelScores.length; act++) {
				for (int level = 0; level < aiLevelScores[act].length; level++) {
					out.writeInt(aiLevelScores[act][level]);
					out.writeShort(aisLevelStars[act][level]);
				}
			}
			final byte[] data = bytes.toByteArray();
			final RecordStore store = RecordStore.openRecordStore(STORE, true);
			// The store holds a single record; the first addRecord in a new store gets ID 1, which
			// later saves overwrite and load reads.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Profile.save: " + e);
		}
	}

	/* Reads the saved profile; with none saved, the current values stay */
	public static void load() {
		try {
			final RecordStore store = RecordStore.openRecordStore(STORE, true);
			if (store.getNumRecords() > 0) {
				final DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				bMusic = in.readBoolean();
				bVibrations = in.readBoolean();
				sPrevTotalStars = in.readShort();
				// These loops must match save exactly; a record that is too short throws on a
				// read, and the fields read up to that point stay replaced.
				for (int act = 0; act < aiLevelScores.length; act++) {
					for (int level = 0; level < aiLevelScores[act].length; level++) {
						aiLevelScores[act][level] = in.readInt();
						aisLevelStars[act][level] = in.readShort();
					}
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Profile.load: " + e);
		}
		// update runs even when nothing was read or reading failed, so the totals always match the
		// arrays.
		update();
	}
}
