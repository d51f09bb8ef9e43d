import javax.microedition.lcdui.Graphics;

/**
 * Baseline JPEG decoder (the caller names it GifDecoder). Decodes a sequential 8-bit Huffman JPEG
 * (SOF0/SOF1, greyscale or YCbCr, any sampling factors, restart markers) into bytes, one per
 * pixel for grey and R,G,B for colour, kept in the caller's spare buffer when they fit. paint()
 * draws them row by row with drawRGB. Anything else (progressive, arithmetic, 12-bit, CMYK)
 * throws an Exception.
 */
public class GifDecoder{
    // Natural (row-major) index of the k-th coefficient in zigzag order.
    private static final byte[] ZIGZAG = {
        0, 1, 8,16, 9, 2, 3,10,17,24,32,25,18,11, 4, 5,
       12,19,26,33,40,48,41,34,27,20,13, 6, 7,14,21,28,
       35,42,49,56,57,50,43,36,29,22,15,23,30,37,44,51,
       58,59,52,45,38,31,39,46,53,60,61,54,47,55,62,63};
    // IDCT_COS[u*8+x] = 4096 * C(u)/2 * cos((2x+1)u*pi/16), C(0) = 1/sqrt(2), else 1.
    private static final int[] IDCT_COS = new int[64];
    static{
        for(int u=0;u<8;u++){
            for(int x=0;x<8;x++){
                double c = Math.cos((2*x+1)*u*Math.PI/16)/2;
                if(u==0) c = c/Math.sqrt(2);
                IDCT_COS[u*8+x] = (int)Math.floor(c*4096+0.5);
            }
        }
    }

    private int width;
    private int height;
    private int components;
    private byte[] pixels;
    private int pixelOffset;

    private byte[] data;
    private int pos;
    private int bitBuffer;
    private int bitCount;

    private final int[][] quant = new int[4][];
    // Huffman tables, slot = class*4 + id: largest code of each length (-1 if none),
    // offset from a code to its value index, and the values.
    private final int[][] huffMax = new int[8][];
    private final int[][] huffOffset = new int[8][];
    private final byte[][] huffValues = new byte[8][];
    private int restartInterval;
    // per frame component: id, sampling factors, quantization table
    private int[] compId;
    private int[] compH;
    private int[] compV;
    private int[] compQ;

    /**
     * Decodes the JPEG at data[offset..]. The pixels go to work[workOffset..] when they fit there,
     * otherwise to a new array.
     */
    public GifDecoder(byte[] data, int offset, byte[] work, int workOffset) throws Exception{
        this.data = data;
        pos = offset;
        if(readByte()!=0xff || readByte()!=0xd8) throw new Exception("not a JPEG");
        while(true){
            int marker = readByte();
            if(marker!=0xff) throw new Exception("bad marker");
            while(marker==0xff) marker = readByte();
            if(marker==0xd9) throw new Exception("no picture");
            int length = readWord();
            int end = pos+length-2;
            if(marker==0xdb){
                readQuant(end);
            }else if(marker==0xc4){
                readHuffman(end);
            }else if(marker==0xc0 || marker==0xc1){
                readFrame();
                long need = (long)width*height*components;
                if(work!=null && workOffset>=0 && work.length-workOffset>=need){
                    pixels = work;
                    pixelOffset = workOffset;
                }else{
                    // the caller catches only Exception, so no OutOfMemoryError may escape
                    try{
                        if(need>Integer.MAX_VALUE) throw new OutOfMemoryError();
                        pixels = new byte[(int)need];
                    }catch(OutOfMemoryError e){
                        throw new Exception("picture too large");
                    }
                }
            }else if(marker>=0xc2 && marker<=0xcf && marker!=0xc4 && marker!=0xc8 && marker!=0xcc){
                throw new Exception("unsupported JPEG");
            }else if(marker==0xdd){
                restartInterval = readWord();
            }else if(marker==0xda){
                if(compId==null) throw new Exception("no frame");
                readScan();
                this.data = null;
                return;
            }
            pos = end;
        }
    }

    /** Draws the picture with its top left at (x, y), clipped to the area (x0, y0, w, h). */
    public void paint(int x, int y, int x0, int y0, int w, int h, Graphics g){
        int left = Math.max(x0, x);
        int right = Math.min(x0+w, x+width);
        int top = Math.max(y0, y);
        int bottom = Math.min(y0+h, y+height);
        if(left>=right || top>=bottom) return;
        int n = right-left;
        int[] row = new int[n];
        for(int sy=top;sy<bottom;sy++){
            int p = pixelOffset+((sy-y)*width+left-x)*components;
            for(int i=0;i<n;i++){
                if(components==1){
                    int v = pixels[p++]&0xff;
                    row[i] = 0xff000000|v<<16|v<<8|v;
                }else{
                    row[i] = 0xff000000|(pixels[p]&0xff)<<16|(pixels[p+1]&0xff)<<8|pixels[p+2]&0xff;
                    p += 3;
                }
            }
            g.drawRGB(row, 0, n, left, sy, n, 1, false);
        }
    }

    private int readByte(){
        return data[pos++]&0xff;
    }

    private int readWord(){
        return readByte()<<8|readByte();
    }

    private void readQuant(int end) throws Exception{
        while(pos<end){
            int pq = readByte();
            if((pq&15)>3) throw new Exception("bad DQT");
            int[] q = new int[64];
            for(int k=0;k<64;k++){
                q[k] = (pq>>4)==0 ? readByte() : readWord();
            }
            quant[pq&15] = q;
        }
    }

    private void readHuffman(int end) throws Exception{
        while(pos<end){
            int tc = readByte();
            if((tc>>4)>1 || (tc&15)>3) throw new Exception("bad DHT");
            int slot = (tc>>4)*4+(tc&15);
            int[] counts = new int[17];
            int total = 0;
            for(int l=1;l<=16;l++){
                counts[l] = readByte();
                total += counts[l];
            }
            int[] max = new int[17];
            int[] off = new int[17];
            int code = 0;
            int k = 0;
            for(int l=1;l<=16;l++){
                // canonical codes: each length continues from the previous one, shifted left
                off[l] = k-code;
                code += counts[l];
                k += counts[l];
                max[l] = counts[l]>0 ? code-1 : -1;
                code <<= 1;
            }
            byte[] values = new byte[total];
            for(int i=0;i<total;i++) values[i] = (byte)readByte();
            huffMax[slot] = max;
            huffOffset[slot] = off;
            huffValues[slot] = values;
        }
    }

    private void readFrame() throws Exception{
        if(readByte()!=8) throw new Exception("unsupported precision");
        height = readWord();
        width = readWord();
        components = readByte();
        if(width==0 || height==0) throw new Exception("unsupported size");
        if(components!=1 && components!=3) throw new Exception("unsupported components");
        compId = new int[components];
        compH = new int[components];
        compV = new int[components];
        compQ = new int[components];
        for(int c=0;c<components;c++){
            compId[c] = readByte();
            int hv = readByte();
            compH[c] = hv>>4;
            compV[c] = hv&15;
            compQ[c] = readByte()&3;
            if(compH[c]<1 || compH[c]>4 || compV[c]<1 || compV[c]>4){
                throw new Exception("bad sampling");
            }
        }
        if(components==1){
            // a single component scan has one block per MCU whatever its factors say
            compH[0] = 1;
            compV[0] = 1;
        }
    }

    private void readScan() throws Exception{
        int ns = readByte();
        if(ns!=components) throw new Exception("unsupported scans");
        int[] dcSlot = new int[ns];
        int[] acSlot = new int[ns];
        for(int i=0;i<ns;i++){
            int id = readByte();
            int t = readByte();
            if(compId[i]!=id) throw new Exception("unsupported scan order");
            dcSlot[i] = t>>4&3;
            acSlot[i] = 4+(t&3);
            if(huffMax[dcSlot[i]]==null || huffMax[acSlot[i]]==null || quant[compQ[i]]==null){
                throw new Exception("missing table");
            }
        }
        pos += 3; // Ss, Se, Ah/Al are fixed in a sequential scan
        int hMax = 1;
        int vMax = 1;
        for(int c=0;c<ns;c++){
            hMax = Math.max(hMax, compH[c]);
            vMax = Math.max(vMax, compV[c]);
        }
        int mcuW = hMax*8;
        int mcuH = vMax*8;
        int mcusX = (width+mcuW-1)/mcuW;
        int mcusY = (height+mcuH-1)/mcuH;
        // One MCU row of samples per component.
        byte[][] strip = new byte[ns][];
        int[] stripW = new int[ns];
        for(int c=0;c<ns;c++){
            stripW[c] = mcusX*compH[c]*8;
            strip[c] = new byte[stripW[c]*compV[c]*8];
        }
        int[] pred = new int[ns];
        int[] block = new int[64];
        int[] tmp = new int[64];
        int mcu = 0;
        for(int my=0;my<mcusY;my++){
            for(int mx=0;mx<mcusX;mx++){
                if(restartInterval>0 && mcu>0 && mcu%restartInterval==0){
                    restart();
                    for(int c=0;c<ns;c++) pred[c] = 0;
                }
                mcu++;
                for(int c=0;c<ns;c++){
                    for(int v=0;v<compV[c];v++){
                        for(int h=0;h<compH[c];h++){
                            pred[c] = decodeBlock(block, pred[c], dcSlot[c], acSlot[c], quant[compQ[c]]);
                            idct(block, tmp, strip[c], (v*8)*stripW[c]+(mx*compH[c]+h)*8, stripW[c]);
                        }
                    }
                }
            }
            // Colour convert the strip, repeating subsampled samples.
            for(int yy=0;yy<mcuH && my*mcuH+yy<height;yy++){
                int p = pixelOffset+(my*mcuH+yy)*width*components;
                for(int x=0;x<width;x++){
                    int Y = strip[0][yy*compV[0]/vMax*stripW[0]+x*compH[0]/hMax]&0xff;
                    if(ns==1){
                        pixels[p++] = (byte)Y;
                        continue;
                    }
                    int cb = (strip[1][yy*compV[1]/vMax*stripW[1]+x*compH[1]/hMax]&0xff)-128;
                    int cr = (strip[2][yy*compV[2]/vMax*stripW[2]+x*compH[2]/hMax]&0xff)-128;
                    Y = (Y<<16)+32768;
                    pixels[p++] = clamp((Y+91881*cr)>>16);
                    pixels[p++] = clamp((Y-22554*cb-46802*cr)>>16);
                    pixels[p++] = clamp((Y+116130*cb)>>16);
                }
            }
        }
    }

    // Skips to just past the next RSTn marker and empties the bit buffer.
    private void restart(){
        bitCount = 0;
        while(pos+1<data.length){
            if((data[pos]&0xff)==0xff && (data[pos+1]&0xf8)==0xd0){
                pos += 2;
                return;
            }
            pos++;
        }
    }

    // Decodes one 8x8 block into natural order, dequantized; returns the new DC value.
    private int decodeBlock(int[] block, int pred, int dc, int ac, int[] q) throws Exception{
        for(int i=0;i<64;i++) block[i] = 0;
        int s = decodeHuffman(dc);
        pred += receive(s);
        block[0] = pred*q[0];
        for(int k=1;k<64;k++){
            int rs = decodeHuffman(ac);
            s = rs&15;
            if(s==0){
                if(rs!=0xf0) break; // end of block
                k += 15;
                continue;
            }
            k += rs>>4;
            if(k>63) throw new Exception("bad block");
            block[ZIGZAG[k]] = receive(s)*q[k];
        }
        return pred;
    }

    private int decodeHuffman(int slot) throws Exception{
        int[] max = huffMax[slot];
        int code = readBit();
        for(int l=1;l<=16;l++){
            if(code<=max[l]) return huffValues[slot][code+huffOffset[slot][l]]&0xff;
            code = code<<1|readBit();
        }
        throw new Exception("bad Huffman code");
    }

    // Reads s bits and extends them to a signed value.
    private int receive(int s){
        if(s==0) return 0;
        int v = 0;
        for(int i=0;i<s;i++) v = v<<1|readBit();
        if(v<(1<<(s-1))) v -= (1<<s)-1;
        return v;
    }

    // Next bit of entropy coded data; FF 00 is a stuffed FF, a marker or the end gives zeros.
    private int readBit(){
        if(bitCount==0){
            bitBuffer = 0;
            if(pos<data.length){
                int b = data[pos]&0xff;
                if(b!=0xff){
                    bitBuffer = b;
                    pos++;
                }else if(pos+1<data.length && data[pos+1]==0){
                    bitBuffer = 0xff;
                    pos += 2;
                }
            }
            bitCount = 8;
        }
        bitCount--;
        return bitBuffer>>bitCount&1;
    }

    // Separable 2D IDCT of block into out[offset..] (stride bytes a row), level shifted by 128.
    private static void idct(int[] block, int[] tmp, byte[] out, int offset, int stride){
        for(int y=0;y<8;y++){
            for(int x=0;x<8;x++){
                int sum = 0;
                for(int u=0;u<8;u++) sum += block[y*8+u]*IDCT_COS[u*8+x];
                tmp[y*8+x] = (sum+128)>>8;
            }
        }
        for(int x=0;x<8;x++){
            for(int y=0;y<8;y++){
                int sum = 0;
                for(int v=0;v<8;v++) sum += tmp[v*8+x]*IDCT_COS[v*8+y];
                out[offset+y*stride+x] = clamp(((sum+32768)>>16)+128);
            }
        }
    }

    private static byte clamp(int v){
        return (byte)(v<0 ? 0 : v>255 ? 255 : v);
    }
}
