/*
 * Runs the MIDlet lifecycle around one MrGame: the constructor builds it and starts its thread,
 * start shows it and clears the shared paused flag, pause and destroy hand off to it, and destroy
 * drops the static references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet
{
    public static MrGame game;
    public static Display p_display;

    public final void startApp()
    {
        p_display.setCurrent(game);
        MrGame.p_paused = false;
    }

    public final void pauseApp()
    {
        if (game != null)
            game.hideNotify();
        notifyPaused();
        MrGame.p_paused = true;
    }

    public final void destroyApp(boolean unconditional)
    {
        if (game != null)
            MrGame.p_exitMrgame();
        game = null;

        if (p_display != null)
            p_display.setCurrent(null);
        p_display = null;

        notifyDestroyed();
    }

    public final void exit()
    {
        // destroyApp ignores the flag, so exit always tears everything down.
        destroyApp(false);
    }

    public S()
    {
        p_display = Display.getDisplay(this);
        try {
            game = new MrGame(this);
            // The thread starts only after game is assigned, so it never sees a null game.
            MrGame.p_thread.start();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
