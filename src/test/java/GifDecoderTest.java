/*
 * Builds a test picture, encodes it as JPEG through ImageIO, hands the bytes to GifDecoder and
 * records what its paint call draws through a Graphics subclass. The encoding can set the first
 * component's sampling factors, a restart interval and progressive mode. check compares every
 * recorded pixel with the source within fixed error bounds. The tests cover 4:2:0, 4:4:4, 4:2:2
 * with restarts, greyscale with and without restarts, a progressive file that must be refused, and
 * painting with an offset and a clip.
 */
import static org.junit.Assert.*;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.*;
import javax.imageio.metadata.*;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.junit.Test;
import org.w3c.dom.Element;

/** Encodes pictures with ImageIO, decodes them with GifDecoder and checks the painted pixels. */
public class GifDecoderTest{
    /**
     * Neither 37 nor 29 is a multiple of 8 or 16, so the last block row and column of the JPEG are
     * only partly covered by the picture.
     */
    static final int W = 37, H = 29, RGB = BufferedImage.TYPE_INT_RGB, GREY = BufferedImage.TYPE_BYTE_GRAY;
    /**
     * Native metadata format of the JDK JPEG writer; its tree holds the markerSequence,
     * componentSpec, sof and dri nodes edited in jpeg.
     */
    static final String FORMAT = "javax_imageio_jpeg_image_1.0";

    // Records drawRGB calls into a pixel array; untouched pixels stay 1.
    static class Recorder extends javax.microedition.lcdui.Graphics{
        final int w;
        final int[] px;
        Recorder(int w, int h){
            this.w = w;
            px = new int[w*h];
            java.util.Arrays.fill(px, 1);
        }
        public void drawRGB(int[] rgb, int off, int scan, int x, int y, int dw, int dh, boolean alpha){
            // There is no clipping here: a pixel past the row end wraps into the next row, and one
            // past the array throws, so a paint that strays outside the clip fails the test either
            // way.
            for(int j=0;j<dh;j++) for(int i=0;i<dw;i++) px[(y+j)*w+x+i] = rgb[off+j*scan+i]&0xffffff;
        }
    }

    // A gradient with a circle and a box.
    static BufferedImage picture(int type){
        BufferedImage img = new BufferedImage(W, H, type);
        // Each channel stays within 0..255, so Color does not throw: red reaches 36*6=216, green
        // 28*8=224, and blue drops to 200-72-56=72 at the far corner.
        for(int y=0;y<H;y++) for(int x=0;x<W;x++) img.setRGB(x, y, new Color(x*6, y*8, 200-x*2-y*2).getRGB());
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(230, 180, 60));
        g.fillOval(14, 6, 16, 16);
        g.setColor(new Color(40, 90, 120));
        g.fillRect(3, 18, 9, 7);
        return img;
    }

    // h, v: sampling factors of the first colour component; dri: restart interval or 0.
    static byte[] jpeg(BufferedImage img, int h, int v, int dri, boolean progressive) throws Exception{
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(0.9f);
        if(progressive) param.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);
        IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(img), param);
        Element tree = (Element)meta.getAsTree(FORMAT);
        Element seq = (Element)tree.getElementsByTagName("markerSequence").item(0);
        // Only the first component gets the given factors, and the others keep their defaults; for
        // example h=2, v=2 gives 4:2:0.
        Element spec = (Element)seq.getElementsByTagName("componentSpec").item(0);
        spec.setAttribute("HsamplingFactor", ""+h);
        spec.setAttribute("VsamplingFactor", ""+v);
        if(dri>0){
            Element e = new IIOMetadataNode("dri");
            e.setAttribute("interval", ""+dri);
            // The dri node goes before sof in the marker sequence.
            seq.insertBefore(e, seq.getElementsByTagName("sof").item(0));
        }
        // The edited DOM only takes effect once it is written back into the metadata.
        meta.setFromTree(FORMAT, tree);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writer.setOutput(new MemoryCacheImageOutputStream(bytes));
        writer.write(null, new IIOImage(img, null, meta), param);
        ((MemoryCacheImageOutputStream)writer.getOutput()).close();
        byte[] b = bytes.toByteArray();
        // the restart markers are really there
        if(dri>0) assertTrue(new String(b, "ISO-8859-1").indexOf("\u00ff\u00d1")>0);
        return b;
    }

    // As the MIDlet does: the JPEG at the start of a buffer with spare bytes after it.
    static GifDecoder decode(byte[] jpeg, int spare) throws Exception{
        // Two zero bytes follow the JPEG, and the fourth argument points just past them, at the
        // spare bytes.
        byte[] buffer = new byte[jpeg.length+2+spare];
        System.arraycopy(jpeg, 0, buffer, 0, jpeg.length);
        return new GifDecoder(buffer, 0, buffer, jpeg.length+2);
    }

    static double luma(int p){
        return 0.299*(p>>16&255)+0.587*(p>>8&255)+0.114*(p&255);
    }

    // Against the source: mean error per channel, and mean and max error of luma (never subsampled).
    static void check(int type, int h, int v, int dri, int spare) throws Exception{
        BufferedImage img = picture(type);
        GifDecoder d = decode(jpeg(img, h, v, dri, false), spare);
        Recorder r = new Recorder(W, H);
        d.paint(0, 0, 0, 0, W, H, r);
        double sum = 0, lumaSum = 0, lumaMax = 0;
        for(int i=0;i<W*H;i++){
            // For grey the stored sample is read directly and copied into all three channels, for
            // example 0x80*0x10101=0x808080, instead of taking getRGB's converted value.
            int a = type==GREY ? img.getRaster().getSample(i%W, i/W, 0)*0x10101 : img.getRGB(i%W, i/W);
            // Dividing by 3 and by W*H makes sum the mean error of a single channel over the whole
            // picture.
            for(int s=0;s<24;s+=8) sum += Math.abs((a>>s&255)-(r.px[i]>>s&255))/3.0/(W*H);
            double e = Math.abs(luma(a)-luma(r.px[i]));
            lumaSum += e/(W*H);
            lumaMax = Math.max(lumaMax, e);
        }
        assertTrue("mean error "+sum+", luma "+lumaSum+", max "+lumaMax, sum<8 && lumaSum<3 && lumaMax<25);
    }

    @Test public void colour() throws Exception{
        check(RGB, 2, 2, 0, W*H*3); // 4:2:0
        check(RGB, 1, 1, 0, W*H*3); // 4:4:4
        // The spare space is 0 here, unlike the three bytes per pixel given to the other calls.
        check(RGB, 2, 1, 2, 0); // 4:2:2 with restarts, pixels not fitting the spare space
    }

    @Test public void grey() throws Exception{
        check(GREY, 1, 1, 0, W*H);
        check(GREY, 1, 1, 3, W*H);
    }

    @Test public void progressiveRefused() throws Exception{
        byte[] jpeg = jpeg(picture(RGB), 2, 2, 0, true);
        try{
            decode(jpeg, W*H*3);
            // fail() throws an AssertionError, which is not an Exception, so the empty catch
            // cannot hide a decode that succeeds.
            fail();
        }catch(Exception e){
        }
    }

    @Test public void paintHonoursOffsetAndClip() throws Exception{
        GifDecoder d = decode(jpeg(picture(RGB), 2, 2, 0, false), W*H*3);
        Recorder full = new Recorder(W, H);
        d.paint(0, 0, 0, 0, W, H, full);
        Recorder r = new Recorder(40, 40);
        // The expected pixels place the source origin at (-16,3) and paint only the 15x10
        // rectangle at (2,5); target (2,5) must therefore equal source (18,2), and every other
        // pixel keeps 1.
        d.paint(-16, 3, 2, 5, 15, 10, r);
        for(int y=0;y<40;y++) for(int x=0;x<40;x++){
            boolean inside = x>=2 && x<17 && y>=5 && y<15;
            assertEquals(x+","+y, inside ? full.px[(y-3)*W+x+16] : 1, r.px[y*40+x]);
        }
    }
}
