/*
 * Loads a bitmap font resource into one flat short array and draws glyphs from it, column by
 * column, with one-pixel-wide fillRect calls. The constructor must succeed before draw,
 * getMaxWidth or getCharWidth give anything, because a height of 0 makes each of them return 0.
 * Each glyph is stored as a width slot followed by that many column masks, and offsets maps a
 * character code to its width slot.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class BitmapFont{
    /**
     * Index into glyphData of each character's width slot, for codes 0 to 255.
     */
    private short []offsets;
    private short []glyphData;
    private static final int[] breakChars = {0x20, 0x21, 0x2c, 0x2d, 0x3f};
    private int height=0;
    
    public BitmapFont(String name){
        int bits;
        int glyphDataOffset=0;
        DataInputStream dis = null;
        InputStream is=null;
        try{
            is=this.getClass().getResourceAsStream(name);
            if(is==null) return;
            dis= new DataInputStream(is);
            height = dis.readByte();
            // The stored size must cover all 256 width slots plus every column, or the loop below
            // runs past the end of glyphData.
            short glyphDataSize = dis.readShort();
            offsets = new short[256];
            glyphData = new short[glyphDataSize];
            for(int i=0;i<256;i++){
                short len = (short)dis.readByte();
                offsets[i] = (short)glyphDataOffset;
                glyphData[glyphDataOffset++] = len;
                if(len>0){
                    for(int j=0;j<len;j++){
                        // one column per short, lowest bit is the top pixel
                        bits=(int)dis.readShort();
                        glyphData[glyphDataOffset++]=(short)bits;
                    }
                }
            }
            dis.close();
        }catch( IOException e){
            System.out.println("io error "+e);
        }
    }
    public int draw(Graphics g, int x,int y,int charCode){
        // Without a font nothing is drawn.
        if(height<=0)return 0;
        // Masking keeps any int in 0..255, so a code of 0x141 draws glyph 0x41.
        int p = offsets[charCode&0xff];
        int len = glyphData[p++];
        int bits;
        if(len<=0)return len;
        for(int i=0;i<len;i++){
            bits=(int)glyphData[p++];
            int pix;
            int pix0;
            // Consecutive set bits become one vertical rect. With height 4 and bits 0110, the
            // clear bit at pix 3 flushes a run of 2 starting at y+1.
            for(pix=0,pix0=0;pix<height;pix++){
                if((bits&0x0001)!=0){
                    pix0++;
                }else{
                    if(pix0!=0){
                        g.fillRect(x+i,y+pix-pix0,1,pix0);
                        pix0=0;
                    }
                }
                bits>>=1;
            }
            // Flushes a run that reaches the bottom row, since no clear bit follows it inside the
            // loop.
            if(pix0!=0){
                g.fillRect(x+i,y+pix-pix0,1,pix0);
            }
        }
        return len;
    }
    public int getHeight(){
        return height;
    }
    public int getMaxWidth(){
        if(height<=0)return 0;
        int w=0;
        int index=0;
        for(int i=0;i<=255;i++){
            int len=(int)glyphData[index];
            if(len>w)w=len;
            // Glyphs are packed back to back, so each step skips the width slot plus len columns,
            // matching how the constructor filled glyphData.
            index+=(len+1);
        }
        return w;
    }
    public int getCharWidth(int c){
        if(height<=0)return 0;
        return glyphData[offsets[c&0xff]];
    }
    public boolean isWordChar(int charCode){
        int i;
        for(i=0;i<breakChars.length;i++){
            if(breakChars[i]==charCode)return false;
        }
        return true;
    }
    public boolean isLoaded(){
        return height>0;
    }
}
