/*
 * Launches SchildMIDlet in MicroEmulator's headless runner before each test and waits for its
 * canvas. Each test then drives the app by key codes and lifecycle calls. Results are checked by
 * reading the canvas's fields reflectively and by painting it into an offscreen image. Player
 * calls are observed by swapping the sound object's player for a recording proxy. Since the MIDlet
 * works on its own threads, conditions are polled with await rather than checked once.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.sound.sampled.Clip;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs SchildMIDlet in MicroEmulator's headless runner, as the phone runs it, and presses its keys.
public class SchildMIDletTest {
  private MIDlet midlet;
  private SchildCanvas canvas;
  /**
   * A Vector, whose methods are synchronized, because the proxy appends from MIDlet threads while
   * the test thread reads.
   */
  private final List<String> playerCalls = new Vector<String>();

  @Before
  public void startMIDlet() throws Exception {
    // Remembered so that a canvas still current from an earlier launch in the same JVM does not
    // satisfy the wait.
    final Displayable before = current();
    Headless.main(new String[] {"--appclassloader", "system", "SchildMIDlet"});
    await("the canvas is shown", () -> current() instanceof SchildCanvas && current() != before);
    midlet = MIDletBridge.getCurrentMIDlet();
    canvas = (SchildCanvas) current();
  }

  private static Displayable current() {
    MIDlet m = MIDletBridge.getCurrentMIDlet();
    return m == null ? null : Display.getDisplay(m).getCurrent();
  }

  private static void await(String what, BooleanSupplier condition) throws InterruptedException {
    // Polls up to 500 times, 10 ms apart, so roughly five seconds; the final check makes a timeout
    // fail with the given message.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
    }
    assertTrue(what, condition.getAsBoolean());
  }

  private static Object field(Object owner, String name) {
    try {
      // getDeclaredField only finds fields declared on the runtime class itself, not inherited
      // ones.
      Field f = owner.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(owner);
    } catch (ReflectiveOperationException e) {
      // Reflection failures become test failures instead of checked exceptions.
      throw new AssertionError(e);
    }
  }

  private void press(int keyCode) {
    // Keys go through the emulator's display access, the same route device keys take, rather than
    // straight to the canvas.
    MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
  }

  // The canvas as it is drawn now, one ARGB value a pixel, row after row.
  private int[] screen() {
    int sw = SchildCanvas.SW, sh = SchildCanvas.SH;
    Image image = Image.createImage(sw, sh);
    // Painting directly into an image makes the pixels independent of the emulator's screen
    // refresh.
    canvas.paint(image.getGraphics());
    int[] rgb = new int[sw * sh];
    image.getRGB(rgb, 0, sw, 0, 0, sw, sh);
    return rgb;
  }

  private SchildSound sound() {
    return (SchildSound) field(canvas, "ss");
  }

  private int frame() {
    return ((SchildMan) field(canvas, "sMan")).getFrame();
  }

  // Passes every call on to MicroEmulator's player and writes down its name.
  private void watchPlayer() {
    // The original player is captured first so the proxy can forward every call to it after
    // recording the method name.
    final Player real = sound().player;
    sound().player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(),
        new Class<?>[] {Player.class}, (proxy, method, args) -> {
          playerCalls.add(method.getName());
          return method.invoke(real, args);
        });
  }

  private boolean dialog() {
    return (Boolean) field(canvas, "showConfirm");
  }

  private int pos() {
    return (Integer) field(canvas, "pos");
  }

  private boolean musicStarted() {
    return (Boolean) field(canvas, "isPlay");
  }

  private boolean loopAlive() {
    return ((Thread) field(canvas, "thread")).isAlive();
  }

  @Test
  public void startShowsSpriteOnWhiteWithExit() throws Exception {
    int sw = SchildCanvas.SW, sh = SchildCanvas.SH;
    assertTrue(canvas.isShown());
    assertTrue(loopAlive());
    int[] s = screen();
    // Index of the first pixel of the last row; the checks below expect gray from column sw/2-53
    // through sw/2+52, with white on both sides.
    int bottom = (sh - 1) * sw;
    assertEquals(0xffffffff, s[0]);
    assertEquals(0xffffffff, s[bottom + sw / 2 - 54]);
    assertEquals(0xff808080, s[bottom + sw / 2 - 53]);
    assertEquals(0xff808080, s[bottom + sw / 2 + 52]);
    assertEquals(0xffffffff, s[bottom + sw / 2 + 53]);
    boolean exit = false;
    for (int i = (sh - 20) * sw; i < sh * sw; i++) {
      // Looks for any red pixel in the bottom 20 rows, right of the sprite's last gray column.
      exit |= i % sw > sw / 2 + 53 && s[i] == 0xffff0000;
    }
    assertTrue("red Exit right of the sprite", exit);
  }

  @Test
  public void pauseEndsLoopAndMusicAndResumeStartsAgain() throws Exception {
    await("the music starts", this::musicStarted);
    watchPlayer();
    MIDletBridge.getMIDletAccess(midlet).pauseApp();
    await("the loop ends", () -> !loopAlive());
    assertTrue(playerCalls.contains("stop"));
    MIDletBridge.getMIDletAccess(midlet).startApp();
    await("a new canvas is shown", () -> current() instanceof SchildCanvas && current() != canvas);
  }

  @Test
  public void spriteMovesToItsNextFrame() throws Exception {
    int first = frame();
    await("the frame changes", () -> frame() != first);
  }

  @Test
  public void musicPlaysOnTheFirstPass() throws Exception {
    // Read from the unwrapped player, before any proxy replaces it.
    Clip clip = (Clip) field(sound().player, "clip");
    assertNotNull("s.mp3 decoded into a clip", clip);
    // The player closes its clip when the clip has played to its end.
    await("the clip plays", () -> musicStarted() && (clip.isRunning() || !clip.isOpen()));
  }

  @Test
  public void exitKeyOpensDialogStopsMusicAndFreezesSprite() throws Exception {
    watchPlayer();
    press(-7);
    await("the dialog opens", this::dialog);
    await("the music stops", () -> playerCalls.contains("stop"));
    // The pause lets an update already in progress finish; after that, 30 samples about 10 ms
    // apart must all show the same frame.
    Thread.sleep(100);
    int frozen = frame();
    for (int i = 0; i < 30; i++) {
      Thread.sleep(10);
      assertEquals(frozen, frame());
    }
    assertTrue(loopAlive());
    // Pixel at column sw/2-64, row sh/2-80, expected to be the dialog's black border.
    int corner = (SchildCanvas.SH / 2 - 80) * SchildCanvas.SW + SchildCanvas.SW / 2 - 64;
    assertEquals("dialog's border", 0xff000000, screen()[corner]);
  }

  @Test
  public void dialogKeysActOnlyWhileItIsShownAndNoIsPreselected() throws Exception {
    // These keys arrive before the dialog exists; the asserts below show they neither moved the
    // selection nor ended the MIDlet.
    press(-3);
    press(-5);
    press(-7);
    await("the dialog opens", this::dialog);
    assertEquals("No is outlined", 0, pos());
    assertSame(midlet, MIDletBridge.getCurrentMIDlet());
    press(-3);
    await("Yes is outlined", () -> pos() == 1);
    press(-4);
    await("No is outlined", () -> pos() == 0);
  }

  @Test
  public void confirmingNoClosesDialogAndStartsMusicAgain() throws Exception {
    await("the music starts", this::musicStarted);
    press(-7);
    await("the dialog opens", this::dialog);
    // Watching starts only after the dialog has stopped the music, so a recorded start means the
    // music was restarted.
    watchPlayer();
    press(-5);
    await("the dialog closes", () -> !dialog());
    await("the music starts again", () -> playerCalls.contains("start"));
    int first = frame();
    await("the sprite moves again", () -> frame() != first);
  }

  @Test
  public void confirmingYesEndsTheMIDlet() throws Exception {
    watchPlayer();
    press(-7);
    // Opens the dialog, moves the selection to Yes, then confirms it.
    press(-3);
    press(-5);
    await("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    await("the loop ends", () -> !loopAlive());
    assertTrue(playerCalls.contains("stop"));
  }
}
