package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The application entry point (MIDlet-1 in the manifest/JAD): one GameScreen2 is the whole game.
public final class GameMidlet extends MIDlet {
    private static GameMidlet instance;
    private GameScreen2 game;

    public GameMidlet() {
        instance = this;
    }

    // The running MIDlet; null once it has been destroyed.
    public static GameMidlet getInstance() {
        return instance;
    }

    protected void startApp() {
        if (this.game == null) {
            this.game = new GameScreen2();
        }

        // showing the screen again would make MicroEmulator hide it once more (pausing the game)
        if (Display.getDisplay(this).getCurrent() != this.game) {
            Display.getDisplay(this).setCurrent(this.game);
        }
        this.game.start();
    }

    protected void pauseApp() {
        if (this.game != null) {
            this.game.pause();
        }
    }

    protected void destroyApp(boolean unconditional) {
        // The AMS is destroying us: the game thread must not call notifyDestroyed on its way out.
        instance = null;
        if (this.game != null) {
            this.game.halt();
        }
    }
}
