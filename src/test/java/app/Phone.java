package app;

import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.j2se.J2SEDisplayGraphics;

/**
 * Runs the MIDlet in MicroEmulator headless and plays it through the emulator's keys.
 * The game's canvas is the emulator-loaded copy: its fields are read and set by reflection.
 */
public abstract class Phone
{
    /**
     * Key codes as the emulator reports them: the soft keys and arrows are negative, and digit
     * keys are passed as their characters.
     */
    static final int SELECT = -6, BACK = -7, UP = -1, DOWN = -2, RIGHT = -4;

    Object canvas;

    /** starts the MIDlet on the saved game in the file record store, or on none */
    void start(boolean keepSave)
    {
        if(!keepSave)
            new File(System.getProperty("user.home"), ".microemulator/suite-null/" + GameCanvas.SAVE_NAME + ".rs").delete();
        MIDletThread.graceTerminationPeriod = 0;
        // A 128 x 128 screen; "--rms file" keeps the saved game on disk across stop() and
        // start(true).
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "128", "128", "--appclasspath", "target/classes", "app.MF_2"});
        // The canvas is captured inside the condition because it exists only once the MIDlet has
        // set it current; a non-null graphics field is what pixel() reads.
        waitFor("the title menu", () -> display() != null && (canvas = display().getCurrent()) != null && get("graphics") != null && is("state", 1));
    }

    /** starts a new game and waits for level 0's view */
    void newGame()
    {
        start(false);
        press(SELECT);
        waitFor("level 0", () -> is("state", 0) && get("hudIcons") != null);
    }

    /**
     * Also called in the middle of continueFrom; with no MIDlet running it does nothing.
     */
    @After
    public void stop() throws Exception
    {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        if(access != null)
            access.destroyApp(true);
    }

    static DisplayAccess display()
    {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess();
    }

    void hold(int key)
    {
        display().keyPressed(key);
    }

    void release(int key)
    {
        display().keyReleased(key);
    }

    /** presses and releases the key, and waits until the game has handled both */
    void press(int key)
    {
        hold(key);
        release(key);
        boolean handled[] = new boolean[1];
        // callSerially runs after the events already queued, so once the flag is set both key
        // events have been handled. A one-element array lets the lambda assign to it.
        Display.getDisplay(MIDletBridge.getMIDletAccess().midlet).callSerially(() -> handled[0] = true);
        waitFor("the key handled", () -> handled[0]);
    }

    /** an incoming call: another screen over the game, then the game again */
    void call()
    {
        Display display = Display.getDisplay(MIDletBridge.getMIDletAccess().midlet);
        display.setCurrent(new Form("Call"));
        waitFor("the call", () -> display.getCurrent() instanceof Form);
        display.setCurrent((Displayable)canvas);
        waitFor("the game again", () -> display.getCurrent() == canvas);
    }

    /** holds the key until the condition holds */
    void holdUntil(int key, String what, BooleanSupplier condition)
    {
        hold(key);
        waitFor(what, condition);
        release(key);
    }

    static void waitFor(String what, BooleanSupplier condition)
    {
        // Polls every 2 ms for up to 60 s; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 60000;
        while(!condition.getAsBoolean())
        {
            if(System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            try
            {
                Thread.sleep(2);
            }
            catch(InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    Field field(String name)
    {
        try
        {
            // Only fields declared by the canvas's own class are found, not inherited ones.
            Field f = canvas.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f;
        }
        catch(NoSuchFieldException e)
        {
            throw new RuntimeException(e);
        }
    }

    Object get(String name)
    {
        try
        {
            return field(name).get(canvas);
        }
        catch(IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
    }

    int i(String name)
    {
        // Fails with a ClassCastException unless the field holds an int.
        return (Integer)get(name);
    }

    /** an element of an array field, or of an array in it */
    int i(String name, int... index)
    {
        Object o = get(name);
        for(int k : index)
            o = Array.get(o, k);
        // Number also covers byte and short array elements.
        return ((Number)o).intValue();
    }

    boolean is(String name, int value)
    {
        return i(name) == value;
    }

    void set(String name, int value)
    {
        try
        {
            field(name).setInt(canvas, value);
        }
        catch(IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** the saved game: level, health, weapon, ammo of the 4 weapons */
    static int[] saved() throws Exception
    {
        // Record 1 must hold at least 7 ints, or readInt throws EOFException.
        RecordStore store = RecordStore.openRecordStore(GameCanvas.SAVE_NAME, false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        int values[] = new int[7];
        for(int k = 0; k < 7; k++)
            values[k] = in.readInt();
        return values;
    }

    /** writes the saved game, as the game's own saveGameState does */
    static void save(int... values) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for(int value : values)
            out.writeInt(value);
        RecordStore store = RecordStore.openRecordStore(GameCanvas.SAVE_NAME, true);
        // The first record added to an empty store gets id 1, the one saved() reads.
        if(store.getNumRecords() == 0)
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
        else
            store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    /** the colour of a pixel of the phone's screen */
    int pixel(int x, int y)
    {
        int rgb[] = new int[1];
        ((J2SEDisplayGraphics)get("graphics")).getImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    /** places the player at the centre of a cell, facing the angle (0 north, 90 east) */
    void place(int x, int y, int angle)
    {
        // The game loop may overwrite the position during a frame, so the values are set again
        // until all three read back as asked.
        waitFor("the player placed", () -> {
            if(is("playerX", 64 + (x << 7)) && is("playerY", 64 + (y << 7)) && is("playerAngle", angle))
                return true;
            set("playerAngle", angle);
            set("playerY", 64 + (y << 7));
            set("playerX", 64 + (x << 7));
            return false;
        });
    }

    /** places the player and walks forward until the condition holds */
    void walk(int x, int y, int angle, String what, BooleanSupplier condition)
    {
        place(x, y, angle);
        holdUntil(UP, what, condition);
    }
}
