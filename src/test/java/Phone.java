import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts Jumper in MicroEmulator's Headless launcher in this JVM, as the phone
// would, and works its keys and waits for it as a player would.
final class Phone
{
    static
    { // a new home a JVM: empty RecordStores and file roots
        try
        {
            // A new temp dir under target, so the records and file roots of earlier runs are never
            // read.
            System.setProperty("user.home", Files.createTempDirectory(Paths.get("target"), "home").toAbsolutePath().toString());
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    static JumperGame start(String rms) throws Exception
    {
        // The system class loader lets the tests see the same classes the MIDlet runs; the
        // FileSystem implementation gives it the file API.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", rms,
                "--impl", "org.microemu.cldc.file.FileSystem", "Main"});
        // Ready only once Main shows the game.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof JumperGame);
        return (JumperGame) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    // press and release a key, each held past one frame of the game's loop
    static void tap(JumperGame game, int keyCode) throws Exception
    {
        game.keyPressed(keyCode);
        // 100 ms is more than one 40 ms frame, so each step of the loop sees the key down, then
        // up.
        Thread.sleep(100);
        game.keyReleased(keyCode);
        Thread.sleep(100);
    }

    // touch (x, y), drag by (dx, dy) in ten moves and let go
    static void drag(JumperGame game, int x, int y, int dx, int dy) throws Exception
    {
        game.pointerPressed(x, y);
        for (int i = 1; i <= 10; i++)
        {
            // Integer steps: i * dx / 10 reaches dx exactly at the tenth move.
            game.pointerDragged(x + dx * i / 10, y + dy * i / 10);
            Thread.sleep(10);
        }
        game.pointerReleased(x + dx, y + dy);
    }

    static void waitFor(Callable<Boolean> check) throws Exception
    {
        // Any wait fails after five seconds.
        long end = System.currentTimeMillis() + 5000;
        while (!check.call())
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(5);
        }
    }
}
