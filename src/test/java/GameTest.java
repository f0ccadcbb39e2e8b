/*
 * Plays one game, started with a file record store, and checks its drawing, sound and vibration,
 * dragging of items, the state file and the music. Device behaviour is watched or changed by
 * wrapping MicroEmulator's Device in a dynamic proxy that forwards all other calls to the real
 * one, and each such test puts the real device back. The scene keeps running between tests, so
 * positions are read at the moment they are needed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;

// The game's jobs, played on the screen that Main shows.
public class GameTest
{
    static final int ITEM_COUNT = JumperGame.ITEM_DEFS.length;
    static JumperGame game;
    static Display display;

    @BeforeClass
    public static void start() throws Exception
    {
        game = Phone.start("file");
        display = Display.getDisplay(game.midlet);
        // 200 ms lets the loop draw a few frames before any test reads the screen.
        Thread.sleep(200);
    }

    @Test
    public void theSceneIsDrawn() throws Exception
    {
        int w = game.screenWidth;
        int[] screen = new int[w * game.screenHeight];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(screen, 0, w, 0, 0, w, game.screenHeight);
        int[][] items = game.editor.items;
        // Each item's centre pixel, columns 4 and 5, must differ from the opaque white background.
        for (int i = 0; i < ITEM_COUNT; i++) assertNotEquals("item " + i, 0xFFFFFFFF, screen[items[i][5] * w + items[i][4]]);
        // One row above the feet at the jumper's centre lies inside the blue rectangle.
        assertEquals(0xFF0000FF, screen[((game.jumper.y >> 2) - 1) * w + (game.jumper.x >> 2)]);
    }

    @Test
    public void aJumpSoundsAndItsLandingVibrates() throws Exception
    {
        final Device device = DeviceFactory.getDevice();
        final Vector<Object> vibrations = new Vector<Object>();
        // Each vibrate argument is recorded before the call goes on to the real device.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
                (proxy, method, args) ->
                {
                    if (method.getName().equals("vibrate")) vibrations.addElement(args[0]);
                    return method.invoke(device, args);
                }));
        try
        {
            // A jump loads a new sound player, so the wait is for one other than the player before
            // it.
            final Player before = game.audioManager.soundPlayers[0];
            final boolean[] ended = new boolean[1];
            game.keyPressed(Canvas.KEY_NUM5);
            Phone.waitFor(() -> game.audioManager.soundPlayers[0] != null && game.audioManager.soundPlayers[0] != before);
            game.audioManager.soundPlayers[0].addPlayerListener((player, event, data) -> ended[0] |= event.equals("endOfMedia"));
            game.keyReleased(Canvas.KEY_NUM5);
            assertTrue(!game.jumper.onGround);
            Phone.waitFor(() -> game.jumper.onGround);
            Phone.waitFor(() -> ended[0]);
            // Exactly one vibration, of 100 ms, comes from the landing.
            Phone.waitFor(() -> vibrations.size() == 1);
            assertEquals(Integer.valueOf(100), vibrations.elementAt(0));
        }
        finally
        {
            DeviceFactory.setDevice(device);
        }
    }

    @Test
    public void draggingMovesGrowsReturnsAndTurnsItems() throws Exception
    {
        final int[][] items = game.editor.items;
        Stage stage = game.stage;
        // POINT: follows the touch and grows as it goes down
        int[] point = items[0];
        int x = point[4];
        int y = point[5];
        // Column 2 is the POINT's scaled slot.
        int width = stage.spriteWidth(point[2]);
        Phone.drag(game, x, y, 10, 40);
        assertEquals(x + 10, point[4]);
        assertEquals(y + 40, point[5]);
        assertTrue(stage.spriteWidth(point[2]) > width);
        // SPRING: follows the touch, then goes back home, a step a frame
        final int[] spring = items[5];
        x = spring[4];
        y = spring[5];
        Phone.drag(game, x, y, 30, 30);
        Thread.sleep(50);
        // 50 ms after letting go, the spring is not yet back home.
        assertNotEquals(y, spring[5]);
        final int homeX = x;
        final int homeY = y;
        Phone.waitFor(() -> spring[4] == homeX && spring[5] == homeY);
        // BOX: turns about its pivot while dragged round it, then swings back
        final int[] box = items[4];
        // The touch starts on the pivot's row, at the distance from the pivot (columns 13, 14) to
        // 10 pixels right of the BOX's x.
        int radius = box[4] + 10 - box[13];
        game.pointerPressed(box[13] + radius, box[14]);
        int tx = 0;
        int ty = 0;
        // Six drags, each 5 degrees further round the pivot, turning downwards as screen y grows.
        for (int angle = 5; angle <= 30; angle += 5)
        {
            tx = box[13] + (int) (radius * Math.cos(Math.toRadians(angle)));
            ty = box[14] + (int) (radius * Math.sin(Math.toRadians(angle)));
            game.pointerDragged(tx, ty);
            Thread.sleep(10);
        }
        // Column 8 holds the angle; the turned slot's offset moves the drawn BOX down.
        assertTrue(box[8] >= 20);
        assertTrue(stage.offsets[box[1]][1] > 5);
        game.pointerReleased(tx, ty);
        Phone.waitFor(() -> Math.abs(box[8]) < 5);
        // dragged over its pivot and on, where the angle has no size: it does not turn
        int angle = box[8];
        game.pointerPressed(box[13] + radius, box[14]);
        game.pointerDragged(box[13], box[14]);
        game.pointerDragged(box[13] + radius, box[14]);
        assertEquals(angle, box[8]);
        game.pointerReleased(box[13] + radius, box[14]);
    }

    /**
     * The same bytes the left soft key writes, flushed by close.
     */
    static byte[] state() throws Exception
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        game.writeState(new DataOutputStream(bos)).close();
        return bos.toByteArray();
    }

    @Test
    public void theLeftSoftKeyWritesTheStateToAFile() throws Exception
    {
        byte[] state = state();
        byte[] last;
        do
        { // let the scene come to rest
            // The file is compared byte for byte, so the state is read until two reads 200 ms
            // apart agree.
            Thread.sleep(200);
            last = state;
            state = state();
        } while (!Arrays.equals(last, state));
        File file = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/jumper.sav");
        file.delete();
        // keys are mapped by name: on a phone that names its left soft key LEFT SOFT,
        // and no other key, it is still the left soft key and not the left arrow
        final Device device = DeviceFactory.getDevice();
        final Vector<J2SEButton> buttons = new Vector<J2SEButton>();
        // The button carries the game's left soft key code, -6.
        buttons.addElement(new J2SEButton(20002, "LEFT SOFT", null, -6, null, null, null, false));
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
                (proxy, method, args) -> method.getName().equals("getButtons") ? buttons : method.invoke(device, args)));
        // The view is built while the proxy answers getButtons, so its key mapping comes from this
        // one button.
        GameView view = new GameView();
        DeviceFactory.setDevice(device);
        view.keyPressed(-6); // its release goes to the notice, not to the game
        Phone.waitFor(() -> display.getCurrent() instanceof Form);
        assertArrayEquals(state, Files.readAllBytes(file.toPath()));
        cancel(game.saveManager.noticeForm);
        Thread.sleep(800); // past the key's repeat: it is no longer held
        assertEquals(game, display.getCurrent());
        // the file can't be written: an error box, which also returns on Cancel
        file.delete();
        // A directory at the file's path makes the write fail.
        file.mkdirs();
        Phone.tap(game, -6);
        Phone.waitFor(() -> display.getCurrent() instanceof TextBox);
        cancel(game.saveManager.inputBox);
        file.delete();
    }

    static void cancel(Displayable shown) throws Exception
    {
        // Cancel goes through the save manager's own cancel command, then the game must be shown
        // again.
        game.saveManager.commandAction(game.saveManager.cancelCommand, shown);
        Phone.waitFor(() -> display.getCurrent() == game);
    }

    @Test
    public void theMusicPlaysFromTheStart()
    {
        // The music player is already started when the game comes up.
        assertEquals(Player.STARTED, game.audioManager.musicPlayers[0].getState());
    }
}
