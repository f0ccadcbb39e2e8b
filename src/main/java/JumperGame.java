/*
 * Runs the game on a thread of its own: each frame the editor takes the keys first, and unless it
 * is recording the jumper moves and the items step; then the frame paints a white field, a grey
 * ground strip, the items, the jumper and, while recording, the editor overlay. Key and touch
 * calls arrive outside that loop and only set state or pass to the editor. The scene's state is
 * the editor's item table plus firstItem, written and read as ints in one order.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;

// The game screen: runs the loop, joins the scene (Stage, Character,
// KeyframeEditor), the saved state, the file and the sound.
public class JumperGame extends GameView implements Runnable
{
    static final String ART_BASE = "/item";
    // the columns that loadItems reads: kind, x, y, swing (BALL, ROPE; BOX: largest turn),
    // pivot x, pivot y, size at the top / 256 (POINT, SPRING), -, order (< 0: by height),
    // return divisor (SPRING)
    static final int[][] ITEM_DEFS = {
        {KeyframeEditor.TYPE_POINT, 40, 150, 0, 0, 0, 128, 0, -1, 0},
        {KeyframeEditor.TYPE_BALL, 88, 80, 48, 88, 40, 0, 0, 20, 0},
        {KeyframeEditor.TYPE_LINE, 150, 40, 0, 0, 0, 0, 0, 10, 0},
        {KeyframeEditor.TYPE_ROPE, 30, 60, 128, 30, 30, 0, 0, 30, 0},
        {KeyframeEditor.TYPE_BOX, 136, 120, 45, 112, 120, 0, 0, 40, 0},
        {KeyframeEditor.TYPE_SPRING, 100, 170, 0, 0, 0, 128, 0, 50, 6},
        {KeyframeEditor.TYPE_TEXT, 88, 12, 0, 0, 0, 0, 0, 300, 0}
    };
    /**
     * Touch radius in pixels, given to every editor hit test.
     */
    static final int TOUCH_RADIUS = 4;
    static final int GROUND = 8; // pixels under the jumper's feet

    boolean running;
    int screenWidth;
    int screenHeight;
    Stage stage;
    Character jumper;
    KeyframeEditor editor;
    SaveManager saveManager;
    AudioManager audioManager;
    private int frame;
    private int lastX;
    private int lastY;

    public JumperGame(Main midlet)
    {
        this.midlet = midlet;
        screenWidth = getWidth();
        screenHeight = getHeight();
        stage = new Stage();
        // The jumper's ground is the top of the grey strip that run paints GROUND pixels high at
        // the bottom.
        jumper = new Character(screenWidth, screenHeight - GROUND);
        editor = new KeyframeEditor(this, stage, jumper);
        saveManager = new SaveManager(midlet, this);
        // The state is loaded before the loop thread starts at the end of the constructor, so the
        // first frame already draws the restored scene.
        saveManager.load();
        audioManager = new AudioManager(midlet, 1, 1);
        audioManager.playMusic(0, "/music.mid");
        running = true;
        new Thread(this).start();
    }

    public void run()
    {
        Graphics g = getGraphics();
        while (running)
        {
            update();
            // The returned flag decides the whole frame: while recording, neither the jumper nor
            // the items move.
            boolean recording = editor.handleKeys();
            if (!recording)
            { // held keys run: handleInput is called on presses and repeats only
                // If both left and right are held, left wins; step returns true only on the frame
                // the jumper lands, which gives a 100 ms vibration.
                if (jumper.step(leftHeld ? -1 : rightHeld ? 1 : 0)) audioManager.vibrate(100);
                editor.stepAll();
            }
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0x808080);
            g.fillRect(0, screenHeight - GROUND, screenWidth, GROUND);
            // frame counts up by one each frame and goes to the items' drawing.
            editor.drawItems(g, frame++);
            g.setColor(0x0000FF);
            // Quarter pixels become pixels with >> 2; the rectangle's left is the centre minus
            // half the width and its top is the feet minus the height, e.g. x 352 gives 88 and a
            // left edge of 82.
            g.fillRect((jumper.x >> 2) - (Character.WIDTH >> 1), (jumper.y >> 2) - Character.HEIGHT,
                    Character.WIDTH, Character.HEIGHT);
            if (recording) editor.drawEditor(g);
            flushGraphics();
            try
            {
                // The 40 ms pause comes on top of each frame's work, so there are at most 25
                // frames a second.
                Thread.sleep(40);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    protected void handleInput()
    {
        if (softRightPressed)
        { // save and quit
            // The loop stops after its current frame; the state is saved before the sounds are
            // released and the midlet quits.
            running = false;
            saveManager.save();
            audioManager.releaseMusic(0);
            audioManager.releaseAllSounds();
            midlet.quit();
            return;
        }
        if (softLeftPressed && saveManager.fileApiSupported)
        { // write the state to a file
            try
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // writeState hands back its stream, so close flushes every int into bos before
                // toByteArray reads it.
                writeState(new DataOutputStream(bos)).close();
                // The file goes on the first file root; IOExceptions from writing the state are
                // dropped here.
                String root = (String) FileSystemRegistry.listRoots().nextElement();
                saveManager.saveFile(root + "jumper.sav", bos.toByteArray());
            }
            catch (IOException e)
            {
            }
        }
        // The soft keys above still work while recording; only the jump is left to the editor.
        if (editor.recording) return; // the editor's keys
        if ((upPressed || firePressed) && jumper.jump())
        { // a new player each jump: MicroEmulator's closes when its sound ends
            audioManager.releaseSound(0);
            audioManager.loadSound(0, "/jump.wav");
            audioManager.playSound(0);
        }
    }

    protected void pointerPressed(int x, int y)
    {
        // The press point is kept so each drag can pass the previous point and the move since it.
        lastX = x;
        lastY = y;
        if (editor.recording) editor.handleTouch(x, y);
        else editor.markHit(x, y, TOUCH_RADIUS);
    }

    protected void pointerDragged(int x, int y)
    {
        // Press at (40, 150) then drag to (41, 154): the editor gets (40, 150) and a move of (1,
        // 4).
        editor.updateDrag(lastX, lastY, x - lastX, y - lastY, TOUCH_RADIUS);
        lastX = x;
        lastY = y;
    }

    protected void pointerReleased(int x, int y)
    {
        editor.checkHit(x, y, TOUCH_RADIUS);
    }

    // the default scene
    public void resetState()
    {
        // items is null before the first load, so there is nothing to free then.
        if (editor.items != null) editor.freeAllItems();
        editor.loadItems(ART_BASE, ITEM_DEFS);
    }

    // the scene as it was written by writeState
    public void readState(DataInputStream dis) throws IOException
    {
        // Resetting first gives items its default rows, which fixes how many ints are read; the
        // stream must hold exactly the item count times the row length, then firstItem.
        resetState();
        int[][] items = editor.items;
        for (int i = 0; i < items.length; i++)
        {
            for (int j = 0; j < items[i].length; j++) items[i][j] = dis.readInt();
            // Column 3 holds the kind; POINT and SPRING items are refreshed so their sprites match
            // the values just read.
            if (items[i][3] == KeyframeEditor.TYPE_POINT || items[i][3] == KeyframeEditor.TYPE_SPRING) editor.refreshItem(i);
        }
        editor.firstItem = dis.readInt();
    }

    public DataOutputStream writeState(DataOutputStream dos) throws IOException
    {
        int[][] items = editor.items;
        for (int i = 0; i < items.length; i++)
        {
            for (int j = 0; j < items[i].length; j++) dos.writeInt(items[i][j]);
        }
        dos.writeInt(editor.firstItem);
        return dos;
    }
}

// vim: et ts=4 sts=4 sw=4
