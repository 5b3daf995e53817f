/*
 * Plays level exits through the emulated phone. The helpers reach sector 1 of level 0 in god mode,
 * shoot an enemy from a chosen cell, or restart the MIDlet on a hand-written save and continue it.
 * The tests check the guarded exit, the level-complete screen and its save, the sixth level ending
 * the mission, and what Continue restores.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelsTest extends Phone
{
    /** a new game, in sector 1 of level 0, where the exit is */
    void toTheExitsSector()
    {
        newGame();
        set("godMode", 1);
        // God mode keeps enemy fire from ending the walk through the door. A playerX below 128
        // means the player came out in column 0 of sector 1.
        walk(8, 0, 90, "the door", () -> is("sectorIndex", 1) && i("playerX") < 128);
    }

    /** fires from the cell along the angle until the enemy is dead */
    void kill(int enemy, int x, int y, int angle)
    {
        place(x, y, angle);
        holdUntil('5', "enemy " + enemy + " killed", () -> i("enemyHealth", enemy) == 0);
    }

    /** starts the MIDlet anew on a saved game and continues it */
    void continueFrom(int... savedGame) throws Exception
    {
        // start(false) deletes any earlier save, so the store holds only the record written next.
        // The restart that keeps it must then open on menu row 0.
        start(false);
        save(savedGame);
        stop();
        start(true);
        assertEquals(0, i("menuSelection"));
        press(SELECT);
        waitFor("level " + savedGame[0], () -> is("levelNumber", savedGame[0]) && is("state", 0) && get("hudIcons") != null);
    }

    @Test
    public void theExitIsGuardedWhileAnEnemyOfTheSectorLives()
    {
        toTheExitsSector();
        walk(8, 9, 90, "the guarded exit", () -> "Kill guards first".equals(get("popupText")));
        assertEquals(0, i("state"));
        // 9 * 128 + 88 is 40 units short of the east edge of column 9, so the player halts at the
        // face and does not pass it.
        assertEquals(9 * 128 + 88, i("playerX"));
    }

    @Test
    public void theExitCompletesTheLevelSavesAndNextLoadsLevelOne() throws Exception
    {
        toTheExitsSector();
        kill(1, 2, 8, 90);
        kill(0, 7, 0, 180);
        walk(8, 9, 90, "the exit", () -> is("state", 3));
        waitFor("Next", () -> i("animTick") >= 64);
        assertTrue(((String)get("elapsedText")).matches("\\d\\d:\\d\\d:\\d\\d"));
        // 200 / 3 is 66 by integer division, asserted after the two kills above.
        assertEquals(200 / 3, i("killPercent"));
        // The save now names level 1 with full health, because god mode is on.
        assertArrayEquals(new int[] {1, 100, 0, i("ammo", 0), -1, -1, -1}, saved());
        press(BACK);
        // 64 + 128 is the centre of cell 1 on each axis.
        waitFor("level 1 at its start", () -> is("levelNumber", 1) && is("state", 0) && is("playerX", 64 + 128) && is("playerY", 64 + 128));
    }

    @Test
    public void completingTheSixthLevelCompletesTheMission() throws Exception
    {
        continueFrom(5, 100, 0, 25, -1, -1, -1);
        set("godMode", 1);
        kill(0, 8, 1, 180);
        walk(8, 9, 90, "the exit", () -> is("state", 3));
        assertEquals(1, i("finalLevel"));
        press(BACK);
        assertEquals(1, i("state"));
        assertEquals(0, i("hasSave"));
        assertEquals(1, i("menuSelection"));
    }

    @Test
    public void continueLoadsTheSavedLevelWithItsHealthWeaponAndAmmo() throws Exception
    {
        continueFrom(2, 80, 1, 30, 12, -1, -1);
        assertEquals(80, i("health"));
        assertEquals(1, i("weaponIndex"));
        assertEquals(12, i("ammo", 1));
        assertEquals(64 + 128, i("playerX"));
    }
}
