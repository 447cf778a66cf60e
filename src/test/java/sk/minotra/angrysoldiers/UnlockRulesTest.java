/*
 * Writes Profile's static star tables directly and checks the totals Profile.update derives and
 * what ScreenMenu reports as locked. Resources.skinIndex chooses the act that levelLocked looks
 * at: 1 reads aisLevelStars[0] and 2 reads aisLevelStars[1], as the asserts show. The @After
 * method empties the tables, recomputes the totals and puts skinIndex back to 1, because these
 * statics would otherwise carry into the next test.
 */
package sk.minotra.angrysoldiers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/* The rules acts and levels open by: the stars added up per act and in all, and the locks they open. */
public class UnlockRulesTest {

	private final ScreenMenu menu = new ScreenMenu();

	@After
	public void clear() {
		Profile.aisLevelStars = new short[3][20];
		Profile.update();
		Resources.skinIndex = 1;
	}

	@Test
	public void starsAddUpPerActAndInAll() {
		Profile.aisLevelStars[0][0] = 3;
		Profile.aisLevelStars[0][19] = 2;
		Profile.aisLevelStars[2][7] = 1;
		Profile.update();
		assertEquals(5, Profile.aisActStars[0]);
		assertEquals(0, Profile.aisActStars[1]);
		assertEquals(1, Profile.aisActStars[2]);
		assertEquals(6, Profile.sTotalStars);
		// Clearing the 3 and updating again gives 6 - 3 = 3, so update recomputes the totals
		// rather than adding to them.
		Profile.aisLevelStars[0][0] = 0;
		Profile.update();
		assertEquals(3, Profile.sTotalStars);
	}

	/* Act 1 is always open, act 2 opens at 40 stars in all, act 3 at 100 */
	@Test
	public void actsOpenAtTheirStarTotals() {
		// Each row is a star total and how many acts it opens, counted from act 1; an act index at
		// or past that count must be locked, so 39 gives 1, which leaves indexes 1 and 2 locked.
		final int[][] totalAndOpenActs = { { 0, 1 }, { 39, 1 }, { 40, 2 }, { 99, 2 }, { 100, 3 }, { 180, 3 } };
		for (int[] row : totalAndOpenActs) {
			// Only the total is set, without update, so the lock is expected to follow sTotalStars
			// alone.
			Profile.sTotalStars = (short) row[0];
			for (int act = 0; act < 3; act++) {
				assertEquals(row[0] + " stars, act " + (act + 1), act >= row[1], menu.levelsActLocked(act));
			}
		}
	}

	/* A level opens once the level before it in the same act has a star; the first is always open */
	@Test
	public void levelsOpenOneAfterAnother() {
		Profile.aisLevelStars[1][0] = 1;
		Profile.aisLevelStars[1][1] = 3;
		Profile.aisLevelStars[0][5] = 3;
		Resources.skinIndex = 2;
		// Act 2 has stars on indexes 0 and 1, so indexes 0 to 2 are open and 3 is locked.
		assertFalse(menu.levelLocked(0));
		assertFalse(menu.levelLocked(1));
		assertFalse(menu.levelLocked(2));
		assertTrue(menu.levelLocked(3));
		assertTrue("stars in another act open nothing here", menu.levelLocked(6));
		// In act 1 only index 5 has a star, so 6 opens while 1 and 7 stay locked.
		Resources.skinIndex = 1;
		assertFalse(menu.levelLocked(0));
		assertTrue(menu.levelLocked(1));
		assertFalse(menu.levelLocked(6));
		assertTrue(menu.levelLocked(7));
	}
}
