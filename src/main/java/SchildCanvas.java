import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SchildCanvas extends Canvas implements Runnable {
  private SchildMIDlet sm;
  private SchildMan    sMan;
  private Thread thread;
  
  private int pos = 0;
  public static int SW, SH;
  private volatile boolean running = false;
  private boolean showConfirm = false;
  
  private SchildSound ss;
  private boolean isPlay = false;
  
  public SchildCanvas(SchildMIDlet sm) {
    //(1) 풀스크린 모드로 설정, 화면크기 구함
    setFullScreenMode(true);
    // SW and SH must be set before the SchildMan below is built, because its constructor reads
    // them to position itself.
    SW = getWidth();
    SH = getHeight();
    
    this.sm = sm;
    
    //(4) 파일로부터 이미지를 추출하여 스프라이트 생성, 사운드파일읽기
    try {
      ss = new SchildSound();
      sMan = new SchildMan(Image.createImage("/i.png"));
    }
    catch (Exception e) {}
  }

  // start(), stop() 두 메소드를 이용하여
  // 간단하게 게임 루프를 시작/종료할 수 있다.
  
  //(2) 게임루프 가동(etc) 스레드 작동 명령
  public void start() {
    thread = new Thread(this, "SchildCanvas");
    running = true;
    thread.start();
  }
  
  public void run() {
    // 게임루프: running 이 참일 때 반복된다.
    while (running) {
      // 화면을 지우지 않는다. paint()에서 깔끔히 지울 것이다.
      // 다음 애니매이션 프레임으로 이동한다.
      if(!showConfirm) {
        // The animation freezes while the exit dialog is up, but repaint() still runs so the
        // dialog keeps being drawn.
        sMan.nextFrame();
      }
      
      // 화면을 다시 그린다.
      repaint();
      
      // 0.075초 동안 쉰다
      try{ Thread.sleep(75); }
      catch ( InterruptedException e ) {}  
      
      //(5) 오디오 동작 명령
      if(isPlay==false){
        isPlay=true;
        ss.playSound();
      }
    }
  }

  protected void paint(Graphics g) { //(3) 화면 다시그리기 함수
    // 백그라운드를 지우고 스프라이트를 그린다.
    g.setColor(0x00ffffff);
    g.fillRect(0, 0, SW, SH);

    // 스프라이트를 화면에 그린다.
    sMan.paint(g);
    
    g.setColor(0x00ff0000);
    Font fnt = Font.getDefaultFont();
    g.drawString("Exit", SW-fnt.stringWidth("Exit"), SH-fnt.getHeight(), Graphics.TOP | Graphics.LEFT);
    
    if( showConfirm ) {
      g.setColor(0x00ffffff);
      int x, y;
      // The 128x160 dialog is centred; for a 240x320 screen, x = 56 and y = 80.
      x = SW/2-64;
      y = SH/2-80;
      g.fillRect(x, y, 128, 160);
      
      g.setColor(0x00000000);
      g.drawRect(x, y, 128, 160);
      g.drawRect(x+1, y+1, 126, 158);
      
      g.drawString("Are you sure?", x+(63-fnt.stringWidth("Are you sure")/2), y+10, Graphics.TOP | Graphics.LEFT);
      g.setColor(0xff0000);
      g.drawString("Yes  No", x+(63-fnt.stringWidth("Yes  No")/2), y+160-fnt.getHeight()-10, Graphics.TOP | Graphics.LEFT);
      
      g.setColor(0x000000);
      // pos 1 outlines "Yes", any other value outlines "No", so "No" is preselected.
      if( pos == 1 )
        g.drawRect(x+(63-fnt.stringWidth("Yes  No")/2), y+160-fnt.getHeight()-10, fnt.stringWidth("Yes"), fnt.getHeight());
      else
        g.drawRect(x+(63-fnt.stringWidth("Yes  No")/2)+fnt.stringWidth("Yes  ")-1, y+160-fnt.getHeight()-10, fnt.stringWidth("No"), fnt.getHeight());
    }
  }

  //(3) 버튼 이벤트 함수 (단말기 고유 키코드 사용)
  public void keyPressed(int keyCode) {
    // 종료 확인창 표시
    if(keyCode == -7) {
      showConfirm = true;
      // The music stops as soon as the dialog opens.
      ss.stopSound();
    }
    
    if(showConfirm) {
      // These keys only act while the dialog is shown: -3 picks Yes, -4 picks No, -5 confirms.
      switch(keyCode) {
        case -4:
          pos = 0;
          break;
        case -3:
          pos = 1;
          break;
        case -5:
          if(pos==1) {
            stop();
            ss.stopSound();
            sm.notifyDestroyed();
          }
          else {
            showConfirm = false;
            // Dismissing the dialog lets run() start the music again.
            isPlay = false;
          }
          break;
      }
    }
  }

  public void stop() {
    running = false;
    ss.stopSound();
  }
}
