/*
 * Builds a fresh canvas on each start, starts its game loop and then shows it; pausing or
 * destroying the app stops that loop and its sound.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SchildMIDlet extends MIDlet {
  private SchildCanvas sc;
  
  public void startApp() {
    sc = new SchildCanvas(this);
    sc.start();
    Display.getDisplay(this).setCurrent(sc);
  }

  public void pauseApp() {
    sc.stop();
  }

  public void destroyApp(boolean unconditional) {
    sc.stop();
  }

}
