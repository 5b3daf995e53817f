/*
 * Checks core play on level 0 through the emulator: a new game with its first save and picture,
 * moving, shooting, being shot, death and restart, pause, calls and the map. The states seen here
 * are 0 in play, 1 title, 4 dead, 5 paused and 6 map. One test calls FixedVector.hypot directly.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest extends Phone
{
    @Test
    public void newGameOpensLevelZeroWithTheHudAndSavesTheGame() throws Exception
    {
        start(false);
        press(SELECT);
        waitFor("level 0", () -> is("state", 0));
        assertEquals("Loading level 1", get("loadingText"));
        assertTrue(i("loadProgress") > 80);
        assertEquals(100, i("health"));
        assertEquals(0, i("weaponIndex"));
        assertEquals(25, i("ammo", 0));
        // A new game writes level 0, health 100, weapon 0, 25 ammo for weapon 0 and -1 for each of
        // the other three.
        assertArrayEquals(new int[] {0, 100, 0, 25, -1, -1, -1}, saved());
        // A black pixel in column 64 of rows 0 to 111 means the view is not fully drawn yet. Pixel
        // (5, 113) must show the HUD's red.
        waitFor("the view on every row, and the HUD", () -> {
            for(int y = 0; y < 112; y++)
                if(pixel(64, y) == 0)
                    return false;
            return pixel(5, 113) == 0xc80000;
        });
        // The 4-4-4 colour 0x678 becomes 0x667788, because each 4-bit channel is multiplied by
        // 0x11 when drawn.
        assertEquals("the wall ahead, in 4-4-4 colour", 0x667788, pixel(64, 56));
    }

    @Test
    public void arrowsOrTwoFourSixEightWalkAndTurnOneAndThreeStepSideways()
    {
        newGame();
        place(2, 3, 180);
        // Facing south from (2, 3), the walk halts at 4 * 128 + 88, which is 40 units before the
        // south edge of row 4.
        holdUntil(UP, "the wall face south", () -> is("playerY", 4 * 128 + 88));
        assertEquals(4, i("playerCellY"));
        // 8 walks backward while the player faces south, so y falls and x stays at the centre of
        // column 2.
        holdUntil('8', "a walk back north", () -> i("playerY") < 3 * 128);
        assertEquals(2 * 128 + 64, i("playerX"));
        holdUntil('4', "a turn left", () -> i("playerAngle") < 180);
        holdUntil(RIGHT, "a turn right", () -> i("playerAngle") > 180);
        place(2, 3, 180);
        // Facing south, 1 steps east and 3 steps west, and y keeps the centre of row 3.
        holdUntil('1', "a step east", () -> i("playerX") > 3 * 128);
        holdUntil('3', "a step west", () -> i("playerX") < 2 * 128);
        assertEquals(3 * 128 + 64, i("playerY"));
    }

    @Test
    public void shotsHitWallsAndKillTheEnemy()
    {
        newGame();
        set("godMode", 1);
        place(2, 3, 180);
        // One shot takes ammo from 25 to 24, and the shot stops at the wall before y reaches 5 *
        // 128.
        holdUntil('5', "a shot", () -> i("ammo", 0) == 24);
        waitFor("the shot stopped at the wall", () -> i("projectileHit", 0) == 1);
        assertEquals(24, i("ammo", 0));
        assertTrue(i("projectileXY", 0, 1) < 5 * 128);
        place(7, 7, 270);
        holdUntil('5', "a hit", () -> i("enemyHealth", 0) < 65);
        // A hit takes 15 of the enemy's 65 health. barFill is 60 * 50 / 65 = 46, the bar scaled to
        // the health left.
        assertEquals(65 - 15, i("enemyHealth", 0));
        assertEquals(60 * 50 / 65, i("barFill"));
        holdUntil('5', "the kill", () -> i("enemyHealth", 0) == 0);
        assertEquals(1, i("killCount"));
        assertTrue(i("effectCount") > 0);
    }

    @Test
    public void enemyShotsHurtUntilThePlayerIsKilled()
    {
        newGame();
        place(7, 7, 270);
        waitFor("a hit", () -> i("health") < 100);
        // Each enemy hit costs 8 health.
        assertEquals(100 - 8, i("health"));
        // The flash is found by colour, within 8 of red 0xcc and green 0x64, near the top of the
        // screen.
        waitFor("a hit's half-transparent red flash over the ceiling", () -> {
            int p = pixel(64, 2);
            return Math.abs((p >> 16) - 0xcc) < 8 && Math.abs((p >> 8 & 0xff) - 0x64) < 8;
        });
        waitFor("the death", () -> is("state", 4));
        assertEquals(0, i("health"));
    }

    @Test
    public void enemiesAimByTheDistanceRoundedDown()
    {
        // hypot rounds down, so sqrt(80), about 8.94, gives 8, while 6 and 8 give exactly 10.
        assertEquals(8, FixedVector.hypot(4, 8));
        assertEquals(10, FixedVector.hypot(6, 8));
    }

    @Test
    public void restartAfterDeathReloadsTheSavedGameAndMenuReturnsToTheTitle()
    {
        newGame();
        place(7, 7, 270);
        waitFor("the death", () -> is("state", 4));
        // BACK on the death screen restarts from the save, while SELECT on it goes to the title.
        press(BACK);
        waitFor("level 0 again", () -> is("state", 0));
        assertEquals(100, i("health"));
        assertEquals(4 * 128 + 64, i("playerX"));
        assertEquals(2 * 128 + 64, i("playerY"));
        place(7, 7, 270);
        waitFor("the death", () -> is("state", 4));
        press(SELECT);
        assertEquals(1, i("state"));
    }

    @Test
    public void pauseReturnsToTheGameOrTheTitle()
    {
        newGame();
        place(3, 1, 90);
        press(SELECT);
        assertEquals(5, i("state"));
        press(BACK);
        assertEquals(0, i("state"));
        assertEquals(3 * 128 + 64, i("playerX"));
        // A call that covers the canvas leaves the game paused in state 5 when the game returns.
        call();
        assertEquals("a call pauses the game", 5, i("state"));
        press(SELECT);
        assertEquals(1, i("state"));
    }

    @Test
    public void theMapShowsThePlayerUntilAKeyIsPressed()
    {
        newGame();
        place(3, 1, 90);
        press('#');
        assertEquals(6, i("state"));
        // Cell (3, 1) is drawn at 9 + 3 * 11 + 5 = 47 and 9 + 11 + 5 = 25, the centre of an
        // 11-pixel cell.
        waitFor("the player on the map", () -> pixel(9 + 3 * 11 + 5, 9 + 11 + 5) == 0x80ff80);
        press('5');
        assertEquals(0, i("state"));
    }
}
