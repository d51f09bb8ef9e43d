/*
 * Keeps a fixed number of images, each keyed by a 16-bit code built from two characters, so
 * callers can draw an image or read its width by passing those two character values.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageTable {
    private int[] codes;
    private Image[] images;
    private int capacity;

    public ImageTable(int size) {
        capacity = size;
        codes = new int[capacity];
        images = new Image[capacity];
    }

    public void add(String name, Image img) {
        for (int i = 0; i < capacity; i++) {
            if (images[i] == null) {
                // The first character becomes the high byte and the second the low byte, so "AB"
                // gives 0x4142; a name shorter than two characters throws, and when every slot is
                // taken the image is silently dropped.
                codes[i] = ((name.charAt(0) & 0xff) << 8) | (name.charAt(1) & 0xff);
                images[i] = img;
                break;
            }
        }
    }
    
    public void drawByCode(Graphics gr, int x, int y, int first, int second) {
        int code = ((first & 0xff) << 8) | (second & 0xff);
        for (int i = 0; i < capacity; i++) {
            // Every slot with a matching code is drawn at the same top-left point, not only the
            // first one.
            if (codes[i] == code)
                if (images[i] != null)
                    gr.drawImage(images[i], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public int getWidthByCode(int first, int second) {
        int code = ((first & 0xff) << 8) | (second & 0xff);
        for (int i = 0; i < capacity; i++) {
            if (codes[i] == code) {
                if (images[i] != null)
                    return images[i].getWidth();
            }
        }
        // Zero also means that no image has this code.
        return 0;
    }
}
