import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules the scene rests on, on a scene built from the game's items.
public class SceneTest
{
    static Stage stage;
    static KeyframeEditor scene;

    @BeforeClass
    public static void build() throws Exception
    {
        JumperGame game = Phone.start("memory");
        // A scene apart from the game's, which the game loop never steps.
        stage = new Stage();
        scene = new KeyframeEditor(game, stage, game.jumper);
        scene.loadItems(JumperGame.ART_BASE, JumperGame.ITEM_DEFS);
    }

    @Test
    public void spritesAreScaledAndTurned()
    {
        // the POINT (24 x 24, 150 down a 220 high screen) is drawn at (128 + 128 * 150 / 220) / 256 of its size
        int[] point = scene.items[0];
        assertEquals(24, point[6]);
        // 128 * 150 / 220 = 87, and 24 * (128 + 87) / 256 = 20.
        assertEquals(20, stage.spriteWidth(point[2]));
        assertEquals(20, stage.spriteHeight(point[2]));
        // the BOX (32 x 24, 24 right of its pivot) turned a quarter: 24 x 32, its centre 24 left and 24 down
        int[] box = scene.items[4];
        stage.updateLink(box[0], box[1], box[4], box[5], box[13], box[14], 90);
        assertEquals(24, stage.spriteWidth(box[1]));
        assertEquals(32, stage.spriteHeight(box[1]));
        assertEquals(-24, stage.offsets[box[1]][0]);
        assertEquals(24, stage.offsets[box[1]][1]);
        // turned an eighth: its corners are clear, its middle is not
        stage.updateLink(box[0], box[1], box[4], box[5], box[13], box[14], 45);
        // (32 + 24) * 0.707 = 39.6, so the turned image is 40 wide; pixel 0 is a clear corner and
        // 20 * 40 + 20 is the middle.
        assertEquals(0, stage.slotData[box[1]][0]);
        assertEquals(stage.slotData[box[0]][0], stage.slotData[box[1]][20 * 40 + 20]);
    }

    @Test
    public void touchesMeetOrMissSprites()
    {
        // the POINT's 20 x 20 sprite at (40, 150) and a touch of radius 4
        int slot = scene.items[0][2];
        // The same factor 215 as above, for a 20 x 20 sprite centred on (40, 150).
        stage.setScale(scene.items[0][1], slot, 215, 215);
        // Edges at x 50 and y 160: a touch meets within 4, by straight distance at the corner, so
        // (52, 162) at 2.8 meets and (53, 163) at 4.2 misses.
        assertTrue(stage.checkCollision(54, 150, false, slot, 40, 150, 4));
        assertFalse(stage.checkCollision(55, 150, false, slot, 40, 150, 4));
        assertTrue(stage.checkCollision(52, 162, false, slot, 40, 150, 4));
        assertFalse(stage.checkCollision(53, 163, false, slot, 40, 150, 4));
        // a turned BOX is touched where it is drawn, not where it stands
        int[] box = scene.items[4];
        stage.updateLink(box[0], box[1], box[4], box[5], box[13], box[14], 90);
        // The box's own place, where it no longer lies after the turn, is not a hit.
        scene.markHit(box[4], box[5], 4);
        assertEquals(0, box[15]);
        scene.markHit(box[4] - 24, box[5] + 24, 4);
        assertEquals(1, box[15]);
    }

    @Test
    public void squareRootsAndAnglesAtTheirEnds()
    {
        assertEquals(0, MathUtil.sqrt(0));
        assertEquals(3, MathUtil.sqrt(15));
        assertEquals(4, MathUtil.sqrt(16));
        // Rounds down: 46340 squared is 2147395600, and 46341 squared would overflow an int.
        assertEquals(46340, MathUtil.sqrt(Integer.MAX_VALUE));
        // The ends of the range, 255 and -255, give 5 and 175, not 0 and 180.
        assertEquals(5, MathUtil.lookupAngle(255));
        assertEquals(90, MathUtil.lookupAngle(0));
        assertEquals(175, MathUtil.lookupAngle(-255));
    }

    @Test
    public void theJumperJumpsLandsAndStaysOnTheScreen()
    {
        // A 176 pixel wide screen with its floor at 212.
        Character jumper = new Character(176, 212);
        assertTrue(jumper.jump());
        assertFalse(jumper.jump());
        int top = jumper.y;
        int steps = 0;
        while (!jumper.step(0))
        {
            top = Math.min(top, jumper.y);
            assertTrue(++steps < 100);
        }
        // The shift binds after the subtraction: the peak is more than 30 pixels above the floor,
        // in quarter pixels.
        assertTrue(top < 212 - 30 << 2);
        assertEquals(212 << 2, jumper.y);
        assertEquals(0, jumper.speedY);
        assertTrue(jumper.jump());
        for (int i = 0; i < 100; i++) jumper.step(1);
        // x is the centre, so it stops half a width from the right edge.
        assertEquals(176 - Character.WIDTH / 2 << 2, jumper.x);
        jumper.step(0);
        assertEquals(0, jumper.speedX);
        // prevSpeedX keeps the last running speed after the jumper stops.
        assertEquals(Character.RUN_SPEED, jumper.prevSpeedX);
        for (int i = 0; i < 100; i++) jumper.step(-1);
        assertEquals(Character.WIDTH / 2 << 2, jumper.x);
    }
}
