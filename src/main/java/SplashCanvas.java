/*
 * Shows a splash screen driven by its own thread, which the constructor starts and which waits on
 * the canvas's own monitor. In mode 0 the thread picks a random dot about every 20 ms and
 * repaints. paint then draws that dot and a progress bar whose colour follows midlet.starting.
 * Mode 1 draws once and reports right away. paint also passes the screen size to
 * midlet.setCanvasSize each time it runs.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Mode 0 draws random dots and a progress bar. Mode 1 shows milliseconds since construction. The
 * thread then calls midlet.onSplashFinished(mode).
 */
class SplashCanvas
    extends Canvas
    implements Runnable
{
    private TMessengerMIDlet midlet;
    private int mode;
    private int counter=0;
    private int color;
    private int pointX;
    private int pointY;
    private int radius;
    private final Random random = new Random();
    private boolean finished=false;
    private int progress;
    private long startTime;
    private int canvasWidth;
    SplashCanvas(TMessengerMIDlet midlet, int mode){
        this.midlet=midlet;
        this.mode=mode;
        progress=0;
        startTime = System.currentTimeMillis();
        (new Thread(this)).start();
    }
    
    public void keyPressed(int key){
        // A key skips the splash only in mode 0, and only once startApp has cleared starting.
        if(mode==0&!midlet.starting){
            finished=true;
        }
    }

    public void paint(Graphics g){
        int screenWidth =getWidth();
        canvasWidth=screenWidth;
        int screenHeight=getHeight();
        int d,x,y;
        midlet.setCanvasSize(screenWidth,screenHeight);
        switch(mode){
        case 0: // random dots with a progress bar
            // Dots are never cleared, so they pile up. Random coordinates in 0..4095 scale to the
            // screen: pointX 2048 on a width of 128 gives x 64.
            x = pointX*screenWidth/4095;
            y = pointY*screenHeight/4095;
            if(screenWidth<screenHeight){
                d=screenWidth;
            }else{
                d=screenHeight;
            }
            // Dividing by 8190 caps the diameter at about half the shorter side: radius 4095 on a
            // 128-pixel side gives 64. The minimum of 2 keeps tiny dots visible.
            d=radius*d/8190;
            if(d<=2)d=2;
            g.setColor(color);
            g.fillArc(x-d/2, y-d/2, d, d, 0, 360);
            g.setColor(0xfff4df);
            
            g.fillRect(0,screenHeight-6,screenWidth,6);
            if(midlet.starting){
                g.setColor(0xff0000);
            }else{
                g.setColor(0x00ff00);
            }
            int loaded=progress&0xff;
            // progress is masked to 0..255, so the bar fills over 255 steps and then starts again
            // from empty; progress 128 on a width of 128 gives a bar 64 pixels long.
            int len=screenWidth*loaded/255;
            g.fillRect(0, screenHeight-5, len, 4);
            break;
        case 1: // elapsed time display
            d = (int)(System.currentTimeMillis()-startTime);
            g.setColor(0x00ff00);
            g.fillRect(0,0,screenWidth,20);
            g.setColor(0);
            g.drawString(String.valueOf(d), 3, 3, Graphics.LEFT|Graphics.TOP );
            break;
        }
    }
    public void run(){
        counter=0;
        // The monitor is held because wait(20L) requires it. A key press only sets finished, which
        // the loop sees on its next pass.
        synchronized (this){
            try{
                switch(mode){
                case 0:
                    // counter advances only once startApp has cleared starting. The loop stops at
                    // 100 or on a key press.
                    for(counter=0;counter<100;){
                        // Dots and progress advance only while the canvas is shown, but the 20 ms
                        // wait runs either way.
                        if(isShown()){
                            pointX=random.nextInt()&0x0fff;
                            pointY=random.nextInt()&0x0fff;
                            radius=random.nextInt()&0x0fff;
                            color=random.nextInt()&0x00ffffff;
                            progress++;
                            repaint();
                        }
                        wait(20L);
                        if(!midlet.starting)counter++;
                        if(finished)break;
                    }
                    break;
                }
                // An interrupt during wait jumps to the catch, so this call is skipped.
                midlet.onSplashFinished(mode);
            } catch (InterruptedException e) {
            }
        }
    }
}
