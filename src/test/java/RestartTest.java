import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

// The scene as the player left it, after quitting and starting again.
public class RestartTest
{
    @Test
    public void theSceneIsKeptAcrossARestart() throws Exception
    {
        // File records outlive the MIDlet, so the second start reads what the first saved.
        JumperGame game = Phone.start("file");
        int[][] items = game.editor.items;
        for (int i = 0; i < JumperGame.ITEM_DEFS.length; i++)
        { // no record yet: the default scene
            // The home is new, so no record exists and the scene is the default one.
            assertEquals(JumperGame.ITEM_DEFS[i][1], items[i][4]);
            assertEquals(JumperGame.ITEM_DEFS[i][2], items[i][5]);
        }
        // drag the POINT down, so that it grows and is drawn over the others
        Phone.drag(game, items[0][4], items[0][5], 0, 50);
        // move the BALL right with the editor
        Phone.tap(game, Canvas.KEY_STAR);
        Phone.tap(game, game.getKeyCode(Canvas.DOWN));
        Phone.tap(game, Canvas.KEY_NUM0);
        Phone.tap(game, game.getKeyCode(Canvas.RIGHT));
        Phone.tap(game, Canvas.KEY_STAR);
        assertEquals(JumperGame.ITEM_DEFS[1][1] + 1, items[1][4]);
        int width = game.stage.spriteWidth(items[0][2]);
        int first = game.editor.firstItem;
        // quit with the right soft key: saved, sound released
        Phone.tap(game, -7);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() == null);
        assertFalse(game.running);
        assertNull(game.audioManager.musicPlayers[0]);

        // The same JVM and home, so the records written on quitting are read.
        JumperGame again = Phone.start("file");
        // Whole rows are compared, not just positions.
        for (int i = 0; i < items.length; i++) assertArrayEquals("item " + i, items[i], again.editor.items[i]);
        assertEquals(first, again.editor.firstItem);
        assertEquals(width, again.stage.spriteWidth(again.editor.items[0][2]));
    }
}
