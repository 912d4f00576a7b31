import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

//스프라이트 생성
public class SchildMan extends Sprite { 
  public SchildMan(Image image){ //(2) 객체 생성 및 그림 지정
    super(image, 106, 220);
    // This centres the 106-pixel-wide frame (106/2 = 53) with its bottom on the screen's bottom
    // edge.
    setPosition(SchildCanvas.SW/2-53, SchildCanvas.SH-220);
  }
}
