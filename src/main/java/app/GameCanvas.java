/*
 * Runs a 128x128 first-person shooter. A thread in run() sleeps a millisecond per frame, moves
 * enemies and the player while state is 0, repaints synchronously, and performs pending level
 * loads for states 10 to 12. The state field picks both the paint routine in renderState and the
 * key handler in keyPressed, so each screen is one number. loadLevel and loadSector parse level
 * resources into a 10x10 grid of wall cells and axis-aligned wall segments, and cache for each
 * cell a list of the segments that can be seen from it. renderScene projects only those segments
 * plus sprites into a half-height 16-bit column buffer, and a record store keeps progress between
 * levels.
 */
package app;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Key callbacks mostly change flags or the state field, and the loop thread acts on them on its
 * next frame; the death screen's restart instead reloads the level inside the key callback itself.
 */
class GameCanvas extends FullCanvas implements Runnable
{
    MF_2 midlet;
    Display display;
    Graphics graphics = null;
    DirectGraphics directGraphics = null;
    int screenWidth, screenHeight;
    int centerX, centerY;
    /**
     * Screen selector: 0 playing, 1 title menu, 2 help, 3 level end, 4 death, 5 pause, 6 map; 10,
     * 11 and 12 mark a pending load from the menu, to the next level or through a door, which
     * run() passes to handleState.
     */
    int state = 0;
    /**
     * Wraps at 64 in run(). Its low bit chooses which half of the screen columns is redrawn, its
     * other bits time animations, and each wrap samples the frame rate.
     */
    int frameCounter;
    int animTick;
    /**
     * Set to 1 when a menu-style screen must repaint its static parts; the paint routine draws
     * them once and clears it.
     */
    int redrawFlag;
    /**
     * Toggles between 0 and 1 on each shot of weapon 3, so successive projectiles start on
     * alternating sides.
     */
    int swayPhase;
    /**
     * Raw key codes compared directly in the title and help handlers for moving up and down.
     */
    static final int ACTION_PREV = -1;
    static final int ACTION_NEXT = -2;
    static final int FLASH_FRAMES = 0x36;
    /**
     * Shares the value -6 with KEY_SELECT, so in every handler the left soft key is the select
     * key; keyPressed also maps code -5 onto KEY_RIGHT_SOFT.
     */
    static final int KEY_LEFT_SOFT = -6;
    static final int HALF_SPAN = 48;
    static final int KEY_CLEAR = -10;
    static final int KEY_SELECT = -6;
    static final int KEY_RIGHT_SOFT = -7;
    static final int HALF_RANGE = 48;
    /**
     * Movement and fire flags are set in handleGameKey, cleared in keyReleased and read once per
     * frame by updatePlayer; turnDir and strafeDir hold -1, 0 or 1.
     */
    int turnDir;
    int moveForward;
    int moveBackward;
    int strafeDir;
    int fireHeld;
    /**
     * projectPoints uses camera. aimVec and rotVec are shared scratch vectors for updatePlayer,
     * computeAngle, damageEnemy and renderMapScreen, so none of these may rely on values another
     * one left in them.
     */
    FixedVector camera = new FixedVector();
    FixedVector aimVec = new FixedVector();
    FixedVector rotVec = new FixedVector();
    int scratch = 0;
    int scratchInt;
    /**
     * A cell is 128 world units wide, so shifting a world coordinate right by 7 gives its cell;
     * LEVEL_SHIFT has the same value and is the name the code uses.
     */
    static final int TILE_SHIFT = 7;
    static final int TILE_SIZE = 0x80;
    /**
     * Next to a wall face, updatePlayer keeps the player's offset inside the cell between these
     * bounds, which is at least 40 units from a face on either side of a 128-unit cell.
     */
    static final int WALL_MARGIN_LOW = 40;
    static final int WALL_MARGIN_HIGH = 88;
    /**
     * Squared hit distances: an enemy shot hits the player within 32 units, and a player
     * projectile hits an enemy within 36 units.
     */
    static final int PLAYER_HIT_RADIUS_SQ = 1024;
    static final int ENEMY_HIT_RADIUS_SQ = 1296;
    static final int MAP_SIZE = 10;
    static final int MAP_CENTER = 9;
    static final int MAX_PATHS = 120;
    static final int MAX_HEALTH = 100;
    static final int SAFE_MARGIN = 40;
    Image hudIcons[];
    Image muzzleFlashImage;
    Image backdropImage;
    Image spriteImages[];
    Image weaponImage;
    Image bgImage2;
    Image menuBgImage = null, menuBgImage2 = null;
    Image cursorFrames[];
    Image endImage;
    Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Combines two shading values from 0 to 3 into one. Each entry equals the bitwise OR of its
     * indexes; for example blendTable[1][2] is 3, so partial shade from two sides adds up to full
     * shade.
     */
    byte blendTable[][] = {
        {
            0, 1, 2, 3
        }, {
            1, 1, 3, 3
        }, {
            2, 3, 2, 3
        }, {
            3, 3, 3, 3
        }
    };
    /**
     * Indexed by frame number in drawHudSprite. The entries 0, 0, 1, 3, 6, 10 are running sums, so
     * with a gap g the image row shown for frame n is n times the frame height minus g times that
     * sum.
     */
    int spriteOffsets[] = {
        0, 0, 1, 3, 6, 10
    };
    /**
     * Per screen column for the current frame: columnDepth keeps the largest projected size drawn
     * so far, or -1 for none (nearer walls have larger sizes), and columnTexIndex keeps the
     * texture sheet column of that wall.
     */
    int columnDepth[] = new int[128];
    /**
     * The constructor fills this with -1.
     */
    int columnClaim[] = new int[128];
    int columnTexIndex[] = new int[128];
    static final int LEVEL_SHIFT = 7;
    /**
     * Holds 56 logical rows with a stride of 256 shorts. Only the first 128 shorts of each stride
     * are ever written; the rest stay 0, which flushFrame relies on.
     */
    short frameBuffer[] = new short[14336];
    /**
     * Texels are stored column by column: texel row r of sheet column c sits at c*32 + r, and each
     * is an opaque 4444 ARGB value.
     */
    short textureStrip[] = new short[16384];
    /**
     * Holds 70 depth bands of 64 entries each, built by buildTextureStrip: entry r of band b is
     * the texel row shown on buffer row r, or -1 outside the wall.
     */
    byte textureMap[] = new byte[4480];
    /**
     * For each depth band, the first buffer row the wall covers, as returned by buildTextureStrip.
     */
    byte texOffsets[] = new byte[70];
    /**
     * Texture lookup table. Entries below levelDataBase come from b.txb, and the rest come from
     * the current level's txb with spriteSheetBase added. An entry gives a sheet column, and the
     * renderers index the table with band*32 plus a texel offset.
     */
    short levelData[] = new short[2880];
    /**
     * Wall segments of the loaded sector, at most 120: endpoint vertex indexes, a direction of 0,
     * 90, 180 or 270, and a texture band.
     */
    int segFromVertex[] = new int[120];
    int segToVertex[] = new int[120];
    int segAngle[] = new int[120];
    byte segTexture[] = new byte[120];
    /**
     * Unique segment endpoints in world units, at most 240. screenX and screenY hold their
     * projection for the current frame, and vertexVisit holds the stamp of the last frame that
     * needed them.
     */
    int vertexX[] = new int[240];
    int vertexY[] = new int[240];
    int screenX[] = new int[240];
    int screenY[] = new int[240];
    int vertexVisit[] = new int[240];
    /**
     * renderScene marks needed vertices with this value and increments it after each frame, so old
     * marks need no clearing; startLevel resets it to 1 and clears the marks.
     */
    int visitStamp;
    int segCount;
    int vertexCount;
    /**
     * Per-cell flags indexed [x][y]. 0x10 marks a solid cell; 1, 2, 4 and 8 mark a wall face on
     * the high-y, low-x, low-y and high-x side of an open cell. addSegment sets them, and
     * updatePlayer and renderMapScreen read them.
     */
    byte tileFlags[][] = new byte[10][10];
    /**
     * For each cell, the start and length of its visible-segment list inside runSegments; cells
     * with identical lists share one copy.
     */
    int cellRunStart[][] = new int[10][10];
    int cellRunLength[][] = new int[10][10];
    byte runSegments[] = null;
    /**
     * angleGrid[9+dx][9+dy] is the direction from the centre of the player's cell to the grid
     * corner dx and dy cells away, or -1 for the four corners of the player's own cell.
     */
    short angleGrid[][] = new short[20][20];
    int visibleSegs[] = new int[100];
    /**
     * Points to project each frame: the needed vertices first, then sprite positions. drawSpriteId
     * and drawSpriteKind count from the first sprite, and drawSegIndex maps the vertex entries
     * back to vertex numbers.
     */
    int drawX[] = new int[230];
    int drawY[] = new int[230];
    int drawSegIndex[] = new int[230];
    /**
     * HUD colours of the three keycards, in the order of keycardFlags.
     */
    int colorPalette[] = {
        0xff0000, 0xffff00, 255
    };
    /**
     * Temporary tables that loadSector builds and releases; of these, only pathIndex and pathData
     * are read, by propagateWall.
     */
    byte stepXTable[][] = null;
    byte stepYTable[][] = null;
    int pathIndex[][] = null;
    byte pathData[] = null;
    /**
     * One flag per keycard. collectKey sets it, and each fresh level load or restart clears it.
     */
    byte keycardFlags[] = new byte[3];
    String loadingText;
    String popupText = null;
    long popupTime;
    int loadProgress;
    int runWriteIndex;
    /**
     * Added to animated texture bands: four steps that repeat every eight frames.
     */
    int animStep[] = {
        0, 1, 2, 1
    };
    /**
     * World position at 128 units per cell. updatePlayer clamps it to 0 to 1280 and derives
     * playerCellX and playerCellY by shifting.
     */
    int playerX, playerY;
    int playerAngle;
    int playerCellX, playerCellY;
    /**
     * Turning and walking accelerate: a key press sets a starting value, and updatePlayer raises
     * it by the step each frame up to the maximum set in initDefaults.
     */
    int turnSpeed;
    int walkBoost;
    int maxTurnSpeed;
    int turnSpeedStep;
    int maxWalkBoost;
    int walkBoostStep;
    int health;
    int muzzleFlash;
    int sideStepFlag;
    int weaponIndex;
    int tmpCounter;
    /**
     * Field of view in degrees; renderScene keeps a segment when one of its ends lies within
     * halfViewRange, 51 degrees, of the heading.
     */
    int viewRange = 102;
    int halfViewRange = viewRange >> 1;
    /**
     * HUD refresh request: 0 none, 1 redraw the status bar on the next frame, 2 tint the view red
     * first and then fall back to 1.
     */
    int redrawMode;
    int resetFlag;
    int spareFlag;
    int spareCounter;
    int spareValue;
    int spareSlot;
    int levelNumber;
    /**
     * 1 when levelNumber is above 0, in which case the title menu shows Continue.
     */
    int hasSave = 0;
    /**
     * sectorIndex is the loaded sector; doorSector and doorCode carry the destination of a door
     * touch from interactWithCell to handleState.
     */
    int sectorIndex;
    int doorSector;
    int doorCode;
    /**
     * Set to 1 when the last level is finished, so the end screen offers the menu instead of the
     * next level.
     */
    int finalLevel;
    int selectedLevel = 0;
    /**
     * spriteSheetBase is the column width of the shared sheet, and so the first column of the
     * level sheet; levelDataBase counts the shared levelData entries that come before the level's
     * own.
     */
    int spriteSheetBase = 0;
    int levelDataBase = 0;
    int barFill;
    /**
     * damageFlash counts the frames the enemy health bar stays visible after a hit; barFill is the
     * bar's width, from 0 to 60.
     */
    int damageFlash;
    /**
     * The player's start cell: taken from the header byte on a fresh load, or from the cell of the
     * door whose code matches when entering through a door.
     */
    int startPos[] = new int[2];
    int secretFound;
    Image spareImage;
    String elapsedText;
    static final int TYPE_COUNT = 4;
    /**
     * Per weapon: 0 or more is ammo in hand, -1 means not owned, and a value below -1 stores ammo
     * picked up before the weapon as -(n+1).
     */
    int ammo[] = new int[4];
    /**
     * Rows are weapons. The columns the code uses are 0 damage per hit, 1 ammo cap, 2 ammo per
     * pickup, 3 cooldown frames, 5 sub-steps per frame, 6 flying sprite, 7 impact sprite and 8 aim
     * spread in degrees.
     */
    int weaponStats[][] = {
        {
            15, 130, 60, 2, 6, 8, 48, 55, 1
        }, {
            65, 50, 12, 4, 4, 6, 48, 55, 2
        }, {
            150, 28, 5, 8, 2, 2, 49, 52, 0
        }, {
            30, 400, 50, 0, 18, 6, 50, 55, 6
        }
    };
    static final int WEAPON_SLOTS = 4;
    static final int MAX_LEVEL = 6;
    static final int MAX_PROJECTILES = 16;
    static final int MAX_TRAILS = 30;
    int fireCooldown;
    /**
     * Rows are enemy types, chosen by the type byte of an enemy record. The columns used are 0
     * first animation sprite, 1 shot sprite, 2 health, 4 damage to the player, 5 frames between
     * shots, 6 units moved per frame and 8 shot speed.
     */
    int enemyStats[][] = {
        {
            46, 51, 65, 8, 8, 30, 10, 10, 15
        }, {
            57, 51, 140, 8, 12, 15, 12, 8, 16
        }, {
            59, 51, 250, 8, 16, 20, 8, 4, 32
        }, {
            57, 51, 180, 8, 7, 5, 12, 8, 16
        }, {
            59, 51, 400, 8, 14, 20, 8, 4, 24
        }, {
            57, 51, 120, 8, 15, 15, 10, 8, 20
        }, {
            59, 51, 800, 8, 10, 10, 8, 4, 24
        }, {
            57, 51, 200, 8, 12, 15, 11, 8, 16
        }, {
            59, 51, 1200, 8, 18, 20, 8, 4, 24
        }, {
            57, 51, 250, 8, 12, 15, 11, 8, 16
        }, {
            59, 51, 1600, 8, 16, 30, 9, 2, 25
        }, {
            57, 51, 300, 8, 12, 15, 12, 8, 16
        }, {
            59, 51, 3200, 8, 20, 5, 7, 2, 16
        }
    };
    /**
     * Four enemy slots per sector, filled by loadEnemy in record order; movement, drawing and hit
     * tests skip a slot whose health is 0 or less.
     */
    int enemyTypeId[] = new int[4];
    int enemyPathLen[] = new int[4];
    /**
     * Per path leg: the unit direction on each axis and the leg length in world units.
     */
    int enemyPathDx[][] = new int[4][16];
    int enemyPathDy[][] = new int[4][16];
    int enemyPathStepMag[][] = new int[4][16];
    int enemyHealth[] = new int[4];
    int enemyShotSpeed[] = new int[4];
    int enemyFrameBase[] = new int[4];
    int enemyBulletId[] = new int[4];
    int enemyMoveStep[] = new int[4];
    int enemyPathIdx[] = new int[4];
    int enemyX[] = new int[4];
    int enemyY[] = new int[4];
    int enemySpawnX[] = new int[4];
    int enemySpawnY[] = new int[4];
    int enemyMoveAccum[] = new int[4];
    /**
     * Each enemy has at most one shot in flight; an x of -1 marks none.
     */
    int enemyShotPos[][] = new int[4][2];
    int enemyShotVel[][] = new int[4][2];
    /**
     * A slot is free when its x is -1. projectileTimer is 100 while the projectile flies, then
     * counts down the frames its impact sprite stays.
     */
    int projectileXY[][] = new int[MAX_PROJECTILES][2];
    int projectileOffset[][] = new int[MAX_PROJECTILES][2];
    int projectileStep[][] = new int[MAX_PROJECTILES][2];
    int projectileSpeed[] = new int[MAX_PROJECTILES];
    int projectileSprite[] = new int[MAX_PROJECTILES];
    int projectileHit[] = new int[MAX_PROJECTILES];
    int projectileTimer[] = new int[MAX_PROJECTILES];
    /**
     * Six debris particles from the last enemy killed. An x of -1 marks a finished particle,
     * effectCount counts the live ones, and effectFrame is the sprite they all use.
     */
    int effectXY[][] = new int[6][2];
    int effectVel[][] = new int[6][2];
    int effectLife[] = new int[6];
    int effectCount;
    int effectFrame;
    int enemyShotTimer[] = new int[4];
    int enemyCount;
    /**
     * Sprite list for the current frame, up to 30 entries: sprite id and kind, where kind 1 is the
     * wider size used by enemies and projectile impacts.
     */
    int drawSpriteId[] = new int[30];
    int drawSpriteKind[] = new int[30];
    int drawSpriteCount;
    /**
     * One array per sector, created on the first entry, holding a 1 for each pickup or trigger
     * already used. It survives door trips and is reset on a fresh load or restart.
     */
    byte sectorVisited[][] = null;
    /**
     * One row per coded segment of the sector: cell x, cell y, face bit, code and segment index.
     */
    byte pickupTable[][];
    int pickupCount;
    /**
     * For each door code below 15, the other sector that holds the same code, filled in when a
     * sector containing it loads.
     */
    byte entryCodes[] = new byte[15];
    /**
     * Enemy health remembered across door trips, stored at sector*4 + slot; -1 means untouched.
     */
    int savedEnemyHealth[] = new int[50];
    int godMode = 0;
    static final String SAVE_NAME = "jj_mf";
    int helpPage;
    String helpTitles[] = {
        "Story (1/2)", "Story (2/2)", "Game objective", "Controls", "Gameplay", "About"
    };
    String helpLines[][] = {
        {
            "In the not too distant", "future a gang of", "cyborgs and", "mechanized robot", "troops gained control", "of your city."
        }, {
            "Entering their base", "your aim is to", "de-activte all enemies", "with the help of", "your devastating", "weapons."
        }, {
            "Pick up items!", "Find secret areas!", "Kill all cyborgs", "and their leader!", "You can open doors by", "simply touching them.", "Find keys to open", "locked doors!"
        }, {
            "Move: 2, 4, 6, 8", "or the arrow keys", "Strafe: 1, 3", "Fire: Green or 5", "Switch weapon: 7, 9", "View Map: #", "Pause: Left Menu key"
        }, {
            "When a level completes", "your game state will be", "saved automatically.", "If you die or quit game", "you can continue", "playing at the", "beginning of the", "current level."
        }, {
            "Copyright(c)", "2003 Pixel Forge", "www.pixelforge.example", "All rights reserved"
        }
    };
    /**
     * Entry 0 appears only when hasSave is 1.
     */
    String menuItems[] = {
        "Continue", "New game", "Info"
    };
    /**
     * Pickup codes 16 to 28 index this as code - 16; the names of keycards 0 to 2 sit at 10 to 12.
     */
    String itemNames[] = {
        "Health +25", "Health +50", "MegaHealth", "Shotgun", "Rocket Launcher", "Energy Gun", "Clip", "Bullets (12)", "Rockets (5)", "Energy Cell", "Red Chipcard", "Yellow Chipcard", "Blue Chipcard"
    };
    int menuSelection;
    long lastFrameTime;
    /**
     * Tenths of a frame per second, sampled in run().
     */
    long frameRate;
    long levelStartTime;
    int totalEnemies;
    int killCount;
    int killPercent;
    /**
     * Milliseconds slept between frames.
     */
    int frameDelay;
    Random random;
    int initialized;

    /**
     * Fixes the screen at 128x128 and prepares all level-independent tables before showing the
     * title menu.
     */
    public GameCanvas(Display display, MF_2 midlet)
    {
        frameDelay = 1;
        random = new Random(System.currentTimeMillis());
        initialized = 0;
        this.midlet = midlet;
        this.display = display;
        screenWidth = 128;
        screenHeight = 128;
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        for(int i = 0; i < 128; i++)
        	columnClaim[i] = -1;

        // The arc index is needed only while computeAngle fills angleGrid, so it is built just
        // before and cleared just after.
        FixedVector.buildArcIndex();
        buildAngleGrid();
        FixedVector.clearArcIndex();
        initDefaults();
        initialized = 1;
        // Loading the save before enterMenu lets enterMenu see the saved levelNumber and offer
        // Continue.
        loadGameState();
        // loadTiles sets levelDataBase and spriteSheetBase, which every later level load depends
        // on.
        loadTiles();
        buildColumnTables();
        enterMenu(1);
    }

    private void initDefaults()
    {
        maxWalkBoost = 96;
        walkBoostStep = 16;
        maxTurnSpeed = 96;
        turnSpeedStep = 8;
    }

    /**
     * Takes the absolute value of the next random int and reduces it modulo i; updatePlayer uses
     * it for aim spread.
     */
    public int nextRandom(int i)
    {
        return Math.abs(random.nextInt()) % i;
    }

    /**
     * Returns the whole resource as bytes, or null when the name is null or the resource is
     * absent, empty or unreadable.
     */
    public static byte[] loadResource(String s)
    {
        try
        {
            if(s == null)
                return null;
            // The Runtime object's class supplies getResourceAsStream for an absolute path inside
            // the application archive.
            InputStream probe = Runtime.getRuntime().getClass().getResourceAsStream(s);
            if(probe == null)
                return null;
            // the skipped byte count gives the resource size
            int i = (int)probe.skip(32768L);
            probe.close();
            // The skip also caps the amount read at 32768 bytes.
            if(i < 1)
                return null;
            // The first stream was consumed by skip, so a second one is opened to read the data.
            InputStream input = Runtime.getRuntime().getClass().getResourceAsStream(s);
            byte data[] = new byte[i];
            new DataInputStream(input).readFully(data);
            input.close();
            return data;
        }
        catch(IOException e)
        {
            return null;
        }
    }

    /**
     * Returns -1, 0 or 1; loadEnemy uses it to turn leg offsets into unit steps.
     */
    int signum(int i)
    {
        if(i < 0)
            return -1;
        return i <= 0 ? 0 : 1;
    }

    /**
     * Reads the enemy record at offset i: tag, length, type id, then one waypoint byte per path
     * point, with cell x in the high nibble and y in the low nibble.
     */
    void loadEnemy(byte data[], int i)
    {
        int j = i + 3;
        enemyTypeId[enemyCount] = data[i + 2];
        // The length byte also counts the type id, so a record of length 5 holds 4 waypoints.
        int k = enemyPathLen[enemyCount] = data[i + 1] - 1;
        // Leg l runs from waypoint l to the next one, wrapping to the first, so the path is a
        // closed loop. For example, waypoints 0x23 then 0x27 give a leg of (0, 4 << 7) = (0, 512),
        // stored as length 512 and direction (0, 1).
        for(int l = 0; l < k; l++)
        {
            enemyPathDx[enemyCount][l] = (highNibble(data[j + (l + 1) % k]) - highNibble(data[j + l])) << 7;
            enemyPathDy[enemyCount][l] = (lowNibble(data[j + (l + 1) % k]) - lowNibble(data[j + l])) << 7;
            enemyPathStepMag[enemyCount][l] = Math.max(Math.abs(enemyPathDx[enemyCount][l]), Math.abs(enemyPathDy[enemyCount][l]));
            enemyPathDx[enemyCount][l] = signum(enemyPathDx[enemyCount][l]);
            enemyPathDy[enemyCount][l] = signum(enemyPathDy[enemyCount][l]);
        }

        // The enemy starts at the centre of its first waypoint cell, which updateEnemies also uses
        // to snap back after each lap.
        enemyX[enemyCount] = enemySpawnX[enemyCount] = 64 + (highNibble(data[j]) << 7);
        enemyY[enemyCount] = enemySpawnY[enemyCount] = 64 + (lowNibble(data[j]) << 7);
        enemyPathIdx[enemyCount] = 0;
        enemyMoveAccum[enemyCount] = 0;
        // Stats come from the enemyStats row chosen by the type id. The shot timer starts at the
        // full interval, so no shot leaves on the first frame. Callers stop at four enemies
        // because each array has four slots.
        enemyHealth[enemyCount] = enemyStats[enemyTypeId[enemyCount]][2];
        enemyShotSpeed[enemyCount] = enemyStats[enemyTypeId[enemyCount]][8];
        enemyFrameBase[enemyCount] = enemyStats[enemyTypeId[enemyCount]][0];
        enemyBulletId[enemyCount] = enemyStats[enemyTypeId[enemyCount]][1];
        enemyMoveStep[enemyCount] = enemyStats[enemyTypeId[enemyCount]][6];
        enemyShotPos[enemyCount][0] = -1;
        enemyShotTimer[enemyCount] = enemyStats[enemyTypeId[enemyCount]][5];
        enemyCount++;
    }

    /**
     * Records are a tag byte, a length byte and that many data bytes. Starting at the record at j,
     * it steps past that record and returns the next one with tag i, or simply the next record
     * when i is -1, or -1 at the end.
     */
    private int findNextRecord(int i, int j, byte data[])
    {
        int k = data.length;
        // The record at j itself is always skipped, so a search from 0 never returns the header
        // record whose bytes 2 and 3 loadLevel reads directly.
        if(j < k)
            j += 2 + data[j + 1];
        if(i == -1 && j < k)
            return j;
        for(; j < k; j += 2 + data[j + 1])
            if(data[j] == i)
                return j;

        return -1;
    }

    /**
     * Counts the tag-2 records, which loadLevel turns into enemies, giving the level total used
     * for the kill percentage.
     */
    int countRecords(byte data[])
    {
        int j = 0;
        for(int k = findNextRecord(2, 0, data); k != -1; k = findNextRecord(2, k, data))
            j++;

        return j;
    }

    /**
     * Walks the tag-1 records, numbering them as sectors, and returns the first sector other than
     * j whose data bytes contain code i, or -1.
     */
    byte findSegmentIndex(byte data[], int i, int j)
    {
        int i1 = 0;
        for(int j1 = findNextRecord(1, 0, data); j1 != -1; j1 = findNextRecord(1, j1, data))
        {
            if(i1 != j)
            {
                byte len = data[j1 + 1];
                for(int l = 0; l < len; l++)
                    if(data[j1 + 2 + l] == i)
                        return (byte)i1;

            }
            i1++;
        }

        return -1;
    }

    /**
     * Performs the load requested by state 12 (door), 11 (next level) or 10 (from the menu); run()
     * calls it after the frame is painted.
     */
    public void handleState()
    {
        if(state == 12)
        {
            // A door trip keeps the level's images and texture sheet and drops only the per-sector
            // tables.
            clearLevelData();
            loadLevel(levelNumber, doorSector, doorCode);
        } else
        if(state == 11)
        {
            // A new level drops the previous level's images before the full load.
            unloadLevel();
            loadLevel(levelNumber, -1, -1);
        } else
        {
            // Loading from the menu frees the menu images, which enterMenu reloads when the menu
            // returns.
            releaseMenuImages();
            loadLevel(levelNumber, -1, -1);
        }
    }

    /**
     * Loads the level-independent data: skips the first byte of b.txb, reads the rest as
     * big-endian 16-bit entries into the start of levelData, then loads the shared sheet at sheet
     * column 0.
     */
    public void loadTiles()
    {
        byte data[] = loadResource("/b.txb");
        levelDataBase = data.length - 1 >> 1;
        for(int i = 0; i < levelDataBase; i++)
            levelData[i] = (short)((((data[1 + (i << 1)] + 256) & 0xff) << 8) + ((data[2 + (i << 1)] + 256) & 0xff));

        // The shared sheet's width is returned, so the level sheet loaded later starts right after
        // it.
        spriteSheetBase = loadTextureSheet("/txsb.png", 0);
    }

    /**
     * Loads level i into sector j. A j of -1 is a fresh start that resets textures and item state,
     * -2 is a restart after death that resets item state but keeps textures, and 0 or more enters
     * a sector through the door with code k.
     */
    public void loadLevel(int i, int j, int k)
    {
        int l = 0;
        int i1 = 0;
        startPos[1] = 0;
        startPos[0] = 0;
        // Only a negative j lets startLevel set the facing; a door entry keeps the current
        // heading.
        boolean flag = j < 0;
        if(j == -1)
        {
            j = 0;
            secretFound = 0;
            l = 1;
        } else
        if(j == -2)
        {
            j = 0;
            i1 = 1;
        }
        // Per-level resource: header byte 2 selects the texture sheet, and byte 3 packs the start
        // cell.
        byte levelBytes[] = loadResource("/" + i + ".lbi");
        if(l == 1)
        {
            setLoadingText("Loading level " + (i + 1), 0);
            byte textureSet = levelBytes[2];
            byte textureBytes[] = loadResource("/" + i + ".txb");
            int j1 = textureBytes.length - 1;
            // Level texture entries are single bytes offset by spriteSheetBase, so they point into
            // the level sheet, which begins right after the shared one.
            for(int i2 = 0; i2 < j1; i2++)
                levelData[levelDataBase + i2] = (short)(((textureBytes[1 + i2] + 256) & 0xff) + spriteSheetBase);

            totalEnemies = countRecords(levelBytes);
            killCount = 0;
            levelStartTime = System.currentTimeMillis();
            try
            {
                loadTextureSheet("/txs" + textureSet + ".png", spriteSheetBase);
                hudIcons = sliceImage(Image.createImage("/a.png"), 2);
                muzzleFlashImage = Image.createImage("/b.png");
                weaponImage = Image.createImage("/d.png");
            }
            catch(Exception e) { }
        }
        // Fresh loads and restarts drop the state that door trips keep: remembered enemy health,
        // used pickups and keycards.
        if(l == 1 || i1 == 1)
        {
            startPos[0] = highNibble(levelBytes[3]);
            startPos[1] = lowNibble(levelBytes[3]);
            for(int k1 = 0; k1 < savedEnemyHealth.length; k1++)
                savedEnemyHealth[k1] = -1;

            sectorVisited = new byte[16][];
            for(int l1 = 0; l1 < 16; l1++)
                sectorVisited[l1] = null;

            for(int j2 = 0; j2 < 3; j2++)
                keycardFlags[j2] = 0;

            clearFrameBuffer();
        }
        if(state == 12)
            setLoadingText("", 0);
        else
            setLoadingText(null, 80);
        // The j-th tag-0 record holds sector j's wall cells; if the level has fewer sectors, the
        // load stops without starting play.
        int l2 = findNextRecord(0, 0, levelBytes);
        for(int k2 = 0; k2 < j && l2 != -1; k2++)
            l2 = findNextRecord(0, l2, levelBytes);

        if(l2 == -1)
            return;
        // loadSector returns the offset of the record after the sector's segment codes; the
        // consecutive tag-2 records from there are the sector's enemies, at most four.
        int j3 = loadSector(levelBytes, l2, j, k);
        enemyCount = 0;
        for(; j3 != -1 && levelBytes[j3] == 2 && enemyCount < 4; j3 = findNextRecord(-1, j3, levelBytes))
            loadEnemy(levelBytes, j3);

        sectorIndex = j;
        // Enemies that were hit or killed on an earlier visit get their remembered health back.
        for(int l3 = 0; l3 < enemyCount; l3++)
            if(savedEnemyHealth[(sectorIndex << 2) + l3] != -1)
                enemyHealth[l3] = savedEnemyHealth[(sectorIndex << 2) + l3];

        startLevel(startPos[0], startPos[1], flag);
        levelNumber = i;
    }

    public void clearLevelData()
    {
        runSegments = null;
        pickupTable = null;
    }

    /**
     * Drops everything tied to the current level so it can be reclaimed before the menu or the
     * next level loads.
     */
    public void unloadLevel()
    {
        clearLevelData();
        sectorVisited = null;
        hudIcons = null;
        muzzleFlashImage = null;
        bgImage2 = null;
        weaponImage = null;
        backdropImage = null;
        spriteImages = null;
    }

    /**
     * Scales the image to i by j in two nearest-neighbour passes, one per axis, drawing each
     * output column and then each row through a one-pixel clip. For example, when widening 64 to
     * 128, output column 10 shows source column 10 * 64 / 128 = 5, because the image is drawn
     * offset by 10 - 5.
     */
    public Image tileImage(Image image, int i, int j)
    {
        int k = image.getWidth();
        int l = image.getHeight();
        Image image1 = DirectUtils.createImage(i, l, 0);
        Graphics g1 = image1.getGraphics();
        for(int i1 = 0; i1 < i; i1++)
        {
            int j1 = i1 * k / i;
            g1.setClip(i1, 0, 1, l);
            g1.drawImage(image, i1 - j1, 0, 20);
        }

        Image image2 = DirectUtils.createImage(i, j, 0);
        Graphics g2 = image2.getGraphics();
        for(int k1 = 0; k1 < j; k1++)
        {
            int l1 = k1 * l / j;
            g2.setClip(0, k1, i, 1);
            g2.drawImage(image1, 0, k1 - l1, 20);
        }

        return image2;
    }

    /**
     * Draws frame i1 of a vertical strip of frames of height l at (i, j), shortening the clip by
     * i1 * j1, then resets the clip to the 128x112 view.
     */
    public void drawHudSprite(Graphics g, Image image, int i, int j, int k, int l, int i1, int j1)
    {
        g.setClip(i, j, k, l - i1 * j1);
        g.drawImage(image, i, j + j1 * spriteOffsets[i1] - i1 * l, 20);
        g.setClip(0, 0, 0x80, 112);
    }

    /**
     * Shows frame j1 of a strip of frames of height l with its top i1 rows hidden, then resets the
     * clip to the view area.
     */
    public void drawClippedSprite(Graphics g, Image image, int i, int j, int k, int l, int i1, int j1)
    {
        g.setClip(i, j + i1, k, l - i1);
        g.drawImage(image, i, j - j1 * l, 20);
        g.setClip(0, 0, 0x80, 112);
    }

    public String padTwoDigits(String s)
    {
        if(s.length() == 1)
            return "0" + s;
        else
            return s;
    }

    /**
     * Formats milliseconds as hh:mm:ss, with hours taken modulo 100; for example 3,725,000 ms is
     * 3725 seconds and prints as "01:02:05".
     */
    public String formatTime(long l)
    {
        long l1 = l / 1000L;
        String s = padTwoDigits(l1 % 60L + "");
        l1 /= 60L;
        String s1 = padTwoDigits(l1 % 60L + "");
        l1 /= 60L;
        String s2 = padTwoDigits(l1 % 100L + "");
        return s2 + ":" + s1 + ":" + s;
    }

    /**
     * Zeroing also makes every pixel transparent for flushFrame's 4444 ARGB draws.
     */
    public void clearFrameBuffer()
    {
        for(int i = 0; i < frameBuffer.length; i++)
            frameBuffer[i] = 0;

    }

    /**
     * Builds the 70 depth bands: band i is a wall of half-height i*2/3 + 1 rows, each band holds
     * 64 buffer rows, and texOffsets records where each wall starts.
     */
    public void buildColumnTables()
    {
        for(int i = 0; i < 70; i++)
            texOffsets[i] = (byte)buildTextureStrip(textureMap, i << 6, i * 2 / 3 + 1);

        clearFrameBuffer();
    }

    /**
     * Fills the 64 row entries at offset i for a wall of half-height j centred on row 32, and
     * returns the first covered row. For example, j = 8 covers rows 24 to 39 with texel rows 0, 2,
     * 4 up to 30, sets the rest to -1, and returns 24.
     */
    public int buildTextureStrip(byte strip[], int i, int j)
    {
        int k = 32 - j;
        if(j < 32)
        {
            int l = j << 2;
            for(int k1 = 0; k1 < 32 - j; k1++)
            {
                strip[i + k1] = -1;
                strip[i + 63 - k1] = -1;
            }

            int i1 = 0;
            for(int l1 = k; l1 < 32 + j; l1++)
            {
                strip[i + l1] = (byte)((i1 << 6) / l);
                i1++;
            }

            return k;
        }
        // Walls taller than the 64 rows show only their middle texels: for j = 40, k is 4 and the
        // scale is 24, so rows 0 to 63 map to texel rows 4 to 27 and no row is blank.
        int j1 = j - 32;
        k = j1 >> 1;
        int i2 = 32 - (k << 1);
        for(int j2 = 0; j2 < 64; j2++)
            strip[i + j2] = (byte)(k + ((j2 * i2) >> 6));

        return 0;
    }

    /**
     * Loads a PNG, stores its top 32 rows into textureStrip starting at sheet column i, and
     * returns the width in columns, or 0 if the image cannot be read.
     */
    public int loadTextureSheet(String s, int i)
    {
        Image image;
        try
        {
            image = Image.createImage(s);
        }
        catch(IOException e)
        {
            return 0;
        }
        // Pixels are read back from a mutable copy of the image through DirectGraphics as 12-bit
        // RGB.
        Image image1 = Image.createImage(image.getWidth(), image.getHeight());
        image1.getGraphics().drawImage(image, 0, 0, 20);
        int j = image1.getWidth();
        byte rows = 32;
        short pixels[] = new short[j * rows];
        DirectGraphics dg = DirectUtils.getDirectGraphics(image1.getGraphics());
        dg.getPixels(pixels, 0, j, 0, 0, j, rows, DirectGraphics.TYPE_USHORT_444_RGB);
        int k = 0;
        for(int i1 = 0; i1 < rows; i1++)
        {
            for(int j1 = 0; j1 < j; j1++)
                textureStrip[(j1 + i << 5) + i1] = (short)(pixels[j1 + k] | 0xf000);

            k += j;
        }

        return j;
    }

    /**
     * Returns the direction in degrees of the vector from (k, l) to (i, j), using the FixedVector
     * arc table, or -1 when the points are less than one cell apart on both axes.
     */
    public short computeAngle(int i, int j, int k, int l)
    {
        int i1 = j - l;
        int j1 = i - k;
        if(Math.abs(i1) < (1 << LEVEL_SHIFT) && Math.abs(j1) < (1 << LEVEL_SHIFT))
            return -1;
        aimVec.set(j1, i1);
        aimVec.normalizeInto(rotVec);
        int k1 = FixedVector.arcIndex[Math.abs(rotVec.re)];
        // The table lookup gives an angle from the normalized x component alone, and the signs of
        // both offsets pick which of the four quadrant formulas applies.
        if(i1 < 0)
        {
            if(j1 <= 0)
                k1 = 360 - k1;
        } else
        if(j1 > 0)
            k1 = 180 - k1;
        else
            k1 += 180;
        return (short)k1;
    }

    /**
     * Fills angleGrid with directions from a cell centre at (64, 64) to corners at (n - 9) * 128
     * for n from 0 to 19, so index 9 + d addresses the corner d cells from the cell's near edge.
     */
    public void buildAngleGrid()
    {
        for(int j = 0; j < 20; j++)
        {
            for(int k = 0; k < 20; k++)
                angleGrid[j][k] = computeAngle(128 + (j - 10 << LEVEL_SHIFT), 128 + (k - 10 << LEVEL_SHIFT), 64, 64);

        }

    }

    /**
     * Looks up the vertex at cell corner (i, j), converted to world units, by linear search and
     * appends it when it is new, so segments sharing a corner share one projected vertex.
     */
    public int findVertex(int i, int j)
    {
        i <<= LEVEL_SHIFT;
        j <<= LEVEL_SHIFT;
        int k = 0;
        for(; i != vertexX[k] || j != vertexY[k]; k++)
            if(k >= vertexCount)
                break;

        if(k == vertexCount)
        {
            vertexX[vertexCount] = i;
            vertexY[vertexCount] = j;
            vertexCount++;
        }
        return k;
    }

    /**
     * Gives the direction of an axis-aligned segment: along y it is 90 when y grows and 270
     * otherwise; along x it is 0 when x grows and 180 otherwise.
     */
    public int segmentAngle(int i, int j, int k, int l)
    {
        if(i == k)
        {
            if(j < l)
                return 90;
            else
                return 270;
        }
        if(i < k)
            return 0;
        else
            return 180;
    }

    // Maps each cell offset to the first step vector that reaches it by repetition
    public void buildStepTables()
    {
        stepXTable = new byte[10][10];
        stepYTable = new byte[10][10];
        for(int i = 0; i < 9; i++)
        {
            for(int j = 0; j < 9; j++)
            {
                stepYTable[i][j] = -1;
                stepXTable[i][j] = -1;
            }

        }

        for(int k = 0; k < 9; k++)
        {
            for(int l = 0; l < 9; l++)
            {
                // k rises through the outer loop, so each offset keeps the smallest step that
                // reaches it: (2, 1) marks (2, 1), (4, 2), (6, 3) and (8, 4) before k reaches 4.
                if(k > 0 || l > 0 && stepXTable[k][l] == -1)
                {
                    int j1 = l;
                    for(int i1 = k; i1 < 10 && j1 < 10; i1 += k, j1 += l)
                    {
                        if(stepXTable[i1][j1] == -1)
                        {
                            stepXTable[i1][j1] = (byte)k;
                            stepYTable[i1][j1] = (byte)l;
                        }
                    }

                }
            }

        }

    }

    /**
     * Appends one path entry at pos: the op byte, then, unless op is 0, a byte packing x in the
     * low nibble and y in the high nibble. Returns the next free position; op 0 ends a list.
     */
    public int writePathOp(int i, int j, int k, int l)
    {
        pathData[l] = (byte)k;
        l++;
        if(k == 0)
            return l;
        pathData[l] = (byte)(i + (j << 4));
        l++;
        return l;
    }

    /**
     * For each cell offset up to 8 on both axes, builds a list of the cells crossed on the way
     * from the origin to that offset, shared by all offsets with the same reduced step; pathIndex
     * gives each list's start in pathData. For example, step (2, 1) yields (1,0) op 1, (1,1) op 2,
     * (2,1) op 3 and a terminating 0.
     */
    public void buildPathTables()
    {
        int i = 0;
        pathIndex = new int[10][10];
        pathData = new byte[656];
        for(int j = 0; j < 9; j++)
            for(int k = 0; k < 9; k++)
                pathIndex[j][k] = -1;

        for(int l = 1; l < 9; l++)
        {
            for(int k1 = 1; k1 < 9; k1++)
            {
                // Diagonal offsets get no list, because propagateWall never follows one when the
                // two offsets are equal.
                if(l <= 1 && k1 <= 1)
                    continue;
                if(l == k1)
                    continue;
                byte stepX = stepXTable[l][k1];
                byte stepY = stepYTable[l][k1];
                if(pathIndex[stepX][stepY] == -1)
                {
                    pathIndex[stepX][stepY] = i;
                    int i1;
                    // In the x-major case the walk steps along x and writes an op-2 then op-1 pair
                    // each time its two fixed-point trackers (12 fraction bits) differ by two
                    // whole units; the y-major branch mirrors this with the ops swapped.
                    if(stepX > stepY)
                    {
                        int j1 = writePathOp(1, 0, 1, i);
                        i1 = (stepY << 12) / stepX;
                        int i2 = i1;
                        int j2 = 4096 + (i1 << 1);
                        int l2 = 1;
                        for(int k3 = 1; k3 < stepX - 1; k3++)
                        {
                            if((j2 >> 12) - (i2 >> 12) == 2)
                            {
                                j1 = writePathOp(k3, l2, 2, j1);
                                j1 = writePathOp(k3 + 1, l2, 1, j1);
                                l2++;
                            }
                            i2 += i1;
                            j2 += i1;
                        }

                        i1 = writePathOp(stepX - 1, stepY, 2, j1);
                    } else
                    {
                        int pos = writePathOp(0, 1, 2, i);
                        i1 = (stepX << 12) / stepY;
                        int k2 = i1;
                        int upper = 4096 + (i1 << 1);
                        int l3 = 1;
                        for(int k4 = 1; k4 < stepY - 1; k4++)
                        {
                            if((upper >> 12) - (k2 >> 12) == 2)
                            {
                                pos = writePathOp(l3, k4, 1, pos);
                                pos = writePathOp(l3, k4 + 1, 2, pos);
                                l3++;
                            }
                            k2 += i1;
                            upper += i1;
                        }

                        i1 = writePathOp(stepX, stepY - 1, 1, pos);
                    }
                    // Each list ends with the target cell at op 3 and a 0 terminator.
                    i1 = writePathOp(stepX, stepY, 3, i1);
                    i = writePathOp(0, 0, 0, i1);
                }
                // Multiples of a reduced step reuse that step's list.
                if(l != stepX && k1 != stepY)
                    pathIndex[l][k1] = pathIndex[stepX][stepY];
            }

        }

    }

    /**
     * ORs op k through blendTable into an in-grid cell that is not yet fully shaded. Returns false
     * off the grid, so the caller stops walking that path.
     */
    public boolean tryBlendCell(int i, int j, int k, byte cells[][])
    {
        if(((i < 0 ? 1 : 0) | (i >= 10 ? 1 : 0) | (j < 0 ? 1 : 0) | (j >= 10 ? 1 : 0)) == 0)
        {
            if(cells[i][j] < 3)
                cells[i][j] = blendTable[cells[i][j]][k];
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Casts shadows for a viewer in cell (i, j) across the quadrant in direction (k, l), each ±1:
     * cells behind a wall become 3, meaning hidden, and partly covered cells gain 1 or 2. j1 and
     * l1 are the far edges of the grid.
     */
    public void propagateWall(int i, int j, int k, int l, byte cells[][])
    {
        int i1;
        int j1;
        if(k > 0)
        {
            i1 = 0;
            j1 = 9;
        } else
        {
            i1 = 9;
            j1 = 0;
        }
        int k1;
        int l1;
        if(l > 0)
        {
            k1 = 0;
            l1 = 9;
        } else
        {
            k1 = 9;
            l1 = 0;
        }
        // Straight along the row and the column, a hidden cell hides the next one, so a shadow
        // runs on to the edge.
        for(int i2 = i + k; i2 != j1; i2 += k)
            if(cells[i2][j] == 3)
                cells[i2 + k][j] = 3;

        for(int j2 = j + l; j2 != l1; j2 += l)
            if(cells[i][j2] == 3)
                cells[i][j2 + l] = 3;

        // Along the diagonal, a hidden cell hides the next diagonal cell and gives its two side
        // neighbours partial shade 1 and 2.
        int k2 = j + l;
        for(int l2 = i + k; l2 != j1 && k2 != l1; k2 += l)
        {
            if(cells[l2][k2] == 3)
            {
                cells[l2 + k][k2 + l] = 3;
                cells[l2 + k][k2] = blendTable[1][cells[l2 + k][k2]];
                cells[l2][k2 + l] = blendTable[2][cells[l2][k2 + l]];
            }
            l2 += k;
        }

        // Walks diagonal lines whose starting point moves first along x and then along y. Each
        // hidden cell that lies off both axes and off the diagonal applies its path list outward
        // from itself in the quadrant's direction.
        int i3 = i;
        int j3 = j;
        boolean flag = true;
        while(flag) 
        {
            int k3 = j3;
            int l3 = i3;
            while(l3 != i - k && k3 != l1)
            {
                if(cells[l3][k3] == 3)
                {
                    int i4 = Math.abs(l3 - i);
                    int j4 = Math.abs(k3 - j);
                    if(i4 > 0 && j4 > 0 && i4 != j4)
                        for(int k4 = pathIndex[i4][j4]; pathData[k4] != 0; k4 += 2)
                            if(!tryBlendCell(l3 + k * (pathData[k4 + 1] & 0xf), k3 + l * ((pathData[k4 + 1] & 0xf0) >> 4), pathData[k4], cells))
                                break;

                }
                // A cell whose two neighbours on the viewer's side are both hidden is hidden too.
                if(cells[l3 + k][k3] == 3 && cells[l3][k3 + l] == 3 && cells[l3 + k][k3 + l] < 3)
                    cells[l3 + k][k3 + l] = 3;
                // It is also hidden when the cell diagonally before it is hidden and both of its
                // viewer-side neighbours have any shade.
                if(cells[l3][k3] == 3 && cells[l3 + k][k3] > 0 && cells[l3][k3 + l] > 0)
                    cells[l3 + k][k3 + l] = 3;
                l3 -= k;
                k3 += l;
            }
            if(i3 != j1 - k)
                i3 += k;
            else
            if(j3 != l1 - l)
                j3 += l;
            else
                flag = false;
        }
    }

    /**
     * For a viewer in open cell (i, j), writes into out the segments that may be seen from the
     * cell and returns their count; a solid cell yields 0.
     */
    public int collectVisible(int i, int j, byte out[], byte cellX[], byte cellY[])
    {
        int k = 0;
        if((tileFlags[i][j] & 0x10) != 0)
            return 0;
        // A fresh grid per call: walls start at 3 so they cast shadows, and open cells start at 0.
        byte shadow[][] = new byte[10][10];
        for(int l = 0; l < 10; l++)
        {
            for(int j1 = 0; j1 < 10; j1++)
                if((tileFlags[j1][l] & 0x10) == 0)
                    shadow[j1][l] = 0;
                else
                    shadow[j1][l] = 3;

        }

        // A quadrant is cast only when the viewer is not on the grid edge it extends toward.
        if(i < 9 && j < 9)
            propagateWall(i, j, 1, 1, shadow);
        if(i > 0 && j < 9)
            propagateWall(i, j, -1, 1, shadow);
        if(i > 0 && j > 0)
            propagateWall(i, j, -1, -1, shadow);
        if(i < 9 && j > 0)
            propagateWall(i, j, 1, -1, shadow);
        for(int i1 = 0; i1 < segCount; i1++)
        {
            byte x = cellX[i1];
            byte y = cellY[i1];
            byte shade = shadow[x][y];
            if(shade == 3)
                continue;
            // A segment is kept only if it faces the viewer: its cell must lie on the wall's open
            // side relative to the viewer's row or column. For example, a 0-degree segment needs
            // its cell at or beyond the viewer in y.
            int k1 = segAngle[i1] / 90;
            if((k1 != 0 || y >= j) && (k1 != 1 || x <= i) && (k1 != 2 || y <= j) && (k1 != 3 || x >= i))
                if(shade == 0)
                {
                    out[k] = (byte)i1;
                    k++;
                } else
                {
                    // For a partly shaded cell, l1 numbers the quadrant the cell lies in relative
                    // to the viewer, and its sum with the segment direction decides whether the
                    // shaded part covers this face: shade 2 keeps sums 0 and 1, and shade 1 keeps
                    // sums 2 and 3.
                    int l1;
                    if(x < i)
                        if(y < j)
                            l1 = 2;
                        else
                            l1 = 1;
                    else
                    if(y < j)
                        l1 = 3;
                    else
                        l1 = 0;
                    int i2 = k1 + l1 & 3;
                    if((shade == 2 && i2 < 2) || (shade == 1 && i2 >= 2))
                    {
                        out[k] = (byte)i1;
                        k++;
                    }
                }
        }

        return k;
    }

    /**
     * Compares the cached run at src[i] with list by counting each segment index up for the run
     * and down for the list; loadSector calls it only after the length and the sum of squares
     * already match.
     */
    public boolean sameSegments(byte src[], int i, byte list[], int j)
    {
        byte counts[] = new byte[128];
        for(int k = 0; k < j; k++)
            counts[src[k + i]]++;

        for(int l = 0; l < j; l++)
            counts[list[l]]--;

        for(int i1 = 0; i1 < j; i1++)
            if(counts[i1] != 0)
                return false;

        return true;
    }

    /**
     * Anything outside the 10x10 grid counts as wall, so loadSector also builds segments along the
     * map border.
     */
    public boolean isWall(int i, int j)
    {
        if(i < 0 | j < 0 | i >= 10 | j >= 10)
            return true;
        else
            return (tileFlags[i][j] & 0x10) != 0;
    }

    /**
     * Maps a segment code to its first texture band: 0 for codes up to 10, 63 for 11, 2 to 5 for
     * 12 to 15, three bands per code for 16 to 28 (code 20 gives 18), 45 for 29 to 63, and code -
     * 3 from 64 up. animatedOffset cycles through those three-band groups.
     */
    public int faceTexture(int i)
    {
        if(i <= 10)
            return 0;
        if(i == 11)
            return 63;
        if(i <= 15)
            return i - 10;
        if(i <= 28)
            return 6 + (i - 16) * 3;
        if(i < 64)
            return 45;
        else
            return i - 3;
    }

    /**
     * Records a coded segment in pickupTable; when its code equals i1, the door code the player
     * came through, its cell becomes the start position.
     */
    public void recordPickup(int i, int j, int k, int l, int i1)
    {
        pickupTable[pickupCount][0] = (byte)i;
        pickupTable[pickupCount][1] = (byte)j;
        pickupTable[pickupCount][2] = (byte)k;
        pickupTable[pickupCount][3] = (byte)l;
        pickupTable[pickupCount][4] = (byte)segCount;
        pickupCount++;
        if(l == i1)
        {
            startPos[0] = i;
            startPos[1] = j;
        }
    }

    /**
     * Adds the segment from corner (i, j) to (k, l) with code type. It notes the open cell it
     * faces in cellX, cellY and tileFlags, records codes below 64, and picks the texture.
     */
    public void addSegment(int i, int j, int k, int l, byte type, byte cellX[], byte cellY[], int i1, byte visited[])
    {
        int j1 = 0;
        // Codes 55 to 63 become 84 to 92, with 63 becoming 84, so they turn into plain walls with
        // textures 81 to 89.
        if(type < 64 && type > 54)
            type = (byte)(84 + (63 - type));
        segFromVertex[segCount] = findVertex(i, j);
        segToVertex[segCount] = findVertex(k, l);
        segAngle[segCount] = segmentAngle(i, j, k, l);
        switch(segAngle[segCount])
        {
        case 0:
            j1 = 0;
            tileFlags[i][j - 1] |= 1;
            cellX[segCount] = (byte)i;
            cellY[segCount] = (byte)(j - 1);
            if(type < 64)
                recordPickup(i, j - 1, 1, type, i1);
            break;

        case 90:
            j1 = 1;
            tileFlags[i][j] |= 2;
            cellX[segCount] = (byte)i;
            cellY[segCount] = (byte)j;
            if(type < 64)
                recordPickup(i, j, 2, type, i1);
            break;

        case 180:
            j1 = 2;
            tileFlags[i - 1][j] |= 4;
            cellX[segCount] = (byte)(i - 1);
            cellY[segCount] = (byte)j;
            if(type < 64)
                recordPickup(i - 1, j, 4, type, i1);
            break;

        case 270:
            j1 = 1;
            tileFlags[i - 1][j - 1] |= 8;
            cellX[segCount] = (byte)(i - 1);
            cellY[segCount] = (byte)(j - 1);
            if(type < 64)
                recordPickup(i - 1, j - 1, 8, type, i1);
            break;
        }
        // A pickup used on an earlier visit gets code 63's texture, 45. pickupCount - 1 is this
        // segment's own row, because recordPickup has just run.
        if(type < 64 && visited != null && visited[pickupCount - 1] == 1)
            type = 63;
        segTexture[segCount] = (byte)faceTexture(type);
        // Code 64 on horizontal segments uses the next band, 62 instead of 61.
        if(type == 64 && (segAngle[segCount] == 0 || segAngle[segCount] == 180))
            segTexture[segCount]++;
        segCount++;
    }

    /**
     * Reads the byte as unsigned first: byte 0xA7, read as -89, becomes 167, so this returns 10
     * and lowNibble returns 7.
     */
    public int highNibble(byte value)
    {
        int i = value;
        if(i < 0)
            i += 256;
        return i >> 4;
    }

    public int lowNibble(byte value)
    {
        int i = value;
        if(i < 0)
            i += 256;
        return i & 0xf;
    }

    // Builds the sector's wall segments and caches the visible segment list of every cell
    public int loadSector(byte data[], int i, int j, int k)
    {
        // 4000 bytes hold the runs of all 100 cells after sharing.
        runSegments = new byte[4000];
        byte visited[] = sectorVisited[j];
        for(int j1 = 0; j1 < 10; j1++)
        {
            for(int k1 = 0; k1 < 10; k1++)
                tileFlags[j1][k1] = 0;

        }

        // The wall record holds one byte per solid cell, with x in the high nibble and y in the
        // low nibble.
        byte wallCount = data[i + 1];
        int l1 = i + 2;
        for(int i2 = 0; i2 < wallCount; i2++)
            tileFlags[highNibble(data[l1 + i2])][lowNibble(data[l1 + i2])] = 16;

        // The next record gives one code per generated segment, consumed in generation order, so
        // the file's order must match the loops below: vertical edges row by row, then horizontal
        // edges column by column.
        int j2 = findNextRecord(-1, i, data);
        int k2 = j2 + 2;
        segCount = 0;
        vertexCount = 0;
        byte cellX[] = new byte[120];
        byte cellY[] = new byte[120];
        byte segmentTotal = data[j2 + 1];
        int k3 = 0;
        // Codes below 64 size pickupTable; codes below 15 also look up the other sector that holds
        // the same code.
        for(int i4 = 0; i4 < segmentTotal; i4++)
            if(data[k2 + i4] < 64)
            {
                k3++;
                if(data[k2 + i4] < 15)
                    entryCodes[data[k2 + i4]] = findSegmentIndex(data, data[k2 + i4], j);
            }

        pickupTable = new byte[k3][5];
        pickupCount = 0;
        int i5 = 0;
        // In each row, every vertical grid line where a solid cell meets an open one gives a
        // segment, oriented by which side is solid.
        for(int k4 = 0; k4 < 10; k4++)
        {
            for(int x = 0; x <= 10; x++)
                if(isWall(x - 1, k4) && !isWall(x, k4))
                {
                    addSegment(x, k4, x, k4 + 1, data[k2 + i5], cellX, cellY, k, visited);
                    i5++;
                } else
                if(!isWall(x - 1, k4) && isWall(x, k4))
                {
                    addSegment(x, k4 + 1, x, k4, data[k2 + i5], cellX, cellY, k, visited);
                    i5++;
                }

        }

        for(int k5 = 0; k5 < 10; k5++)
        {
            for(int i6 = 0; i6 <= 10; i6++)
                if(isWall(k5, i6 - 1) && !isWall(k5, i6))
                {
                    addSegment(k5 + 1, i6, k5, i6, data[k2 + i5], cellX, cellY, k, visited);
                    i5++;
                } else
                if(!isWall(k5, i6 - 1) && isWall(k5, i6))
                {
                    addSegment(k5, i6, k5 + 1, i6, data[k2 + i5], cellX, cellY, k, visited);
                    i5++;
                }

        }

        if(state == 12)
            setLoadingText(null, 10);
        else
            setLoadingText(null, 82);
        // The first visit creates the used-pickup flags; later visits reuse them, and addSegment
        // read them above.
        if(visited == null)
        {
            visited = new byte[pickupCount];
            for(int l6 = 0; l6 < pickupCount; l6++)
                visited[l6] = 0;

            sectorVisited[j] = visited;
        }
        // The path tables depend on the step tables only while being built, so the step tables are
        // dropped right after.
        buildStepTables();
        buildPathTables();
        stepYTable = null;
        stepXTable = null;
        runWriteIndex = 0;
        byte visible[] = new byte[120];
        int checksums[] = new int[100];
        for(int i7 = 0; i7 < 10; i7++)
        {
            if((i7 & 1) == 1)
                if(state == 12)
                    setLoadingText(null, 15 + (i7 << 3));
                else
                    setLoadingText(null, 85 + i7);
            for(int col = 0; col < 10; col++)
            {
                // For each cell, the sum of the squared segment indexes is a cheap checksum for
                // finding an identical earlier list.
                int j7 = collectVisible(i7, col, visible, cellX, cellY);
                int k7 = 0;
                for(int n = 0; n < j7; n++)
                    k7 += visible[n] * visible[n];

                int runX = 0;
                int runY = 0;
                int k6 = (i7 * 10) + col;
                boolean flag = false;
                checksums[k6] = k7;
                if(j7 > 0)
                {
                    // l7 walks the earlier cells in the same row-major order as runX and runY, so
                    // checksums[l7] belongs to cell (runX, runY).
                    for(int l7 = 0; l7 < k6; l7++)
                    {
                        if(j7 == cellRunLength[runX][runY] && k7 == checksums[l7] && sameSegments(runSegments, cellRunStart[runX][runY], visible, j7))
                        {
                            flag = true;
                            cellRunStart[i7][col] = cellRunStart[runX][runY];
                            cellRunLength[i7][col] = cellRunLength[runX][runY];
                            break;
                        }
                        runY++;
                        if(runY >= 10)
                        {
                            runY = 0;
                            runX++;
                        }
                    }

                    if(flag)
                        continue;
                }
                // A list with no earlier match is appended; an empty list gets length 0 at the
                // current end.
                cellRunStart[i7][col] = runWriteIndex;
                for(int i8 = 0; i8 < j7; i8++)
                {
                    runSegments[runWriteIndex] = visible[i8];
                    runWriteIndex++;
                }

                cellRunLength[i7][col] = runWriteIndex - cellRunStart[i7][col];
            }

        }

        // The path tables are needed only while the runs are built, so they are freed here.
        pathData = null;
        pathIndex = null;
        return findNextRecord(-1, j2, data);
    }

    /**
     * Cuts the image into i frames stacked vertically, each of height h / i, as separate images.
     */
    public Image[] sliceImage(Image image, int i)
    {
        Image images[] = new Image[i];
        int j = image.getWidth();
        int k = image.getHeight() / i;
        for(int l = 0; l < i; l++)
        {
            images[l] = Image.createImage(j, k);
            images[l].getGraphics().drawImage(image, 0, -l * k, 20);
        }

        return images;
    }

    /**
     * Opens the title menu with item i selected, moving a New game default to Continue when a save
     * exists.
     */
    public void enterMenu(int i)
    {
        // A levelNumber of 0 counts as no save, which also hides Continue after the last level
        // wraps levelNumber back to 0.
        if(levelNumber == 0)
            hasSave = 0;
        else
            hasSave = 1;
        if(i == 1 && hasSave == 1)
            i = 0;
        menuSelection = i;
        // Menu images load once and stay until releaseMenuImages; a failed load leaves them null.
        if(menuBgImage == null)
            try
            {
                menuBgImage = Image.createImage("/t1.png");
                menuBgImage2 = Image.createImage("/t2.png");
                cursorFrames = sliceImage(Image.createImage("/g.png"), 6);
            }
            catch(Exception e) { }
        redrawFlag = 1;
        state = 1;
    }

    public void releaseMenuImages()
    {
        menuBgImage = null;
        menuBgImage2 = null;
        cursorFrames = null;
    }

    /**
     * New-game loadout: full health and weapon 0 with 25 rounds; starting beyond levels 0, 2 and 4
     * also gives weapons 1, 2 and 3 with some ammo.
     */
    public void resetGameState()
    {
        health = MAX_HEALTH;
        weaponIndex = 0;
        ammo[0] = 25;
        for(int i = 1; i < 4; i++)
            ammo[i] = -1;

        if(levelNumber > 0)
            ammo[1] = 12;
        if(levelNumber > 2)
            ammo[2] = 5;
        if(levelNumber > 4)
            ammo[3] = 50;
    }

    /**
     * renderScene shows the text and clears it once 600 ms have passed since this call.
     */
    public void showPopup(String s)
    {
        popupText = s;
        popupTime = System.currentTimeMillis();
    }

    /**
     * Returns from pause or the map to play and requests a status bar redraw; it draws through the
     * Graphics that paint kept, so paint must already have run.
     */
    public void enterPlaying()
    {
        redrawMode = 1;
        graphics.setColor(0);
        graphics.setFont(boldFont);
        state = 0;
    }

    /**
     * Resets per-visit play state and places the player at the centre of cell (i, j).
     */
    public void startLevel(int i, int j, boolean flag)
    {
        // Stamps restart at 1, so marks left from the previous sector are cleared and cannot
        // match.
        visitStamp = 1;
        for(int k = 0; k < vertexCount; k++)
            vertexVisit[k] = 0;

        effectCount = 0;
        for(int l = 0; l < MAX_PROJECTILES; l++)
            projectileXY[l][0] = -1;

        state = 0;
        playerX = 64 + (i << 7);
        playerY = 64 + (j << 7);
        // angleGrid[14 - i][14 - j] is index 9 + (5 - i), 9 + (5 - j), the direction to the grid
        // corner at (5, 5), so a fresh start faces the middle of the map.
        if(flag)
            playerAngle = angleGrid[14 - i][14 - j];
        turnDir = 0;
        fireHeld = 0;
        moveForward = 0;
        moveBackward = 0;
        strafeDir = 0;
        resetFlag = 0;
        sideStepFlag = 0;
        damageFlash = 0;
        muzzleFlash = 0;
        popupTime = System.currentTimeMillis();
        redrawMode = 1;
        graphics.setColor(0, 0, 0);
        graphics.setFont(boldFont);
        System.gc();
    }

    /**
     * Applies health pickup code i and returns false when it has no effect, so the pickup stays.
     * Code 16 adds 25 and 17 adds 50, both capped at 100 and ignored at 100 or more; 18 sets
     * health to 200. For example, health 90 with code 17 gives 140, capped to 100.
     */
    public boolean collectHealth(int i)
    {
        if(health == 200)
            return false;
        if(i == 18)
        {
            health = 200;
        } else
        {
            if(health >= MAX_HEALTH)
                return false;
            health += (i - 15) * 25;
            if(health > MAX_HEALTH)
                health = MAX_HEALTH;
        }
        redrawMode = 1;
        return true;
    }

    /**
     * Codes 26 to 28 set keycards 0 to 2.
     */
    public void collectKey(int i)
    {
        keycardFlags[i - 26] = 1;
        redrawMode = 1;
    }

    /**
     * Codes 19 to 21 give weapons 1 to 3, and codes 22 to 25 give ammo for weapons 0 to 3. For
     * example, a shotgun clip picked up before the shotgun moves its ammo from -1 to -13, which
     * stores 12; taking the shotgun then gives 12 - (-13 + 1) = 24.
     */
    public void collectWeapon(int i)
    {
        if(i <= 21)
        {
            int j = i - 18;
            if(ammo[j] == -1)
                ammo[j] = weaponStats[j][2];
            else
            if(ammo[j] < -1)
                ammo[j] = weaponStats[j][2] - (ammo[j] + 1);
            // A newly taken weapon is selected only if it ranks above the current one.
            if(j > weaponIndex)
                weaponIndex = j;
            redrawMode = 1;
            return;
        }
        int k = i - 22;
        if(ammo[k] >= 0)
        {
            ammo[k] += weaponStats[k][2];
            // Ammo in hand is capped by column 1; stored ammo is capped likewise at -(cap + 1).
            if(ammo[k] > weaponStats[k][1])
                ammo[k] = weaponStats[k][1];
        } else
        {
            ammo[k] -= weaponStats[k][2];
            if(ammo[k] < -weaponStats[k][1] - 1)
                ammo[k] = -weaponStats[k][1] - 1;
        }
        redrawMode = 1;
    }

    /**
     * Handles trigger codes below 16: 15 is the level exit, 11 is a secret that then works as a
     * door, 12 to 14 are doors that need keycards 0 to 2, and the rest are plain doors.
     */
    public void interactWithCell(int i)
    {
        if(i == 15)
        {
            // The exit checks only this sector's enemy slots.
            for(int j = 0; j < enemyCount; j++)
                if(enemyHealth[j] > 0)
                {
                    showPopup("Kill guards first");
                    return;
                }

            levelNumber++;
            // After the last level, levelNumber wraps to 0 and finalLevel marks the win, so the
            // save then holds level 0.
            if(levelNumber == MAX_LEVEL)
            {
                levelNumber = 0;
                finalLevel = 1;
            } else
            {
                finalLevel = 0;
            }
            // Saving before the end screen lets a later Continue start at the next level.
            saveGameState();
            elapsedText = formatTime(System.currentTimeMillis() - levelStartTime);
            killPercent = (100 * killCount) / totalEnemies;
            animTick = 0;
            try
            {
                endImage = Image.createImage("/v.png");
            }
            catch(IOException e) { }
            state = 3;
            return;
        }
        if(i == 11 && secretFound == 0)
        {
            secretFound = 1;
            showPopup("A secret place!");
        }
        if(i >= 12)
        {
            int k = i - 12;
            if(keycardFlags[k] == 0)
            {
                showPopup("Need " + itemNames[10 + k]);
                return;
            }
        }
        // entryCodes gives the sector the door leads to; state 12 lets run() load it after this
        // frame.
        doorSector = entryCodes[i];
        doorCode = i;
        setLoadingText("", 0);
        state = 12;
    }

    /**
     * Marks pickup row i as used for this sector, blanks its segment with band 45 at once, and
     * shows the item's name.
     */
    public void consumePickup(int i, int j)
    {
        sectorVisited[sectorIndex][i] = 1;
        segTexture[pickupTable[i][4]] = 45;
        showPopup(itemNames[j - 16]);
    }

    /**
     * Finds the first unused coded segment on face bit k of cell (i, j) and applies it. Health
     * that cannot be taken stays unused, and codes 29 and above do nothing.
     */
    public void checkTriggerAt(int i, int j, int k)
    {
        for(int l = 0; l < pickupCount; l++)
            if(pickupTable[l][0] == i && pickupTable[l][1] == j && pickupTable[l][2] == k && sectorVisited[sectorIndex][l] == 0)
            {
                byte code = pickupTable[l][3];
                if(code < 16)
                {
                    interactWithCell(code);
                } else
                {
                    if(code < 19)
                    {
                        if(collectHealth(code))
                            consumePickup(l, code);
                        return;
                    }
                    if(code < 26)
                    {
                        consumePickup(l, code);
                        collectWeapon(code);
                        return;
                    }
                    if(code < 29)
                    {
                        consumePickup(l, code);
                        collectKey(code);
                        return;
                    }
                }
                return;
            }

    }

    public int findFreeProjectileSlot()
    {
        for(int i = 0; i < MAX_PROJECTILES; i++)
            if(projectileXY[i][0] == -1)
                return i;

        return -1;
    }

    /**
     * Picks the highest-numbered weapon with ammo; if none has ammo, the weapon stays.
     */
    public void selectBestWeapon()
    {
        for(int i = 3; i >= 0; i--)
            if(ammo[i] > 0)
            {
                weaponIndex = i;
                redrawMode = 1;
                return;
            }

    }

    /**
     * Runs one frame of player logic: firing, projectile flight, turning and walking, then
     * collision with wall faces, which also triggers pickups and doors.
     */
    public void updatePlayer()
    {
        int oldX = playerX;
        int oldY = playerY;
        // Pulling the trigger on an empty weapon switches weapons instead of firing.
        if(fireHeld == 1 && ammo[weaponIndex] == 0)
        {
            selectBestWeapon();
        } else
        {
            if(fireHeld == 1 && fireCooldown == 0 && ammo[weaponIndex] > 0)
            {
                int k = findFreeProjectileSlot();
                if(k != -1)
                {
                    if(ammo[weaponIndex] > 0)
                        ammo[weaponIndex]--;
                    redrawMode = 1;
                    if(weaponIndex < 3)
                        muzzleFlash = 1;
                    int l = weaponStats[weaponIndex][8];
                    // Aim spread is a random offset from -l to l degrees; for a spread of 8,
                    // nextRandom(17) gives 0 to 16, minus 8.
                    int i1 = FixedVector.normalizeAngle((playerAngle + nextRandom((l << 1) + 1)) - l);
                    fireCooldown = weaponStats[weaponIndex][3];
                    projectileXY[k][0] = playerX;
                    projectileXY[k][1] = playerY;
                    // Weapon 3 alternates shots between the player's left and right side, 8 units
                    // out from the centre (256 >> 5).
                    if(weaponIndex == 3)
                    {
                        swayPhase = swayPhase + 1 & 1;
                        aimVec.set(0, -256);
                        int j1 = playerAngle + swayPhase * 180 - 90;
                        aimVec.rotate(FixedVector.normalizeAngle(j1));
                        projectileXY[k][0] += aimVec.re >> 5;
                        projectileXY[k][1] += aimVec.im >> 5;
                    }
                    projectileSpeed[k] = weaponStats[weaponIndex][5];
                    // A heading of length 256 shifted right by 4 gives one 16-unit sub-step; the
                    // offset built from speed << 8 covers the whole frame's travel of speed
                    // sub-steps.
                    aimVec.set(0, -256);
                    aimVec.rotate(i1);
                    projectileStep[k][0] = aimVec.re >> 4;
                    projectileStep[k][1] = aimVec.im >> 4;
                    aimVec.set(0, -(weaponStats[weaponIndex][5] << 8));
                    aimVec.rotate(i1);
                    projectileOffset[k][0] = aimVec.re >> 4;
                    projectileOffset[k][1] = aimVec.im >> 4;
                    projectileSprite[k] = weaponStats[weaponIndex][6];
                    projectileHit[k] = 0;
                    projectileTimer[k] = 100;
                }
            } else
            if(fireCooldown > 0)
                fireCooldown--;
        }
        for(int i2 = 0; i2 < MAX_PROJECTILES; i2++)
        {
            if(projectileXY[i2][0] == -1)
                continue;
            // A flying projectile advances one sub-step at a time so a fast shot cannot pass
            // through a wall or an enemy between frames.
            if(projectileTimer[i2] == 100)
            {
                int j2 = projectileXY[i2][0];
                int k2 = projectileXY[i2][1];
                boolean flag = false;
                for(int l2 = 0; l2 < projectileSpeed[i2] && projectileTimer[i2] == 100;)
                {
                    int i3 = j2;
                    int j3 = k2;
                    j2 += projectileStep[i2][0];
                    k2 += projectileStep[i2][1];
                    // A wall hit leaves the impact sprite at the last open point for two more
                    // frames.
                    if(isBlocked(j2, k2))
                    {
                        projectileHit[i2] = 1;
                        projectileSprite[i2] = weaponStats[weaponIndex][7];
                        projectileXY[i2][0] = i3;
                        projectileXY[i2][1] = j3;
                        projectileTimer[i2] = 2;
                        flag = true;
                        break;
                    }
                    for(int k3 = 0; k3 < enemyCount; k3++)
                    {
                        if(enemyHealth[k3] <= 0)
                            continue;
                        int l3 = j2 - enemyX[k3];
                        int i4 = k2 - enemyY[k3];
                        if((l3 * l3 + i4 * i4) < ENEMY_HIT_RADIUS_SQ)
                        {
                            // An enemy hit applies damage at once; a timer of 0 lets the impact be
                            // drawn once before the slot frees.
                            damageEnemy(k3);
                            projectileHit[i2] = 1;
                            if(weaponIndex == 2)
                                projectileSprite[i2] = weaponStats[weaponIndex][7];
                            else
                                projectileSprite[i2] = 56;
                            projectileXY[i2][0] = j2;
                            projectileXY[i2][1] = k2;
                            projectileTimer[i2] = 0;
                            flag = true;
                            break;
                        }
                    }

                    if(flag)
                        break;
                    l2++;
                }

                // Without a hit the sub-steps only tested the path, and the position then jumps by
                // the full-frame offset.
                if(projectileTimer[i2] == 100)
                {
                    projectileXY[i2][0] += projectileOffset[i2][0];
                    projectileXY[i2][1] += projectileOffset[i2][1];
                }
                continue;
            }
            // Impacts count down, and the slot is freed at 0.
            if(projectileTimer[i2] > 0)
                projectileTimer[i2]--;
            else
                projectileXY[i2][0] = -1;
        }

        // turnSpeed is in eighths of a degree per frame: a key press sets 28, about 3 degrees, and
        // it rises by 8 per frame to 96, 12 degrees.
        playerAngle += turnDir * (turnSpeed >> 3);
        playerAngle = FixedVector.normalizeAngle(playerAngle);
        // Walking speed is (128 + walkBoost) >> 3 units per frame: 16 units at first and 28 once
        // walkBoost reaches 96.
        aimVec.set(0, -128 - walkBoost);
        aimVec.rotate(playerAngle);
        if(moveForward == 1)
        {
            aimVec.shiftRight(3);
            playerX += aimVec.re;
            playerY += aimVec.im;
            if(walkBoost < maxWalkBoost)
                walkBoost += walkBoostStep;
        } else
        if(moveBackward == 1)
        {
            aimVec.shiftRight(3);
            playerX -= aimVec.re;
            playerY -= aimVec.im;
            if(walkBoost < maxWalkBoost)
                walkBoost += walkBoostStep;
        }
        if(turnDir != 0 && turnSpeed < maxTurnSpeed)
            turnSpeed += turnSpeedStep;
        // Strafing turns the same heading vector 90 degrees toward strafeDir.
        if(strafeDir != 0)
        {
            aimVec.rotate(90 * strafeDir);
            aimVec.shiftRight(3);
            playerX += aimVec.re;
            playerY += aimVec.im;
        }
        if(playerX >= 1280)
            playerX = 1280;
        if(playerY >= 1280)
            playerY = 1280;
        if(playerX < 0)
            playerX = 0;
        if(playerY < 0)
            playerY = 0;
        playerCellX = playerX >> 7;
        playerCellY = playerY >> 7;
        byte flags = tileFlags[playerCellX][playerCellY];
        int offsetX = playerX - (playerCellX << 7);
        int offsetY = playerY - (playerCellY << 7);
        // Face flags push the player back into the 40 to 88 band of the cell and report the touch,
        // which may open a door or take a pickup.
        if(flags > 0)
        {
            int l1 = 0;
            if((flags & 2) != 0 && offsetX < WALL_MARGIN_LOW)
            {
                playerX += WALL_MARGIN_LOW - offsetX;
                checkTriggerAt(playerCellX, playerCellY, 2);
                l1++;
            }
            if((flags & 8) != 0 && offsetX > WALL_MARGIN_HIGH)
            {
                playerX += WALL_MARGIN_HIGH - offsetX;
                checkTriggerAt(playerCellX, playerCellY, 8);
                l1++;
            }
            if((flags & 4) != 0 && offsetY < WALL_MARGIN_LOW)
            {
                playerY += WALL_MARGIN_LOW - offsetY;
                checkTriggerAt(playerCellX, playerCellY, 4);
                l1++;
            }
            if((flags & 1) != 0 && offsetY > WALL_MARGIN_HIGH)
            {
                playerY += WALL_MARGIN_HIGH - offsetY;
                checkTriggerAt(playerCellX, playerCellY, 1);
                l1++;
            }
            // Inside a solid cell the move is undone entirely.
            if((flags & 0x10) != 0)
            {
                playerY = oldY;
                playerX = oldX;
            }
            // After any face push, the corner checks are skipped for this frame.
            if(l1 > 0)
                return;
        }
        // Near a cell corner with a solid diagonal neighbour, the player is pushed out along the
        // axis that needs the smaller correction. For example, offsets (30, 35) near a solid
        // upper-left cell need 10 in x but only 5 in y, so playerY grows by 5.
        if(offsetX < WALL_MARGIN_LOW)
        {
            if(offsetY < WALL_MARGIN_LOW)
            {
                if((tileFlags[playerCellX - 1][playerCellY - 1] & 0x10) != 0)
                    if(Math.abs(WALL_MARGIN_LOW - offsetY) > Math.abs(WALL_MARGIN_LOW - offsetX))
                        playerX += WALL_MARGIN_LOW - offsetX;
                    else
                        playerY += WALL_MARGIN_LOW - offsetY;
            } else
            if(offsetY > WALL_MARGIN_HIGH && (tileFlags[playerCellX - 1][playerCellY + 1] & 0x10) != 0)
                if(Math.abs(WALL_MARGIN_HIGH - offsetY) > Math.abs(WALL_MARGIN_LOW - offsetX))
                    playerX += WALL_MARGIN_LOW - offsetX;
                else
                    playerY += WALL_MARGIN_HIGH - offsetY;
        } else
        if(offsetX > WALL_MARGIN_HIGH)
            if(offsetY < WALL_MARGIN_LOW)
            {
                if((tileFlags[playerCellX + 1][playerCellY - 1] & 0x10) != 0)
                    if(Math.abs(WALL_MARGIN_LOW - offsetY) > Math.abs(WALL_MARGIN_HIGH - offsetX))
                        playerX += WALL_MARGIN_HIGH - offsetX;
                    else
                        playerY += WALL_MARGIN_LOW - offsetY;
            } else
            if(offsetY > WALL_MARGIN_HIGH && (tileFlags[playerCellX + 1][playerCellY + 1] & 0x10) != 0)
                if(Math.abs(WALL_MARGIN_HIGH - offsetY) > Math.abs(WALL_MARGIN_HIGH - offsetX))
                    playerX += WALL_MARGIN_HIGH - offsetX;
                else
                    playerY += WALL_MARGIN_HIGH - offsetY;
    }

    /**
     * Texture bands 6 to 44 advance by 0, 1, 2, 1, changing every two frames.
     */
    public int animatedOffset(int i)
    {
        if(i <= 44 && i >= 6)
            return i + animStep[(frameCounter & 7) >> 1];
        else
            return i;
    }

    /**
     * Fills columnDepth and columnTexIndex for a wall running from screen column i with size j to
     * column k with size l, in band i1, only for columns of parity j1. A larger size means nearer,
     * so each column keeps the nearest wall.
     */
    public void drawTexturedWall(int i, int j, int k, int l, int i1, int j1)
    {
        i1 = animatedOffset(i1);
        // Sizes above 280 at both ends mean the wall is too close or behind the viewer.
        if(j > 280 && l > 280)
            return;
        if((i < 0 && k < 0) || (i >= 128 && k >= 128))
            return;
        // Equal end columns are widened by one so the divisions below never divide by zero.
        if(i == k)
            k++;
        int l1 = (l << 8) - (j << 8);
        // i2 steps the texture column across 32 texels in 8.8 fixed point, 31*256 / width, and j2
        // steps the size per column.
        int i2 = 7936 / (k - i);
        int j2 = l1 / (k - i);
        int i3;
        int j3;
        int k3;
        int l3;
        int i4;
        // Segments projected right to left are walked left to right starting from texel 31, with
        // negative steps.
        if(i > k)
        {
            i3 = i;
            j3 = k;
            k3 = l;
            i4 = j;
            l3 = 31;
        } else
        {
            i3 = k;
            j3 = i;
            k3 = j;
            i4 = l;
            l3 = 0;
        }
        if(i3 > 128)
            i3 = 128;
        // A part hanging off the left edge advances both interpolators by the hidden columns
        // before drawing starts at column 0.
        if(j3 < 0)
        {
            k3 -= (j3 * j2) >> 8;
            l3 -= (j3 * i2) >> 8;
            j3 = 0;
        }
        l3 += i1 << 5;
        // k1 shifts the start so only columns of this frame's parity are drawn; when shifted, the
        // interpolators start one column ahead.
        int k1 = j1 + j3 & 1;
        int l2;
        int j4;
        if(k1 == 0)
        {
            l2 = 0;
            j4 = 0;
        } else
        {
            l2 = j2;
            j4 = i2;
        }
        int k4 = j2 << 1;
        int l4 = i2 << 1;
        for(int column = j3 + k1; column < i3; column += 2)
        {
            int depth = k3 + (l2 >> 8);
            // Columns of this parity were reset to -1, so the first wall below 280 always takes
            // its column.
            if(depth < 280 && columnDepth[column] < depth)
            {
                columnDepth[column] = depth;
                columnTexIndex[column] = levelData[l3 + (j4 >> 8)];
            }
            l2 += k4;
            j4 += l4;
        }

    }

    // Draws a scaled sprite at depth j between screen columns i and k, skipping transparent texels
    public void drawSpriteStrip(int i, int j, int k, int l, int i1)
    {
        if(j >= 280)
            return;
        if((i < 0 && k < 0) || (i >= 128 && k >= 128))
            return;
        // The size also picks the depth band, so a sprite uses the same row mapping as a wall of
        // equal size, clipped to 56 rows.
        int j1 = j >> 2;
        int k1 = j1 << 6;
        byte l1 = texOffsets[j1];
        int i2 = 64 - l1;
        int j2 = l1 * 256;
        if(i2 > 56)
            i2 = 56;
        if(i == k)
            k++;
        int i3 = 7936 / (k - i);
        int k2;
        int l2;
        int l3;
        if(i > k)
        {
            k2 = i;
            l2 = k;
            l3 = 31;
        } else
        {
            k2 = k;
            l2 = i;
            l3 = 0;
        }
        if(k2 > 128)
            k2 = 128;
        if(l2 < 0)
        {
            l3 -= (l2 * i3) >> 8;
            l2 = 0;
        }
        l3 += l << 5;
        int texPos = 0;
        for(int i4 = l2; i4 < k2; i4++)
        {
            // A sprite shows only where no nearer wall or earlier, larger sprite has been drawn,
            // and it then claims the column.
            if(columnDepth[i4] <= j)
            {
                columnDepth[i4] = j;
                int j3 = levelData[l3 + (texPos >> 8)] << 5;
                int j4 = l1;
                for(int pixel = j2 + i4; j4 < i2; pixel += 256)
                {
                    // Texels equal to -1 are skipped, so white areas in the sheet are see-through.
                    if(textureStrip[j3 + textureMap[k1 + j4]] != -1)
                        frameBuffer[pixel] = textureStrip[j3 + textureMap[k1 + j4]];
                    j4++;
                }

            }
            texPos += i3;
        }

    }

    /**
     * Paints this frame's parity columns from columnDepth: one fixed colour above the wall, wall
     * texels in between, and another fixed colour below, down to row 56. Columns without a wall
     * keep what the buffer held.
     */
    public void drawWallSlices()
    {
        for(int i = frameCounter & 1; i < 128; i += 2)
        {
            if(columnDepth[i] == -1)
                continue;
            // size >> 2 is the depth band, which stays below 70 because drawTexturedWall stores
            // only sizes below 280.
            int j = columnDepth[i] >> 2;
            byte top = texOffsets[j];
            int k = j << 6;
            int l = 0;
            int i1 = i;
            for(; l < top; i1 += 256)
            {
                frameBuffer[i1] = -1657;
                l++;
            }

            int j1 = 64 - top;
            if(j1 > 56)
                j1 = 56;
            for(; l < j1; i1 += 256)
            {
                frameBuffer[i1] = textureStrip[(columnTexIndex[i] << 5) + textureMap[k + l]];
                l++;
            }

            for(; l < 56; i1 += 256)
            {
                frameBuffer[i1] = -2749;
                l++;
            }

        }

    }

    /**
     * Only even rows of the 256-stride buffer hold pixels when read as 128-wide rows; the odd rows
     * are zero and so transparent. Drawing the buffer at y 0 and again at y 1 shows every logical
     * row twice, filling 112 screen lines.
     */
    public void flushFrame()
    {
        directGraphics.drawPixels(frameBuffer, true, 0, 128, 0, 0, 128, 111, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        directGraphics.drawPixels(frameBuffer, true, 0, 128, 0, 1, 128, 111, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    /**
     * Runs the frame loop until the sleep is interrupted; updates come before the synchronous
     * paint, so each frame shows the new positions.
     */
    public void run()
    {
        while(sleepFrame(frameDelay))
        {
            if(state == 0)
            {
                updateEnemies();
                updatePlayer();
            }
            repaint();
            serviceRepaints();
            // States 10 to 12 are acted on after the paint, on this thread.
            if(state >= 10)
                handleState();
            if(frameCounter == 0)
            {
                long l = System.currentTimeMillis();
                // Samples come 64 frames apart, so 640000 divided by the elapsed milliseconds
                // gives tenths of a frame per second; 6400 ms gives 100, that is 10.0 fps.
                frameRate = 640000L / (l - lastFrameTime);
                lastFrameTime = l;
            }
            frameCounter = frameCounter + 1 & 0x3f;
        }
    }

    // Rotates world points into view space, then replaces them with screen column and depth
    public void projectPoints(int xs[], int ys[], int i, int j, int k, int l)
    {
        int i1 = FixedVector.normalizeAngle(-l);
        int j1 = FixedVector.cos(i1);
        int k1 = FixedVector.sin(i1);
        // Subtracting 1000 from each y and adding it back after rotation lets one rotated camera
        // offset serve every point; each point becomes its rotated offset from the player plus
        // 1000 in y. Because the heading maps to negative y, a point d units ahead ends at about
        // 1000 - d.
        camera.set(-j, 1000 - k);
        camera.rotateRaw(i1);
        camera.im += 1000;
        for(int l1 = 0; l1 < i; l1++)
        {
            ys[l1] -= 1000;
            int i2 = ((j1 * xs[l1] - k1 * ys[l1]) >> 12) + camera.re;
            int j2 = ((k1 * xs[l1] + j1 * ys[l1]) >> 12) + camera.im;
            int k2;
            // Points ahead get scale 32 + d*32/48, which grows with distance d. Points behind get
            // at most 32, which yields a size of at least 303 that the renderers reject. For
            // example, 200 units ahead gives scale 165, size 3 + 9600/165 = 61 and band 15.
            if(j2 > 1000)
                k2 = 1 + 31 / ((j2 >> 10) + 1);
            else
                k2 = 32 + (((1000 - j2) << 5) / 48);
            // x is divided by the scale around column 64: 100 units to the side at scale 165 lands
            // on column 64 + 6400/165 = 102.
            xs[l1] = 64 + ((i2 << 6) / k2);
            ys[l1] = 3 + 9600 / k2;
        }

    }

    /**
     * The first Graphics received is kept, and the methods that draw outside paint use it.
     */
    public void paint(Graphics g)
    {
        if(graphics == null)
        {
            graphics = g;
            directGraphics = DirectUtils.getDirectGraphics(g);
        }
        renderState();
    }

    public void renderState()
    {
        switch(state)
        {
        case 0:
            renderScene();
            break;

        case 1:
            renderTitleScreen();
            break;

        case 2:
            renderHelpScreen();
            break;

        case 3:
            renderEndScreen();
            break;

        case 4:
            renderDeathScreen();
            break;

        case 5:
            renderPauseScreen();
            break;

        case 6:
            renderMapScreen();
            break;

        case 10:
        case 11:
        case 12:
            drawProgressBar();
            break;

        default:
            break;
        }
    }

    /**
     * Draws a soft-key label in a black box. Anchor bit 1 centres the box and bit 8 right-aligns
     * it, matching Graphics.HCENTER and RIGHT, so 36 places it bottom-left and 40 bottom-right.
     */
    public void drawLabel(int i, int j, int k, String s, Graphics g)
    {
        String s1 = " " + s + " ";
        g.setFont(boldFont);
        int l = boldFont.stringWidth(s1);
        int i1 = boldFont.getHeight() - 1;
        int j1 = i;
        if((k & 1) != 0)
            j1 = i - l / 2;
        else
        if((k & 8) != 0)
            j1 = i - l;
        g.setColor(0);
        g.fillRect(j1, (j - i1) - 2, l + 1, i1 + 3);
        g.setColor(0xb0ffff);
        g.drawString(s1, i, j - 1, k);
    }

    /**
     * Smallest difference between two angles in 0 to 360: 350 and 10 give 20.
     */
    int angleDiff(int i, int j)
    {
        int k = Math.abs(i - j);
        if(k > 180)
            return 360 - k;
        else
            return k;
    }

    /**
     * A null s keeps the current text. A non-empty text is drawn at once over a cleared screen,
     * then the repaint draws the progress bar when the state is 10 to 12.
     */
    public void setLoadingText(String s, int i)
    {
        if(s != null)
            loadingText = s;
        loadProgress = i;
        if(graphics != null && loadingText != null && loadingText.length() > 0)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0x8080ff);
            graphics.setFont(boldFont);
            graphics.drawString(loadingText, centerX, 41, 17);
        }
        repaint();
        serviceRepaints();
    }

    /**
     * The bar sits at y 60 below a title, or at y 40 on a cleared patch when there is no title; -1
     * hides it. The fill is loadProgress pixels wide inside a 95-pixel frame.
     */
    public void drawProgressBar()
    {
        int i = 40;
        if(loadingText != null && loadingText.length() > 0)
            i = 60;
        else
        if(loadProgress != -1)
        {
            graphics.setColor(0);
            graphics.fillRect(15, i - 1, 98, 19);
        }
        if(loadProgress != -1)
        {
            graphics.setColor(0x2020ff);
            graphics.fillRect(16, i, loadProgress, 16);
            graphics.setColor(0xffffff);
            graphics.drawRect(16, i, 95, 16);
        }
    }

    /**
     * World-coordinate test: true outside the map or inside a solid cell.
     */
    public boolean isBlocked(int i, int j)
    {
        return i >= 1280 || j >= 1280 || i < 0 || j < 0 || (tileFlags[i >> 7][j >> 7] & 0x10) != 0;
    }

    /**
     * Advances the debris particles, walks each live enemy along its looping path, and handles
     * each enemy's single shot.
     */
    public void updateEnemies()
    {
        if(effectCount > 0)
        {
            effectCount = 0;
            for(int i = 0; i < 6; i++)
            {
                if(effectXY[i][0] == -1)
                    continue;
                effectCount++;
                effectLife[i]--;
                // Once any particle drops below 10 frames of life, all particles switch to sprite
                // 54.
                if(effectLife[i] < 10)
                    effectFrame = 54;
                effectXY[i][0] += effectVel[i][0];
                effectXY[i][1] += effectVel[i][1];
                if(isBlocked(effectXY[i][0], effectXY[i][1]) || effectLife[i] <= 0)
                    effectXY[i][0] = -1;
            }

        }
        for(int j = 0; j < enemyCount; j++)
        {
            if(enemyHealth[j] <= 0)
                continue;
            // The accumulator tracks distance along the current leg. For example, on a leg of 512
            // with a step of 10, on the frame it reaches 520 the enemy moves the last 2 units and
            // the next leg starts with 8 carried over.
            enemyMoveAccum[j] += enemyMoveStep[j];
            int k = 0;
            boolean flag = false;
            if(enemyMoveAccum[j] >= enemyPathStepMag[j][enemyPathIdx[j]])
            {
                k = enemyMoveAccum[j] - enemyPathStepMag[j][enemyPathIdx[j]];
                flag = true;
            }
            enemyX[j] += enemyPathDx[j][enemyPathIdx[j]] * (enemyMoveStep[j] - k);
            enemyY[j] += enemyPathDy[j][enemyPathIdx[j]] * (enemyMoveStep[j] - k);
            if(flag)
            {
                enemyPathIdx[j]++;
                // At the end of the loop the enemy snaps back to its spawn point, the first
                // waypoint.
                if(enemyPathIdx[j] >= enemyPathLen[j])
                {
                    enemyX[j] = enemySpawnX[j];
                    enemyY[j] = enemySpawnY[j];
                    enemyPathIdx[j] = 0;
                }
                enemyMoveAccum[j] = k;
                // With a carry-over, the enemy also moves one full step along the new leg in the
                // same frame.
                if(k > 0)
                {
                    enemyX[j] += enemyPathDx[j][enemyPathIdx[j]] * enemyMoveStep[j];
                    enemyY[j] += enemyPathDy[j][enemyPathIdx[j]] * enemyMoveStep[j];
                }
            }
            if(enemyShotPos[j][0] != -1)
            {
                enemyShotPos[j][0] += enemyShotVel[j][0];
                enemyShotPos[j][1] += enemyShotVel[j][1];
                int l = enemyShotPos[j][0];
                int i1 = enemyShotPos[j][1];
                // A shot vanishes in a solid cell; aiming below does not check for walls in
                // between.
                if(isBlocked(l, i1))
                {
                    enemyShotPos[j][0] = -1;
                } else
                {
                    int j1 = l - playerX;
                    int k1 = i1 - playerY;
                    if((j1 * j1 + k1 * k1) < PLAYER_HIT_RADIUS_SQ)
                    {
                        hurtPlayer(j);
                        enemyShotPos[j][0] = -1;
                    }
                }
            } else
            if(enemyShotTimer[j] == 0)
            {
                enemyShotVel[j][0] = playerX - enemyX[j];
                enemyShotVel[j][1] = playerY - enemyY[j];
                int distance = FixedVector.hypot(enemyShotVel[j][0], enemyShotVel[j][1]);
                // A zero distance fires nothing, so the enemy retries next frame.
                if(distance > 0)
                {
                    enemyShotTimer[j] = enemyStats[enemyTypeId[j]][5];
                    enemyShotPos[j][0] = enemyX[j];
                    enemyShotPos[j][1] = enemyY[j];
                    // The velocity is the offset to the player scaled to the shot speed: offset
                    // (300, 400), distance 500 and speed 16 give (9, 12).
                    enemyShotVel[j][0] = (enemyShotVel[j][0] * enemyShotSpeed[j]) / distance;
                    enemyShotVel[j][1] = (enemyShotVel[j][1] * enemyShotSpeed[j]) / distance;
                }
            } else
            if(enemyShotTimer[j] > 0)
                enemyShotTimer[j]--;
        }

    }

    /**
     * Subtracts the current weapon's damage, remembers the health for this sector slot, and shows
     * the health bar. A kill spawns six particles with 20 frames of life, each rotated a further
     * 72 degrees.
     */
    public void damageEnemy(int i)
    {
        if(enemyHealth[i] <= 0)
            return;
        enemyHealth[i] -= weaponStats[weaponIndex][0];
        savedEnemyHealth[(sectorIndex << 2) + i] = enemyHealth[i];
        damageFlash = 3;
        barFill = (60 * enemyHealth[i]) / enemyStats[enemyTypeId[i]][2];
        if(enemyHealth[i] <= 0)
        {
            enemyHealth[i] = 0;
            killCount++;
            int j = enemyX[i];
            int k = enemyY[i];
            rotVec.set(3, 30);
            for(int l = 0; l < 6; l++)
            {
                effectXY[l][0] = j;
                effectXY[l][1] = k;
                effectVel[l][0] = rotVec.re;
                effectVel[l][1] = rotVec.im;
                effectLife[l] = 20;
                rotVec.rotate(72);
            }

            effectCount = 6;
            effectFrame = 53;
            savedEnemyHealth[(sectorIndex << 2) + i] = 0;
            return;
        }
    }

    public void triggerDeath()
    {
        state = 4;
    }

    /**
     * Takes the enemy type's damage unless godMode is 1, requests the red flash through redrawMode
     * 2, and switches to the death screen at 0.
     */
    public void hurtPlayer(int i)
    {
        if(godMode == 1)
            return;
        health -= enemyStats[enemyTypeId[i]][4];
        redrawMode = 2;
        if(health <= 0)
        {
            health = 0;
            triggerDeath();
        }
    }

    public void renderScene()
    {
        int i = cellRunStart[playerCellX][playerCellY];
        int j = cellRunLength[playerCellX][playerCellY];
        int k = 0;
        // Candidates come from the cached list for the player's cell. Segments whose direction
        // lies within 47 degrees of the heading are dropped; of the rest, a segment is kept if one
        // of its ends is in the player's own cell or within half the view range of the heading.
        for(int i1 = i; i1 < i + j; i1++)
        {
            byte seg = runSegments[i1];
            if(angleDiff(playerAngle, segAngle[seg]) <= 47)
                continue;
            // Angles come from angleGrid by cell offset, so the test measures from the cell
            // centre, not from the exact position.
            short angleFrom = angleGrid[(9 + (vertexX[segFromVertex[seg]] >> LEVEL_SHIFT)) - playerCellX][(9 + (vertexY[segFromVertex[seg]] >> LEVEL_SHIFT)) - playerCellY];
            short angleTo = angleGrid[(9 + (vertexX[segToVertex[seg]] >> LEVEL_SHIFT)) - playerCellX][(9 + (vertexY[segToVertex[seg]] >> LEVEL_SHIFT)) - playerCellY];
            if(angleFrom == -1 || angleTo == -1 || angleDiff(playerAngle, angleFrom) <= halfViewRange || angleDiff(playerAngle, angleTo) <= halfViewRange)
            {
                visibleSegs[k] = runSegments[i1];
                k++;
            }
        }

        // Marking vertices with the stamp lets shared corners be projected once.
        for(int j1 = 0; j1 < k; j1++)
        {
            vertexVisit[segFromVertex[visibleSegs[j1]]] = visitStamp;
            vertexVisit[segToVertex[visibleSegs[j1]]] = visitStamp;
        }

        int l1 = 0;
        for(int j2 = 0; j2 < vertexCount; j2++)
            if(vertexVisit[j2] == visitStamp)
            {
                drawX[l1] = vertexX[j2];
                drawY[l1] = vertexY[j2];
                drawSegIndex[l1] = j2;
                l1++;
            }

        drawSpriteCount = 0;
        for(int k2 = 0; k2 < enemyCount; k2++)
        {
            if(enemyHealth[k2] <= 0)
                continue;
            drawX[l1 + drawSpriteCount] = enemyX[k2];
            drawY[l1 + drawSpriteCount] = enemyY[k2];
            drawSpriteId[drawSpriteCount] = enemyFrameBase[k2];
            // Enemy sprites alternate between two frames every four frames.
            if((frameCounter & 7) < 4)
                drawSpriteId[drawSpriteCount]++;
            drawSpriteKind[drawSpriteCount] = 1;
            drawSpriteCount++;
            if(enemyHealth[k2] <= 0 || enemyShotPos[k2][0] == -1)
                continue;
            drawX[l1 + drawSpriteCount] = enemyShotPos[k2][0];
            drawY[l1 + drawSpriteCount] = enemyShotPos[k2][1];
            drawSpriteId[drawSpriteCount] = enemyBulletId[k2];
            drawSpriteKind[drawSpriteCount] = 0;
            drawSpriteCount++;
        }

        if(effectCount > 0)
        {
            for(int l2 = 0; l2 < 6; l2++)
                if(effectXY[l2][0] != -1)
                {
                    drawX[l1 + drawSpriteCount] = effectXY[l2][0];
                    drawY[l1 + drawSpriteCount] = effectXY[l2][1];
                    drawSpriteId[drawSpriteCount] = effectFrame;
                    drawSpriteKind[drawSpriteCount] = 0;
                    drawSpriteCount++;
                }

        }
        for(int i3 = 0; i3 < MAX_PROJECTILES; i3++)
            if(projectileXY[i3][0] != -1)
            {
                drawX[l1 + drawSpriteCount] = projectileXY[i3][0];
                drawY[l1 + drawSpriteCount] = projectileXY[i3][1];
                drawSpriteId[drawSpriteCount] = projectileSprite[i3];
                // The kind follows the hit flag, so impacts are drawn at enemy width.
                drawSpriteKind[drawSpriteCount] = projectileHit[i3];
                drawSpriteCount++;
            }

        visitStamp++;
        projectPoints(drawX, drawY, l1 + drawSpriteCount, playerX, playerY, playerAngle);
        for(int j3 = 0; j3 < l1; j3++)
        {
            screenX[drawSegIndex[j3]] = drawX[j3];
            screenY[drawSegIndex[j3]] = drawY[j3];
        }

        // Only this parity's columns are reset and redrawn; the other columns keep last frame's
        // image.
        int k3 = frameCounter & 1;
        for(int l3 = frameCounter & 1; l3 < 128; l3 += 2)
            columnDepth[l3] = -1;

        for(int i4 = 0; i4 < k; i4++)
            drawTexturedWall(screenX[segFromVertex[visibleSegs[i4]]], screenY[segFromVertex[visibleSegs[i4]]], screenX[segToVertex[visibleSegs[i4]]], screenY[segToVertex[visibleSegs[i4]]], segTexture[visibleSegs[i4]], k3);

        drawWallSlices();
        // Sprites are drawn in list order, with occlusion only through columnDepth; kind 0 spans
        // size/4 columns and kind 1 spans size/2.
        for(int j4 = l1; j4 < l1 + drawSpriteCount; j4++)
        {
            if(drawSpriteKind[j4 - l1] == 0)
                drawSpriteStrip(drawX[j4] - (drawY[j4] >> 3), drawY[j4], drawX[j4] + (drawY[j4] >> 3), drawSpriteId[j4 - l1], k3);
            else
                drawSpriteStrip(drawX[j4] - (drawY[j4] >> 2), drawY[j4], drawX[j4] + (drawY[j4] >> 2), drawSpriteId[j4 - l1], k3);
        }

        flushFrame();
        // The muzzle flash shows for one frame after a shot.
        if(muzzleFlash == 1)
        {
            graphics.drawImage(muzzleFlashImage, 64, 85, 17);
            muzzleFlash = 0;
        }
        drawHudSprite(graphics, weaponImage, 49, 96, 30, 16, weaponIndex, 0);
        // Mode 2 tints the view with half-transparent red, and the status bar is redrawn on the
        // next frame.
        if(redrawMode == 2)
        {
            directGraphics.setARGBColor(0x80ff4040);
            graphics.fillRect(0, 0, 128, 112);
            graphics.setColor(0);
            redrawMode = 1;
        } else
        if(redrawMode == 1)
        {
            // The status bar in rows 112 to 127 is drawn only on request, with the clip widened to
            // the full screen and then restored to the view.
            redrawMode = 0;
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(0);
            graphics.fillRect(0, 112, 128, 16);
            graphics.setFont(plainFont);
            graphics.drawImage(hudIcons[0], 4, 112, 20);
            graphics.drawImage(hudIcons[1], 124, 112, 24);
            graphics.setColor(0xff0000);
            graphics.drawString("" + health, 20, 113, 20);
            graphics.setColor(0xffff00);
            graphics.drawString("" + ammo[weaponIndex], 109, 113, 24);
            for(int i5 = 0; i5 < 3; i5++)
                if(keycardFlags[i5] == 1)
                {
                    graphics.setColor(colorPalette[i5]);
                    graphics.fillRect(51 + i5 * 7, 113, 6, 14);
                }

            graphics.setClip(0, 0, 128, 112);
        }
        if(damageFlash > 0)
        {
            damageFlash--;
            graphics.setColor(0xffffff);
            graphics.fillRect(centerX - 0x10, 5, 62, 16);
            graphics.setColor(0xff5050);
            graphics.fillRect(centerX - 15, 6, barFill, 14);
            graphics.setColor(0);
            graphics.drawRect(centerX - 15, 6, 60, 14);
        }
        if(popupText != null)
        {
            graphics.setColor(0);
            graphics.fillRect(5, 6, screenWidth - 10, 17);
            graphics.setColor(0x60c0ff);
            graphics.drawRect(5, 6, screenWidth - 10, 17);
            graphics.setFont(boldFont);
            graphics.drawString(popupText, centerX, 11, 17);
            if(System.currentTimeMillis() > popupTime + 600L)
                popupText = null;
        }
    }

    /**
     * Title menu: Continue is skipped when hasSave is 0, i becomes the screen row of the selected
     * item, and the static parts are drawn only when redrawFlag is set.
     */
    public void renderTitleScreen()
    {
        animTick++;
        graphics.setClip(0, 0, 128, 128);
        int i = 0;
        int l = hasSave == 1 ? 0 : 1;
        graphics.setColor(0);
        if(redrawFlag == 1)
            graphics.fillRect(0, 0, 128, 128);
        graphics.drawImage(menuBgImage, 2, 4, 20);
        if(redrawFlag == 1)
        {
            graphics.drawImage(menuBgImage2, 89, 31, 20);
            graphics.setFont(plainFont);
            graphics.setColor(0xe0e0e0);
            int k = 0;
            for(int i1 = l; i1 < 3; i1++)
            {
                if(i1 == menuSelection)
                {
                    i = k;
                    graphics.setColor(0xffff33);
                    graphics.drawString(menuItems[i1], 2, 42 + 18 * k, 20);
                    graphics.setColor(0xe0e0e0);
                } else
                {
                    graphics.drawString(menuItems[i1], 2, 42 + 18 * k, 20);
                }
                k++;
            }

            drawLabel(0, screenHeight - 1, 36, "Select", graphics);
            drawLabel(screenWidth - 1, screenHeight - 1, 40, "Quit", graphics);
            redrawFlag = 0;
        } else
        {
            int j = 0;
            for(int j1 = l; j1 < 3; j1++)
            {
                if(j1 == menuSelection)
                    i = j;
                j++;
            }

        }
        graphics.setColor(0x516040);
        graphics.drawLine(0, 28, screenWidth, 28);
        graphics.drawLine(0, 108, screenWidth, 108);
        // The cursor cycles through 6 frames, changing every two ticks.
        graphics.drawImage(cursorFrames[(animTick >> 1) % 6], 72, 45 + 18 * i, 20);
        graphics.setColor(0xffffff);
        // A short highlight moves 4 pixels per tick along the top line for 64 ticks, then along
        // the bottom line for the next 64.
        if((animTick & 0x7f) < 64)
            graphics.drawLine(((animTick & 0x3f) << 2) - 23, 28, ((animTick & 0x3f) << 2) - 13, 28);
        else
            graphics.drawLine(((animTick & 0x3f) << 2) - 23, 108, ((animTick & 0x3f) << 2) - 13, 108);
    }

    /**
     * Fills a triangle of width k and height l at (i, j) in ARGB colour j1; an i1 of 1 puts the
     * apex at the top, otherwise at the bottom.
     */
    public void drawArrowHead(int i, int j, int k, int l, int i1, int j1)
    {
        int k1;
        int l1;
        if(i1 == 1)
        {
            k1 = j;
            l1 = j + l;
        } else
        {
            l1 = j;
            k1 = j + l;
        }
        directGraphics.fillTriangle(i, l1, i + (k >> 1), k1, i + k, l1, j1);
    }

    /**
     * Help page: the static text is redrawn on request, and the arrows are drawn dim every frame
     * and lit for 20 of every 32 frames when a further page exists in that direction.
     */
    public void renderHelpScreen()
    {
        if(redrawFlag == 1)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0x404040);
            graphics.fillRect(0, 0, screenWidth, 16);
        }
        drawArrowHead(screenWidth - 9, 18, 7, 8, 1, 0xff404040);
        drawArrowHead(screenWidth - 9, screenHeight - 22, 7, 8, 0, 0xff404040);
        if(redrawFlag == 1)
        {
            graphics.setColor(0xffa000);
            graphics.setFont(boldFont);
            graphics.drawString(helpTitles[helpPage], 5, 4, 20);
            graphics.setColor(0x40ffb0);
            graphics.setFont(smallFont);
            for(int i = 0; i < helpLines[helpPage].length; i++)
                graphics.drawString(helpLines[helpPage][i], 2, 21 + i * 10, 20);

            redrawFlag = 0;
        }
        if((frameCounter & 0x1f) < 20)
        {
            if(helpPage < helpTitles.length - 1)
                drawArrowHead(screenWidth - 9, screenHeight - 22, 7, 8, 0, 0xffffff40);
            if(helpPage > 0)
                drawArrowHead(screenWidth - 9, 18, 7, 8, 1, 0xffffff40);
        }
        drawLabel(screenWidth - 1, screenHeight - 1, 40, "Menu", graphics);
    }

    /**
     * Level-end screen built up over ticks: the title blinks until tick 32, the time appears from
     * 48, and the kill percentage and the Next label from 64. After the final level it shows only
     * the closing messages and Menu.
     */
    public void renderEndScreen()
    {
        if(endImage == null)
            return;
        animTick++;
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffff00);
        try
        {
            if(endImage != null)
                graphics.drawImage(endImage, 5, 0, 20);
        }
        catch(Exception e) { }
        graphics.setFont(boldFont);
        if(finalLevel == 1)
        {
            graphics.drawString("Congratulations!", centerX, 4, 17);
            graphics.drawString("Mission Completed!", centerX, 105, 17);
            drawLabel(screenWidth - 1, screenHeight - 1, 40, "Menu", graphics);
        } else
        {
            // (animTick & 0x10) < 8 holds for 16 of every 32 ticks.
            if(animTick >= 32 || (animTick & 0x10) < 8)
                graphics.drawString("Level Completed!", centerX, 4, 17);
            if(animTick >= 48)
                graphics.drawString("Ellapsed time: " + elapsedText, centerX, 92, 17);
            if(animTick >= 64)
            {
                graphics.drawString("Enemies killed: " + killPercent + "%", centerX, 105, 17);
                drawLabel(screenWidth - 1, screenHeight - 1, 40, "Next", graphics);
            }
        }
    }

    public void renderDeathScreen()
    {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xff4040);
        graphics.setFont(boldFont);
        graphics.drawString("You were killed!", centerX, 12, 17);
        drawLabel(0, screenHeight - 1, 36, "Menu", graphics);
        drawLabel(screenWidth - 1, screenHeight - 1, 40, "Restart", graphics);
    }

    public void renderPauseScreen()
    {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffff40);
        graphics.setFont(boldFont);
        graphics.drawString("Game paused ...", centerX, 12, 17);
        drawLabel(0, screenHeight - 1, 36, "Menu", graphics);
        drawLabel(screenWidth - 1, screenHeight - 1, 40, "Continue", graphics);
    }

    /**
     * Map view: each cell is 11 pixels at offset 9, with solid cells outlined and open cells
     * filled.
     */
    public void renderMapScreen()
    {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0x4000);
        graphics.fillRect(9, 9, 110, 110);
        graphics.setColor(0x80ff80);
        graphics.drawRect(7, 7, 113, 113);
        for(int i = 0; i < 10; i++)
            for(int j = 0; j < 10; j++)
                if((tileFlags[i][j] & 0x10) != 0)
                {
                    graphics.setColor(0xe000);
                    graphics.drawRect(i * 11 + 9, j * 11 + 9, 10, 10);
                } else
                {
                    graphics.setColor(0xc000);
                    graphics.fillRect(i * 11 + 9, j * 11 + 9, 11, 11);
                }

        graphics.setColor(0xff00);
        for(int k = 0; k < pickupCount; k++)
        {
            // Door and exit codes below 16 show as bars on their wall face, while secrets (code
            // 11) and pickups stay hidden. Bit 1 draws along the cell's bottom edge, 2 the left, 4
            // the top and 8 the right.
            if(pickupTable[k][3] >= 16 || pickupTable[k][3] == 11)
                continue;
            int l = 3;
            int i1 = 3;
            int j1 = -3;
            int k1 = -3;
            switch(pickupTable[k][2])
            {
            case 1:
                l = 11;
                j1 = 0;
                k1 = 11;
                break;

            case 2:
                i1 = 11;
                k1 = 0;
                break;

            case 4:
                l = 11;
                j1 = 0;
                break;

            case 8:
                i1 = 11;
                k1 = 0;
                j1 = 11;
                break;
            }
            graphics.fillRect(pickupTable[k][0] * 11 + 9 + j1, pickupTable[k][1] * 11 + 9 + k1, l, i1);
        }

        // The player position is scaled to 11 pixels per 128 units.
        int l1 = 9 + ((playerX * 11) >> LEVEL_SHIFT);
        int i2 = 9 + ((playerY * 11) >> LEVEL_SHIFT);
        graphics.setColor(0x80ff80);
        graphics.fillRect(l1 - 1, i2 - 1, 3, 3);
        graphics.setColor(0xffff40);
        aimVec.set(0, -256);
        // A blinking wedge spans the heading plus and minus 45 degrees.
        aimVec.rotate(playerAngle - 45);
        rotVec.copyFrom(aimVec);
        rotVec.rotate(90);
        if((frameCounter & 7) < 3)
            directGraphics.fillTriangle(l1, i2, l1 + aimVec.re, i2 + aimVec.im, l1 + rotVec.re, i2 + rotVec.im, 0x8080ff80);
    }

    /**
     * Sleeps for one frame; an interrupt makes run() end.
     */
    private synchronized boolean sleepFrame(long l)
    {
        try
        {
            Thread.sleep(l);
            return true;
        }
        catch(InterruptedException e)
        {
            return false;
        }
    }

    /**
     * Tries the next three weapons in direction i, wrapping around, and picks the first with ammo;
     * adding 4 keeps the modulo positive. From weapon 0 with i = -1 it checks 3, then 2, then 1.
     */
    public void cycleWeapon(int i)
    {
        for(int j = 1; j < 4; j++)
            if(ammo[((weaponIndex + 4) + i * j) % 4] > 0)
            {
                weaponIndex = (weaponIndex + 4 + i * j) % 4;
                redrawMode = 1;
                return;
            }

    }

    /**
     * Dispatches the key by state, treating code -5 like the right soft key.
     */
    public void keyPressed(int i)
    {
        if(i == -5)
            i = KEY_RIGHT_SOFT;
        switch(state)
        {
        case 0:
            handleGameKey(i);
            break;

        case 1:
            handleTitleKey(i);
            break;

        case 2:
            handleHelpKey(i);
            break;

        case 3:
            handleEndKey(i);
            break;

        case 4:
            handleDeathKey(i);
            break;

        case 5:
            handlePauseKey(i);
            break;

        case 6:
            handleMapKey(i);
            break;
        }
    }

    /**
     * Leaving the screen during play or on the map pauses the game.
     */
    protected void hideNotify()
    {
        if(state == 0 || state == 6)
            state = 5;
        redrawFlag = 1;
    }

    /**
     * Left soft pauses, right soft does nothing, # opens the map, 1 and 3 strafe, and 7 and 9
     * cycle weapons; all other keys go through getGameAction.
     */
    public void handleGameKey(int i)
    {
        switch(i)
        {
        case KEY_SELECT:
            state = 5;
            break;

        case KEY_RIGHT_SOFT:
            return;

        case KEY_POUND:
            state = 6;
            break;

        case KEY_NUM1:
            walkBoost = 0;
            strafeDir = -1;
            break;

        case KEY_NUM3:
            walkBoost = 0;
            strafeDir = 1;
            break;

        case KEY_NUM7:
            cycleWeapon(-1);
            break;

        case KEY_NUM9:
            cycleWeapon(1);
            break;

        default:
        	switch(getGameAction(i))
			{
			case FIRE:
				fireHeld = 1;
				break;

			case LEFT:
				// Turning starts at 28 eighths of a degree per frame and accelerates in
				// updatePlayer.
				turnSpeed = 28;
				turnDir = -1;
				break;

			case RIGHT:
				turnSpeed = 28;
				turnDir = 1;
				break;

			// walkBoost restarts at 0 on each press, so walking accelerates afresh.
			case UP:
				walkBoost = 0;
				moveForward = 1;
				break;

			case DOWN:
				walkBoost = 0;
				moveBackward = 1;
				break;
			}
        	break;
        }
    }

    /**
     * After a normal level, Next schedules the next level's load through state 11; after the final
     * level it returns to the menu.
     */
    public void handleEndKey(int i)
    {
        switch(i)
        {
        case KEY_RIGHT_SOFT:
            if(finalLevel == 1)
            {
                endImage = null;
                enterMenu(1);
            } else
            {
                endImage = null;
                state = 11;
            }
            return;

        default:
            return;
        }
    }

    /**
     * Up and down page through the help; right soft returns to the menu with Info selected.
     */
    public void handleHelpKey(int i)
    {
        switch(i)
        {
        case ACTION_PREV:
        case KEY_NUM2:
            if(helpPage > 0)
                helpPage--;
            redrawFlag = 1;
            break;

        case ACTION_NEXT:
        case KEY_NUM8:
            if(helpPage < helpTitles.length - 1)
                helpPage++;
            redrawFlag = 1;
            break;

        case KEY_RIGHT_SOFT:
            enterMenu(2);
            break;
        }
    }

    /**
     * Menu leaves the level. Restart reloads the saved level-start values and then the current
     * level with -2, keeping the textures.
     */
    public void handleDeathKey(int i)
    {
        switch(i)
        {
        case KEY_SELECT:
            unloadLevel();
            enterMenu(1);
            break;

        case KEY_RIGHT_SOFT:
            clearLevelData();
            loadGameState();
            loadLevel(levelNumber, -2, -1);
            break;

        default:
            return;
        }
    }

    public void handlePauseKey(int i)
    {
        switch(i)
        {
        default:
            break;

        case KEY_RIGHT_SOFT:
            enterPlaying();
            break;

        case KEY_SELECT:
            unloadLevel();
            enterMenu(1);
            break;
        }
    }

    /**
     * Any key closes the map.
     */
    public void handleMapKey(int i)
    {
        enterPlaying();
    }

    /**
     * Right soft quits through the midlet. On select, Continue reloads the save and loads its
     * level, New game starts at selectedLevel with a fresh loadout that is saved at once, and Info
     * opens the help.
     */
    public void handleTitleKey(int i)
    {
        switch(i)
        {
        case KEY_RIGHT_SOFT:
            midlet.destroyApp(false);
            midlet.notifyDestroyed();
            break;

        case KEY_SELECT:
            switch(menuSelection)
            {
            case 0:
                loadGameState();
                setLoadingText(" ", 0);
                state = 10;
                break;

            case 1:
                setLoadingText(" ", 0);
                levelNumber = selectedLevel;
                resetGameState();
                saveGameState();
                state = 10;
                break;

            case 2:
                helpPage = 0;
                redrawFlag = 1;
                state = 2;
                break;
            }
            break;

        case ACTION_NEXT:
            menuSelection++;
            if(menuSelection > 2)
                menuSelection = 2;
            redrawFlag = 1;
            break;

        case ACTION_PREV:
            menuSelection--;
            // The upper limit is item 0 with a save and 1 without, so a hidden Continue cannot be
            // selected.
            if(menuSelection < 1 - hasSave)
                menuSelection = 1 - hasSave;
            redrawFlag = 1;
            break;

        default:
            return;
        }
    }

    /**
     * Only during play: up and down stop walking, left and right stop turning, and fire releases
     * the trigger; releasing any other key stops all motion, including strafing.
     */
    public void keyReleased(int i)
    {
        if(state == 0)
        switch(getGameAction(i))
		{
		case UP:
		case DOWN:
			moveForward = 0;
			moveBackward = 0;
			break;

		case LEFT:
		case RIGHT:
			turnDir = 0;
			break;

		case FIRE:
			fireHeld = 0;
			break;

		default:
			walkBoost = 0;
			moveForward = 0;
			moveBackward = 0;
			turnDir = 0;
			strafeDir = 0;
			break;
		}
    }

    /**
     * Reads record 1 of the store: level, health, weapon and four ammo values, as ints. A missing
     * store throws inside the try, leaving the fields unchanged.
     */
    private void loadGameState()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(SAVE_NAME, false);
            byte record[] = store.getRecord(1);
            try
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                levelNumber = in.readInt();
                health = in.readInt();
                weaponIndex = in.readInt();
                for(int i = 0; i < 4; i++)
                    ammo[i] = in.readInt();

            }
            catch(IOException e)
            {
                System.out.println(e);
            }
            store.closeRecordStore();
        }
        catch(Exception e) { }
    }

    /**
     * Writes the same seven ints, adding record 1 on the first save and overwriting it afterwards.
     */
    public void saveGameState()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(SAVE_NAME, true);
            try
            {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(buffer);
                out.writeInt(levelNumber);
                out.writeInt(health);
                out.writeInt(weaponIndex);
                for(int i = 0; i < 4; i++)
                    out.writeInt(ammo[i]);

                byte bytes[] = buffer.toByteArray();
                if(store.getNumRecords() == 0)
                    store.addRecord(bytes, 0, bytes.length);
                else
                    store.setRecord(1, bytes, 0, bytes.length);
            }
            catch(IOException e) { }
            store.closeRecordStore();
        }
        catch(Exception e) { }
    }
}
