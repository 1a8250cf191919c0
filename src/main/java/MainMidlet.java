/*
 * Runs the game as a MIDlet: the constructor builds the shared GameScreen canvas and starts its
 * thread once, start and pause toggle the static GameScreen.hidden flag, and destroy stops the
 * game and clears both static references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {
    public static GameScreen canvas;
    public static Display display;

    public final void startApp() {
        display.setCurrent(canvas);
        GameScreen.hidden = false;
    }

    public final void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
        // The hidden flag is set after notifyPaused, so the game loop sees it only once the pause is
        // reported.
        notifyPaused();
        GameScreen.hidden = true;
    }

    public final void destroyApp(boolean b) {
        if (canvas != null) {
            GameScreen.stopGame();
        }
        canvas = null;
        if (display != null) {
            display.setCurrent(null);
        }
        display = null;
        notifyDestroyed();
    }

    public final void exitApp() {
        // destroyApp already calls notifyDestroyed, so nothing else is needed to exit.
        destroyApp(false);
    }

    public MainMidlet() {
        display = Display.getDisplay(this);
        try {
            canvas = new GameScreen(this);
            // The thread starts only here, so resuming after a pause reuses the same running
            // thread.
            GameScreen.gameThread.start();
        } catch (Exception error) {
            error.printStackTrace();
        }
    }
}
