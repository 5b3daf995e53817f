/*
 * Drives the title menu and the info pages. selected and page read the current entry by indexing
 * menuItems and helpTitles with the canvas's selection fields. The tests cover the first picture,
 * selection that stops at both ends, page turning, a call over the title and quitting.
 */
package app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleTest extends Phone
{
    String selected()
    {
        return ((String[])get("menuItems"))[i("menuSelection")];
    }

    String page()
    {
        return ((String[])get("helpTitles"))[i("helpPage")];
    }

    @Test
    public void startOpensTheTitleMenuWithNewGameSelected()
    {
        start(false);
        // Three pixels, one each in the banner, the picture and the cursor, show that the title
        // has been drawn.
        waitFor("the banner, the picture and the cursor at the first row", () -> pixel(3, 5) == 0x3060a0 && pixel(90, 32) == 0x804020 && pixel(73, 46) == 0xffc800);
        assertEquals("New game", selected());
        // hasSave is 0 because start(false) deleted the save file.
        assertEquals(0, i("hasSave"));
        press(DOWN);
        assertEquals("Info", selected());
    }

    @Test
    public void menuSelectionStopsAtNewGameAndInfo()
    {
        start(false);
        // UP on the first row and DOWN on the last leave the selection where it is.
        press(UP);
        assertEquals("New game", selected());
        press(DOWN);
        press(DOWN);
        assertEquals("Info", selected());
        press(UP);
        assertEquals("New game", selected());
    }

    @Test
    public void infoPagesTurnWithTheArrowsAndTwoAndEight()
    {
        start(false);
        press(DOWN);
        press(SELECT);
        assertEquals(2, i("state"));
        assertEquals("Story (1/2)", page());
        // UP on the first page stays there.
        press(UP);
        assertEquals("Story (1/2)", page());
        press(DOWN);
        press('8');
        assertEquals("Game objective", page());
        // Four more pages forward reach About. 2 and UP then go back two pages, to Controls.
        for(int k = 0; k < 4; k++)
            press('8');
        assertEquals("About", page());
        press('2');
        press(UP);
        assertEquals("Controls", page());
        press(BACK);
        assertEquals(1, i("state"));
        // BACK from the info pages keeps Info selected.
        assertEquals("Info", selected());
    }

    @Test
    public void aCallOnTheTitleLeavesTheTitleWhole()
    {
        start(false);
        call();
        assertEquals(1, i("state"));
        waitFor("the banner, the picture and the cursor redrawn", () -> pixel(3, 5) == 0x3060a0 && pixel(90, 32) == 0x804020 && pixel(73, 46) == 0xffc800);
    }

    @Test
    public void rightSoftKeyOnTheTitleQuits()
    {
        start(false);
        // The key is only held, never released, and the press alone destroys the MIDlet.
        hold(BACK);
        waitFor("the MIDlet destroyed", () -> MIDletBridge.getMIDletAccess() == null);
    }
}
