/*
 * MIDlet entry point whose constructor creates the game canvas and makes it current, leaving
 * startApp empty; quit and destroyApp both end with notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
{
    private JumperGame gameScreen;
    private Display display;
    public Main()
    {
	display = Display.getDisplay(this);

	if (gameScreen == null) gameScreen = new JumperGame(this);

	display.setCurrent(gameScreen);
    }

    public void startApp() {}

    public void pauseApp()
    {
	notifyPaused();
    }

    public void quit()
    {
        destroyApp(true);
        notifyDestroyed();
    }

    public void destroyApp(boolean unconditional)
    {
	notifyDestroyed();
    }
}

// vim: et ts=4 sts=4 sw=4
