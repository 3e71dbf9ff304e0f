/*
 * MIDlet that shows a SheriffCanvas as soon as it is constructed, creates a GameLoop on each
 * startApp call, and when destroyed hands any stored WAP address to the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BPGameMIDlet extends MIDlet {
    public Display display;
    public SheriffCanvas canvas = null;

    public BPGameMIDlet() {
        display = Display.getDisplay(this);
        canvas = new SheriffCanvas(this);
        display.setCurrent(canvas);
    }

    public void startApp() {
        // Each startApp call, including a resume after a pause, builds a new GameLoop.
        new GameLoop(this);
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {
        // WAP URL이 설정되어 있으면 앱 종료 시 실행
        if (SheriffCanvas.appWapUrl != null) {
            try {
                platformRequest("http://" + SheriffCanvas.appWapUrl);
            } catch (Exception e) {}
        }
    }

    public void startAppBackup(BPGameMIDlet midlet) {}
}
