/*
 * Tests the editor on one game started with an in-memory record store and switched to recording
 * once for the whole class; before each test the first item and edit mode 0 are chosen again, so
 * no test depends on where the last one left the selection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The editor, turned on with the star key and worked with the game's keys.
public class EditorTest
{
    static JumperGame game;
    static KeyframeEditor editor;

    @BeforeClass
    public static void start() throws Exception
    {
        game = Phone.start("memory");
        editor = game.editor;
        Phone.tap(game, Canvas.KEY_STAR);
        assertTrue(editor.recording);
    }

    @Before
    public void selectTheFirstItem()
    {
        editor.editMode = 0;
        editor.selectedItem = 0;
    }

    @Test
    public void fireStepsTheStillSceneOnce() throws Exception
    {
        // Column 4 of the LINE row is its x, which moves only when the scene is stepped.
        int[] line = editor.items[2];
        int x = line[4];
        game.jumper.speedX = Character.RUN_SPEED;
        Thread.sleep(100);
        // 100 ms is several 40 ms frames, yet while recording a running speed moves nothing.
        assertEquals(x, line[4]);
        Phone.tap(game, Canvas.KEY_NUM5);
        // One fire press steps the scene once: with RUN_SPEED 12 the LINE moves by 10 * 9 >> 5 =
        // 2.
        assertEquals(x + (10 * (Character.RUN_SPEED - 3) >> 5), line[4]);
        assertTrue(game.jumper.onGround);
        game.jumper.speedX = 0;
    }

    @Test
    public void theKeysEditTheItemThatTheOverlayShows() throws Exception
    {
        Phone.tap(game, game.getKeyCode(Canvas.DOWN));
        assertEquals(1, editor.selectedItem);
        // the overlay's next button, then the right key moves the item it shows
        int h = game.stage.lineHeight() + 4;
        // The tap lands on the overlay's next button, h / 2 down and h + 80 right of (20, 20).
        game.pointerPressed(20 + h + 80, 20 + h / 2);
        game.pointerReleased(20 + h + 80, 20 + h / 2);
        assertEquals(2, editor.selectedItem);
        int x = editor.items[2][4];
        // After NUM0 the right key moves the shown item's x by one instead of stepping the
        // selection.
        Phone.tap(game, Canvas.KEY_NUM0);
        Phone.tap(game, game.getKeyCode(Canvas.RIGHT));
        assertEquals(x + 1, editor.items[2][4]);
    }

    @Test
    public void steppingPastEitherEndGoesRound() throws Exception
    {
        // With seven items, stepping back from 0 lands on 6 and stepping on from 6 lands on 0.
        int last = JumperGame.ITEM_DEFS.length - 1;
        // up and left step back, down and right on
        Phone.tap(game, game.getKeyCode(Canvas.UP));
        assertEquals(last, editor.selectedItem);
        Phone.tap(game, game.getKeyCode(Canvas.DOWN));
        assertEquals(0, editor.selectedItem);
        Phone.tap(game, game.getKeyCode(Canvas.LEFT));
        assertEquals(last, editor.selectedItem);
        Phone.tap(game, game.getKeyCode(Canvas.RIGHT));
        assertEquals(0, editor.selectedItem);
    }
}
