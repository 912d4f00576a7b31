/*
 * Wraps one media player for the looping background track read from the /s.mp3 resource, realized
 * and prefetched up front so that playback can begin quickly; playSound and stopSound do nothing
 * when no player was created.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class SchildSound {
  public Player player;
  
  public SchildSound() {
    try {
      player = Manager.createPlayer(getClass().getResourceAsStream("/s.mp3"), "audio/mpeg");
      player.realize();
      player.prefetch();
    }
    catch(IOException ioe) {
      ioe.printStackTrace();
    }
    catch(MediaException me) {
      me.printStackTrace();
    }
  }
  
  public void playSound() {
    if(player == null) return;
    try {
      player.setLoopCount(100);
      player.start();
    }
    catch(MediaException me) {
      me.printStackTrace();
    }
  }
  
  public void stopSound() {
    if(player == null) return;
    try {
      // deallocate releases the prefetched resources, so a later start has to acquire them again.
      player.stop();
      player.deallocate();
    }
    catch(MediaException me) {
      me.printStackTrace();
    }
  }
}
