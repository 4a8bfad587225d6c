/*
 * MIDlet entry point. The first startApp creates the random sources and the game canvas, then
 * starts a thread that shows the canvas, prepares it and runs the game loop until it returns,
 * after which the app destroys itself. Later startApp calls, like pauseApp, only pause the game.
 * showError reports a failure on the console and in an alert, then blocks for five seconds.
 */
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Main extends MIDlet implements Runnable {

    public static Main instance;

    public Thread gameThread;

    public static GameView gameView;

    public static String appVersion;

    public static Random seedRandom;

    public static Random fallbackRandom;

    /**
     * A set instance means the MIDlet is resuming after pauseApp, so only a pause is applied
     * instead of building a second game.
     */
    public void startApp() throws MIDletStateChangeException {
        if (instance == null) {
            instance = this;
            appVersion = getAppProperty("MIDlet-Version");
            seedRandom = new Random();
            fallbackRandom = new Random();
            gameView = new GameView();
            gameThread = new Thread(this);
            gameThread.start();
            gameThread.setPriority(5);
        } else {
            GameView.pause();
        }
    }

    /**
     * Clears the static references and the current display, then tells the platform the MIDlet is
     * finished. run calls it once the game loop returns or fails.
     */
    public void destroyApp(boolean forced) throws MIDletStateChangeException {
        instance = null;
        gameThread = null;
        seedRandom = null;
        fallbackRandom = null;
        gameView = null;
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }

    public void pauseApp() {
        GameView.pause();
    }

    /**
     * When set, it is appended in parentheses to every message shown by showError.
     */
    public static String errorSuffix = null;
    
    public void run() {
        try {
            if (gameView != null) {
                // A fixed seed makes seedRandom produce the same sequence on every run.
                seedRandom.setSeed(0x4D2);
                Display.getDisplay(this).setCurrent(gameView);
                gameView.prepare();
                gameView.runLoop();
            }
        } catch (Exception ex){
            showError("Main.run(): " + ex.toString());
        }

        // Exit game when we get here
        try {
            destroyApp(true);
        } catch (MIDletStateChangeException ex) {
        }
    }

    /**
     * Shows the alert on the display of the running instance and sleeps 5 s on the caller's
     * thread, so the caller resumes only after the alert has been on screen.
     */
    public static void showError(String error) {
        String displayMessage = error;
        if (errorSuffix != null) {
            displayMessage += " (" + errorSuffix + ")";
        }
        System.out.println( displayMessage);
        Alert alert = new Alert("Error", displayMessage, null, AlertType.ERROR);
        Display.getDisplay(instance).setCurrent(alert);
        try {
            Thread.sleep(5000L);
        } catch (Exception ex) {
        }
    }
}
