/*
 * Turns raw MIDP key events into per-frame game input. keyPressed and keyReleased translate device
 * key codes into a fixed set of logical key slots and record their state in a static table, and
 * update, called once per frame, advances each slot through a small state machine with key repeat.
 * From that table it refreshes "Pressed" flags, true only on the update a key fires, and "Held"
 * flags, true while a key is down, mapping the number pad onto directions, diagonals and fire.
 * When any key fired, handleInput runs so a subclass can react. The device's key codes are found
 * once at construction by probing key names.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.GameCanvas;

public class GameView extends GameCanvas
{
    // keyindexes
    static final int KEY_COUNT = 18;
    /**
     * Logical slot numbers, used as row indexes into keyStates; FIRE_KEY equals KEY_COUNT, which
     * is why the table has KEY_COUNT + 1 rows.
     */
    static final int LEFT_SOFT_KEY = 0;
    static final int UP_KEY = 1;
    static final int RIGHT_SOFT_KEY = 2;
    static final int LEFT_KEY = 3;
    static final int DOWN_KEY = 4;
    static final int RIGHT_KEY = 5;
    static final int KEY_1 = 6;
    static final int KEY_2 = 7;
    static final int KEY_3 = 8;
    static final int KEY_4 = 9;
    static final int KEY_5 = 10;
    static final int KEY_6 = 11;
    static final int KEY_7 = 12;
    static final int KEY_8 = 13;
    static final int KEY_9 = 14;
    static final int KEY_STAR = 15;
    static final int KEY_0 = 16;
    static final int KEY_HASH = 17;
    static final int FIRE_KEY = 18;
    // keystates
    static final int KEY_RELEASED = 0;
    /**
     * Values for column 0 of keyStates; updateKeys also uses the unnamed values 3 (a tap fired on
     * this update) and 4 (a held key fired on this update), each lasting one update.
     */
    static final int KEY_PRESSED = 1;
    static final int KEY_HELD = 2;
    // mapped input
    boolean downPressed;
    /**
     * Pressed flags are true only on an update where the key fired, at first and then on each
     * repeat; Held flags are true on every update that starts with the key not released.
     * updateKeys clears all of them first on each call.
     */
    boolean downHeld;
    boolean rightPressed = false;
    boolean rightHeld = false;
    boolean softRightPressed;
    boolean softRightHeld;
    boolean leftPressed = false;
    boolean leftHeld = false;
    boolean softLeftPressed;
    boolean softLeftHeld;
    boolean upPressed = false;
    boolean upHeld = false;
    boolean firePressed;
    boolean fireHeld;
    boolean starPressed;
    boolean starHeld;
    boolean zeroPressed;
    boolean zeroHeld;
    boolean hashPressed;
    boolean hashHeld;
    // key mapping
    private int[] keyCodes;
    // key state array
    private static int[][] keyStates = new int[KEY_COUNT + 1][4];
    protected Main midlet;

    public GameView()
    {
        // Passing false keeps the keyPressed and keyReleased callbacks coming, which this class
        // relies on instead of polling key states.
        super(false);
	    downPressed = false;
	    downHeld = false;
	    softLeftPressed = false;
	    softLeftHeld = false;
	    softRightPressed = false;
	    softRightHeld = false;
	    firePressed = false;
	    fireHeld = false;
	    starPressed = false;
	    starHeld = false;
	    zeroPressed = false;
	    zeroHeld = false;
	    hashPressed = false;
	    hashHeld = false;
        setFullScreenMode(true);
        keyCodes = null;
        // keyIndex reads keyCodes on every key event, so the table has to be filled before events
        // are handled.
        mapKeys();
    }

    private final void mapKeys()
    {
        // Slots: 0 left soft, 1 right soft, 2 to 5 up, down, left, right, 6 and 7 fire variants;
        // slot 8 is left at 0 and, like 6 and 7, resolves to FIRE_KEY in keyIndex.
        keyCodes = new int[9];
        for (int i = 0; i < keyCodes.length; i++) keyCodes[i] = 0;

        // Starting values kept when no key name matches below; UP, DOWN, LEFT, RIGHT and FIRE are
        // game-action constants stored here as if they were key codes.
        keyCodes[0] = -6; // left soft
        keyCodes[1] = -7; // right soft
        keyCodes[2] = UP;
        keyCodes[3] = DOWN;
        keyCodes[4] = LEFT;
        keyCodes[5] = RIGHT;
        keyCodes[6] = FIRE;
        keyCodes[7] = -5;

        // Probes every code from -127 to 126; getKeyName throws IllegalArgumentException for codes
        // the device lacks, and both catches just skip that code. Later matches overwrite earlier
        // ones, so the highest matching code wins each slot.
        for (int i = -127; i < 127; i++)
        {
            try
            {
                String keyName = getKeyName(i);
                // Names containing an arrow character are kept as they are; all others are
                // upper-cased so the word tests below match any letter case.
                if (keyName.indexOf("\u2191") > -1
                        || keyName.indexOf("\u2193") > -1
                        || keyName.indexOf("\u2190") > -1
                        || keyName.indexOf("\u2192") > -1) {} else
                {
                    keyName = keyName.toUpperCase();
                }
                if (keyName.indexOf("SOFT") > -1
                        || keyName.indexOf("SELECTION") > -1
                        || keyName.indexOf("ACTION") > -1)
                {
                    // continue keeps a name such as "LEFT SOFT" from also being taken as the left
                    // direction further down; example: a name "SOFT2" sets slot 1 and nothing
                    // else.
                    if (keyName.indexOf("1") > -1
                            || keyName.indexOf("LEFT") > -1)
                    { // left soft
                        keyCodes[0] = i;
                        continue;
                    }
                    if (keyName.indexOf("2") > -1
                            || keyName.indexOf("RIGHT") > -1)
                    { // right soft
                        keyCodes[1] = i;
                        continue;
                    }
                    // No continue here, so a soft key numbered 3 is still tested against the
                    // direction and select words below.
                    if (keyName.indexOf("3") > -1)
                    { // fire
                        keyCodes[7] = i;
                    }
                }
                if (keyName.indexOf("UP") > -1
                        || keyName.indexOf("\u2191") > -1)
                {
                    keyCodes[2] = i;
                }
                if (keyName.indexOf("DOWN") > -1
                        || keyName.indexOf("\u2193") > -1)
                {
                    keyCodes[3] = i;
                }
                if (keyName.indexOf("LEFT") > -1
                        || keyName.indexOf("\u2190") > -1)
                {
                    keyCodes[4] = i;
                }
                if (keyName.indexOf("RIGHT") > -1
                        || keyName.indexOf("\u2192") > -1)
                {
                    keyCodes[5] = i;
                }
                // "SELECTION" also contains "SELECT", so a selection key without 1, 2, LEFT or
                // RIGHT in its name ends up in slot 6.
                if (keyName.indexOf("SELECT") > -1
                        || keyName.indexOf("FIRE") > -1
                        || keyName.indexOf("OK") > -1)
                {
                    keyCodes[6] = i;
                }
            }
            catch (NullPointerException e)
            {
            }
            catch (IllegalArgumentException e)
            {
            }
        }
    }

    public void hideNotify()
    {
        super.hideNotify();
        // Forces every slot to RELEASED so a key that was down when the canvas was hidden does not
        // go on reading as held; the timing columns are rewritten by the next press.
        resetKeys();
    }

    private final int keyIndex(final int keyCode)
    {
        // keyStates.length, 19, means no slot; keyPressed and keyReleased drop that value with
        // their range check.
        int key = keyStates.length;
        int mappedKey = keyCodes.length;
        int i;
        // mapped keys
        for (i = 0; i < keyCodes.length; i++)
        {
            // The loop does not stop at the first hit, so if several slots share a code the last
            // one is used.
            if (keyCode == keyCodes[i]) mappedKey = i;
        }
        // mapped key
        if (mappedKey != keyCodes.length)
        {
            switch (mappedKey)
            {
                case 0: { // LEFT SOFT
                    key = LEFT_SOFT_KEY;
                    break;
                }
                case 1: { // RIGHT SOFT
                    key = RIGHT_SOFT_KEY;
                    break;
                }
                case 2: { // UP
                    key = UP_KEY;
                    break;
                }
                case 3: { // DOWN
                    key = DOWN_KEY;
                    break;
                }
                case 4: { // LEFT
                    key = LEFT_KEY;
                    break;
                }
                case 5: { // RIGHT
                    key = RIGHT_KEY;
                    break;
                }
                case 6: // FIRE
                case 7: // third soft key
                case 8: {
                    key = FIRE_KEY;
                    break;
                }
            }
        }
        // mapped keys 0 - 9
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
        {
            switch (keyCode)
            {
                case Canvas.KEY_NUM0: {
                    key = KEY_0;
                    break;
                }
                default: {
                    // KEY_NUM1 to KEY_NUM9 are consecutive codes and KEY_1 to KEY_9 consecutive
                    // slots; example: KEY_NUM5 gives KEY_1 + 4, slot 10, which is KEY_5.
                    key = KEY_1 + keyCode - Canvas.KEY_NUM1;
                    break;
                }
            }
        }
        // star
        if (keyCode == Canvas.KEY_STAR)
        {
            key = KEY_STAR;
        }
        if (keyCode == Canvas.KEY_POUND)
        {
            key = KEY_HASH;
        }
        // unmapped keys
        if (keyCode == getKeyCode(Canvas.UP))
        {
            key = UP_KEY;
        }
        if (keyCode == getKeyCode(Canvas.LEFT))
        {
            key = LEFT_KEY;
        }
        if (keyCode == getKeyCode(Canvas.DOWN))
        {
            key = DOWN_KEY;
        }
        if (keyCode == getKeyCode(Canvas.RIGHT))
        {
            key = RIGHT_KEY;
        }
        if (keyCode == getKeyCode(Canvas.FIRE))
        {
            key = FIRE_KEY;
        }
        return key;
    }

    // this function is called when a key has been pressed
    protected final void keyPressed(final int keyCode)
    {
        final int index = keyIndex(keyCode);
        if (index < 0 || index >= keyStates.length) return;
        // Row layout: column 0 state, 1 press time, 2 time of the last fire with 0 meaning not
        // fired yet, 3 delay in milliseconds before the next fire; a new press always restarts the
        // repeat cycle.
        keyStates[index][0] = KEY_HELD;
        // Masking keeps the millisecond clock a non-negative int, the same form as the now value
        // in updateKeys.
        keyStates[index][1] = (int) (System.currentTimeMillis() & 0x7FFFFFFF);
        keyStates[index][2] = 0;
        keyStates[index][3] = 0;
    }

    // this function is called when a key has been released
    protected final void keyReleased(final int keyCode)
    {
        final int index = keyIndex(keyCode);
        if (index < 0 || index >= keyStates.length) return;
        // If no update has fired the key since it went down, the state becomes PRESSED so a tap
        // shorter than one frame is still reported once; otherwise the key is simply released.
        if (keyStates[index][2] == 0)
            keyStates[index][0] = KEY_PRESSED;
        else
            keyStates[index][0] = KEY_RELEASED;

    }

    // update all the keys
    private final boolean updateKeys()
    {
        // Reports whether any slot fired on this call; update dispatches only when it is true.
        boolean isKeyDown = false;
        downPressed = false;
        downHeld = false;
        rightPressed = false;
        rightHeld = false;
        softRightPressed = false;
        softRightHeld = false;
        leftPressed = false;
        leftHeld = false;
        softLeftPressed = false;
        softLeftHeld = false;
        upPressed = false;
        upHeld = false;
        firePressed = false;
        fireHeld = false;
        starPressed = false;
        starHeld = false;
        zeroPressed = false;
        zeroHeld = false;
        hashPressed = false;
        hashHeld = false;

        final int now = (int) (System.currentTimeMillis() & 0x7FFFFFFF);

        for (int i = 0; i < keyStates.length; i++)
        {
            // state before this update
            final int state = keyStates[i][0];
            // Per slot: PRESSED fires once and passes through 3 to RELEASED; HELD fires when the
            // repeat delay has passed and passes through 4 back to HELD, so each fire lasts
            // exactly one update.
            switch (state)
            {
                case KEY_PRESSED: {
                    isKeyDown = true;
                    keyStates[i][0] = 3;
                    break;
                }
                case KEY_HELD: {
                    // On the first update after a press the last-fire time is 0, so the test
                    // passes at once; example: press at t, fire at t, next fire once more than 600
                    // ms have passed, then every time more than 70 ms more have passed while held.
                    if (now - keyStates[i][2] > keyStates[i][3])
                    {
                        isKeyDown = true;
                        if (keyStates[i][2] == 0)
                        { // first repeat
                            keyStates[i][3] = 600;
                        }
                        else
                        {
                            keyStates[i][3] = 70; // speed
                        }
                        keyStates[i][2] = now;
                        keyStates[i][0] = 4;
                    }
                    break;
                }
                case 3: {
                    keyStates[i][0] = KEY_RELEASED;
                    break;
                }
                case 4: {
                    keyStates[i][0] = KEY_HELD;
                    break;
                }
            }
            // setup userfriendly key states array
            if (state != KEY_RELEASED)
                switch (i)
                {
                    case LEFT_SOFT_KEY: {
                        softLeftHeld = true;
                        break;
                    }
                    // Number keys 2, 4, 6 and 8 double as directions, 1, 3, 7 and 9 as diagonals
                    // that set two flags, and 5 as fire.
                    case UP_KEY:
                    case KEY_2: {
                        upHeld = true;
                        break;
                    }
                    case RIGHT_SOFT_KEY: {
                        softRightHeld = true;
                        break;
                    }
                    case LEFT_KEY:
                    case KEY_4: {
                        leftHeld = true;
                        break;
                    }
                    case DOWN_KEY:
                    case KEY_8: {
                        downHeld = true;
                        break;
                    }
                    case RIGHT_KEY:
                    case KEY_6: {
                        rightHeld = true;
                        break;
                    }
                    // diagonals
                    case KEY_1: {
                        leftHeld = true;
                        upHeld = true;
                        break;
                    }
                    case KEY_3: {
                        rightHeld = true;
                        upHeld = true;
                        break;
                    }
                    // alternative
                    case KEY_5:
                    case FIRE_KEY: {
                        fireHeld = true;
                        break;
                    }
                    case KEY_7: {
                        leftHeld = true;
                        downHeld = true;
                        break;
                    }
                    case KEY_9: {
                        rightHeld = true;
                        downHeld = true;
                        break;
                    }
                    case KEY_STAR: {
                        starHeld = true;
                        break;
                    }
                    case KEY_0: {
                        zeroHeld = true;
                        break;
                    }
                    case KEY_HASH: {
                        hashHeld = true;
                        break;
                    }
                }
        }
        return isKeyDown;
    }

    // dispatch keypresses
    private final void dispatchKeys()
    {
        // convert intelligent key states to simple key states
        for (int i = 0; i < keyStates.length; i++)
        {
            // The states above KEY_HELD are 3 and 4, the ones updateKeys has just fired, so only
            // keys that fired on this call set Pressed flags.
            if (keyStates[i][0] > KEY_HELD)
                switch (i)
                {
                    case LEFT_SOFT_KEY: {
                        softLeftPressed = true;
                        break;
                    }
                    case UP_KEY:
                    case KEY_2: {
                        upPressed = true;
                        break;
                    }
                    case RIGHT_SOFT_KEY: {
                        softRightPressed = true;
                        break;
                    }
                    case LEFT_KEY:
                    case KEY_4: {
                        leftPressed = true;
                        break;
                    }
                    case DOWN_KEY:
                    case KEY_8: {
                        downPressed = true;
                        break;
                    }
                    case RIGHT_KEY:
                    case KEY_6: {
                        rightPressed = true;
                        break;
                    }
                    // diagonals
                    case KEY_1: {
                        leftPressed = true;
                        upPressed = true;
                        break;
                    }
                    case KEY_3: {
                        rightPressed = true;
                        upPressed = true;
                        break;
                    }
                    // alternative
                    case KEY_5:
                    case FIRE_KEY: {
                        firePressed = true;
                        break;
                    }
                    case KEY_7: {
                        leftPressed = true;
                        downPressed = true;
                        break;
                    }
                    case KEY_9: {
                        rightPressed = true;
                        downPressed = true;
                        break;
                    }
                    case KEY_STAR: {
                        starPressed = true;
                        break;
                    }
                    case KEY_0: {
                        zeroPressed = true;
                        break;
                    }
                    case KEY_HASH: {
                        hashPressed = true;
                        break;
                    }
                }
        }
        // Called only on updates where at least one key fired, so handleInput does not run on
        // frames where keys are merely held.
        handleInput();
    }

    /**
     * Empty here; an override reads the Pressed and Held flags, which are current when this runs.
     */
    protected void handleInput()
    {
        if (softRightPressed)
        {
        }
        if (leftPressed)
        {
        }
        if (downPressed)
        {
        }
        if (rightPressed)
        {
        }
        if (firePressed)
        {
        }
        if (upPressed)
        {
        }
        if (zeroPressed)
        {
        }
        if (starPressed)
        {
        }
        if (softLeftPressed)
        {
        }
        if (softRightHeld)
        {
        }
        if (leftHeld)
        {
        }
        if (downHeld)
        {
        }
        if (rightHeld)
        {
        }
        if (fireHeld)
        {
        }
        if (upHeld)
        {
        }
        if (zeroHeld)
        {
        }
        if (starHeld)
        {
        }
        if (softLeftHeld)
        {
        }
    }

    // Main update cycle
    public final void update()
    {
        // The only place the key state machine advances, so repeat timing depends on how often
        // this is called.
        if (updateKeys()) dispatchKeys();
    }

    // reset all keys
    public final void resetKeys()
    {
        for (int i = 0; i < keyStates.length; i++)
            keyStates[i][0] = KEY_RELEASED;
    }

    public void showNotify()
    {
        super.showNotify();
    }
}

// vim: et ts=4 sts=4 sw=4
