import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: loads the level and the save data, shows the game screen and runs its frame
 * loop.
 */
public final class GameMIDlet extends MIDlet {
    private GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            World.display = Display.getDisplay(this);
            World.start();
            screen = new GameScreen();
            new Thread(screen).start();
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        screen.running = false;
        World.markDirty(0);
    }
}
