/*
 * Walks into pickup faces, locked doors, door links and a secret passage on level 0, then reads
 * the canvas fields that record each result. texture maps a pickup type through the sector's
 * pickupTable to its face's current texture, which tells whether a pickup is still unused. Several
 * tests set god mode so that enemy fire does not end a walk.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PickupsTest extends Phone
{
    /** the texture of the face of this sector that holds the type */
    int texture(int type)
    {
        // Each row gives the type at index 3 and a segment index into segTexture at index 4. The
        // method returns -1 when no face of that type is in the sector.
        for(byte face[] : (byte[][])get("pickupTable"))
            if(face[3] == type)
                return i("segTexture", face[4]);
        return -1;
    }

    @Test
    public void healthIsRefusedAtFullHealthAndHealsUpToAHundredMegaHealthToTwoHundred()
    {
        newGame();
        // playerY 40 is the player halted at the face, and health is unchanged because a full
        // player refuses it.
        walk(0, 1, 0, "the Health +25 face", () -> is("playerY", 40));
        assertEquals(100, i("health"));
        assertNull(get("popupText"));
        // Texture 6 still on the type-16 face shows that the refused pickup was not used up.
        assertEquals(6, texture(16));
        place(7, 7, 270);
        // Standing at (7, 7) facing west draws enemy fire, so health drops below 100 and the
        // Health +25 can be taken.
        waitFor("a hit", () -> i("health") < 100);
        // After one hit of 8, health is 92. 92 + 25 would be 117, but the wait expects exactly
        // 100.
        walk(0, 1, 0, "the Health +25", () -> is("health", 100));
        assertEquals("Health +25", get("popupText"));
        walk(2, 1, 0, "the MegaHealth", () -> is("health", 200));
    }

    @Test
    public void weaponsGiveAmmoAndAreSelectedWhenBetterAmmoIsCappedAndKeptForWeaponsNotHeld() throws Exception
    {
        newGame();
        // Ammo for a weapon not held is kept as -1 minus the count, so -13 stores 12 bullets
        // before the shotgun is taken.
        walk(7, 1, 0, "the Bullets", () -> i("ammo", 1) == -1 - 12);
        walk(5, 1, 0, "the Energy Gun", () -> i("ammo", 3) == 50);
        assertEquals(3, i("weaponIndex"));
        // Taking the shotgun turns the kept 12 into 24, but weapon 3 stays selected.
        walk(3, 1, 0, "the Shotgun", () -> i("ammo", 1) == 24);
        assertEquals(3, i("weaponIndex"));
        walk(6, 1, 0, "the Clip", () -> i("ammo", 0) == 25 + 60);
        // Overwrites the save with 125 clip ammo, so that the restart after death reloads that
        // count.
        save(0, 100, 0, 125, -1, -1, -1);
        place(7, 7, 270);
        waitFor("the death", () -> is("state", 4));
        press(BACK);
        // 125 + 60 would be 185, but the count is expected to stop at 130.
        walk(6, 1, 0, "the Clip", () -> i("ammo", 0) == 130);
    }

    @Test
    public void sevenAndNineCycleWeaponsWithAmmoAndAnEmptyWeaponSwitchesToTheBest()
    {
        newGame();
        walk(3, 1, 0, "the Shotgun", () -> is("weaponIndex", 1));
        // With only weapons 0 and 1 held, 7 and 9 step through them and wrap around at each end.
        press('7');
        assertEquals(0, i("weaponIndex"));
        press('9');
        assertEquals(1, i("weaponIndex"));
        press('9');
        assertEquals(0, i("weaponIndex"));
        press('7');
        // Firing until the shotgun is empty makes the game switch to weapon 0 by itself.
        holdUntil('5', "the shotgun emptied", () -> is("weaponIndex", 0));
        assertEquals(0, i("ammo", 1));
    }

    @Test
    public void lockedDoorsNeedTheirChipcardWhichShowsOnTheHud()
    {
        newGame();
        set("godMode", 1);
        String cards[] = {"Red", "Yellow", "Blue"};
        for(int k = 0; k < 3; k++)
        {
            String need = "Need " + cards[k] + " Chipcard";
            // Each locked door, at rows 2 to 4 east of column 8, stops the player at the face with
            // its own message.
            walk(8, 2 + k, 90, need, () -> need.equals(get("popupText")));
            assertEquals(0, i("state"));
            assertEquals(9 * 128 + 88, i("playerX"));
        }
        walk(1, 2, 270, "the Red Chipcard", () -> i("keycardFlags", 0) == 1);
        // Pixel (52, 114) on the HUD turns red once the red card is held.
        waitFor("the card on the HUD", () -> pixel(52, 114) == 0xff0000);
        walk(8, 2, 90, "the red door", () -> is("sectorIndex", 1) && is("state", 0));
    }

    @Test
    public void doorsLeadToTheFaceOfTheSameCodeAndBack()
    {
        newGame();
        set("godMode", 1);
        walk(8, 0, 90, "the door", () -> is("sectorIndex", 1) && i("playerX") < 128);
        // A door within the level shows an empty loading text, and the row, playerY >> 7, is the
        // same on both sides.
        assertEquals("", get("loadingText"));
        assertEquals(0, i("playerY") >> 7);
        walk(0, 0, 270, "the door back", () -> is("sectorIndex", 0) && i("playerX") > 9 * 128);
        assertEquals(0, i("playerY") >> 7);
    }

    @Test
    public void theSecretPassageSaysSoTheFirstTimeAndLeadsOn()
    {
        newGame();
        set("godMode", 1);
        walk(8, 1, 90, "the secret passage", () -> is("sectorIndex", 1) && is("state", 0));
        assertEquals("A secret place!", get("popupText"));
        // The popup clears by itself. Going back through the passage shows none, so the message
        // comes only the first time.
        waitFor("the popup gone", () -> get("popupText") == null);
        walk(0, 1, 270, "the way back", () -> is("sectorIndex", 0) && is("state", 0));
        assertNull(get("popupText"));
    }

    @Test
    public void aUsedPickupStaysAPlainWallAfterTheSectorIsLeft()
    {
        newGame();
        set("godMode", 1);
        walk(6, 1, 0, "the Clip", () -> i("ammo", 0) == 85);
        // 45 is the used Clip face's texture, and it is asserted again after leaving and
        // re-entering the sector.
        assertEquals(45, texture(22));
        walk(8, 0, 90, "the door", () -> is("sectorIndex", 1) && is("state", 0));
        walk(0, 0, 270, "the door back", () -> is("sectorIndex", 0) && is("state", 0));
        assertEquals(45, texture(22));
        // The used face only stops the player at playerY 40 and adds no ammo.
        walk(6, 1, 0, "the used Clip", () -> is("playerY", 40));
        assertEquals(85, i("ammo", 0));
    }

    @Test
    public void theMapMarksTheDoorsButNotTheSecretPassage()
    {
        newGame();
        press('#');
        // The map uses 11-pixel cells starting at pixel 9, so y 14, 25 and 36 are the centres of
        // rows 0, 1 and 2. The doors at rows 0 and 2 show green, and the secret passage at row 1
        // stays black.
        waitFor("the door on the map", () -> pixel(121, 14) == 0x00ff00);
        assertEquals(0x00ff00, pixel(121, 36));
        assertEquals(0, pixel(121, 25));
    }
}
