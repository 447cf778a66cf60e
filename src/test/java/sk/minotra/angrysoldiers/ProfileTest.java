/*
 * Sets every kind of Profile field to a non-default value, saves, clears them in memory and loads
 * them back, checking each value returns. The arrays are replaced with fresh empty ones, so only
 * load can refill them. sTotalStars after the load is expected to equal the stars loaded, 3 plus
 * 1. A second save followed by a load checks that the later save wins.
 */
package sk.minotra.angrysoldiers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/* What options and progress rest on: the profile saved brings back every setting and score. */
public class ProfileTest {

	@Test
	public void aSavedProfileComesBackWhole() {
		Device.start();
		Profile.bMusic = true;
		Profile.bVibrations = false;
		Profile.sPrevTotalStars = 40;
		Profile.aiLevelScores[0][0] = 12345;
		Profile.aiLevelScores[2][19] = 777;
		Profile.aisLevelStars[0][0] = 3;
		Profile.aisLevelStars[2][19] = 1;
		Profile.save();

		Profile.bMusic = false;
		Profile.bVibrations = true;
		Profile.sPrevTotalStars = 0;
		// Fresh 3 by 20 arrays, so no value left over from before can pass the checks.
		Profile.aiLevelScores = new int[3][20];
		Profile.aisLevelStars = new short[3][20];
		Profile.update();
		Profile.load();
		assertTrue(Profile.bMusic);
		assertFalse(Profile.bVibrations);
		assertEquals(40, Profile.sPrevTotalStars);
		assertEquals(12345, Profile.aiLevelScores[0][0]);
		assertEquals(777, Profile.aiLevelScores[2][19]);
		assertEquals(3, Profile.aisLevelStars[0][0]);
		assertEquals(1, Profile.aisLevelStars[2][19]);
		assertEquals(4, Profile.sTotalStars);

		// Saved again, the one record is replaced
		Profile.bVibrations = true;
		Profile.save();
		Profile.bVibrations = false;
		Profile.load();
		assertTrue(Profile.bVibrations);
	}
}
