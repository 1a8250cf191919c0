import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet
{
    public static GameCanvas game;
    public static Display display;

    public final void startApp()
    {
        display.setCurrent(game);
        GameCanvas.paused = false;
    }

    public final void pauseApp()
    {
        if (game != null)
            game.hideNotify();
        notifyPaused();
        GameCanvas.paused = true;
    }

    public final void destroyApp(boolean unconditional)
    {
        // Game is nulled right after, so a second destroy call skips the release.
        if (game != null)
            GameCanvas.release();
        game = null;

        if (display != null)
            display.setCurrent(null);
        display = null;

        notifyDestroyed();
    }

    public final void quit()
    {
        // Calls destroyApp directly, which ends with notifyDestroyed.
        destroyApp(false);
    }

    public GameMidlet()
    {
        display = Display.getDisplay(this);
        try {
            game = new GameCanvas(this);
            // The game thread starts here, before startApp has made the canvas current.
            GameCanvas.gameThread.start();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
