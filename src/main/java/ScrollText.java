/*
 * Draws a paged, word-wrapped list of text items, with header items at the top of every page and a
 * scroll bar at the right. render lays out the headers and then the items from the saved start of
 * the current page, using layoutItem, which draws line by line and reports how many characters it
 * consumed. Where the view fills, render records where the next page would begin. pushPosition and
 * popPosition move through a stack of saved page starts, so paging goes forward one page at a time
 * and back the way it came. paint supplies the Graphics that render draws to.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ScrollText {
   /**
    * Pixels added after each glyph, both when measuring and when drawing.
    */
   private int gap;
   private BitmapFont font;
   private int padding;
   /**
    * Text width; setBounds sets it to the width minus 4, leaving a 4-pixel column for the scroll
    * bar.
    */
   private int maxWidth;
   /**
    * Sum of the item sizes in characters, not pixels; the scroll bar scales by it, and headers are
    * not counted.
    */
   private int totalHeight;
   private int viewHeight;
   private boolean enabled;
   private Vector items = new Vector();
   /**
    * Set by render: true only when every item from the page start was laid out without running out
    * of room; pushPosition pages forward only when it is false.
    */
   private boolean fullyVisible;
   /**
    * Headers are drawn at the top of every page and are never paged.
    */
   private Vector headers = new Vector();
   /**
    * Slot depth holds the page start that render reads. Slot 0 is never written, so depth 0 always
    * starts at the first item. pushPosition writes depth + 1, so it stops at depth 98.
    */
   private int[] savedItemIndex = new int[100];
   private int[] savedItemOffset = new int[100];
   /**
    * Index of the current page's slot; init resets it to 0, the first page, but leaves the saved
    * arrays as they are.
    */
   private int depth;
   /**
    * originX and originY are the view's top-left on screen; cursorX and cursorY are relative to
    * that point.
    */
   private int originX;
   private int originY;
   private int cursorX;
   private int cursorY;
   /**
    * startOffset and startIndex are where the page being rendered begins, copied from the slot at
    * depth.
    */
   private int startOffset;
   private int startIndex;
   /**
    * itemOffset and itemIndex are where the next page would begin, set by render when the view
    * fills; pushPosition saves them.
    */
   private int itemOffset;
   private int itemIndex;
   private ImageTable decorator;
   /**
    * Kept from the last paint call; render draws to it.
    */
   private Graphics graphics;

   public ScrollText(BitmapFont font, int padding, int gap) {
      this.totalHeight = 0;
      this.font = font;
      this.padding = padding;
      this.gap = gap;
      this.init();
   }

   /**
    * Only items add to the scroll bar's scale; saved page starts are not recomputed.
    */
   public void addItem(ByteSequence item) {
      this.items.addElement(item);
      this.totalHeight += item.size();
   }

   public void addHeader(ByteSequence item) {
      this.headers.addElement(item);
   }

   // Lays out and draws one item from startPos; returns the number of characters consumed,
   // negated when the view filled up before the item ended.
   private int layoutItem(ByteSequence content, int startPos, boolean isHeader) {
      boolean isOverflow = false;
      int lineHeight = this.font.getHeight() + this.padding;
      int margin = 2;
      boolean hasWrapped = false;
      this.cursorX += margin;
      int wrapBoundary;
      // Headers may run 6 pixels past maxWidth because they sit above the scroll bar, which render
      // draws only below the headers.
      if (isHeader) {
         wrapBoundary = this.maxWidth + 6;
      } else {
         wrapBoundary = this.maxWidth;
      }

      int consumed = 0;
      int lineStart = startPos;
      int lastLineIndex = content.size() - 1;
      // Empty content draws nothing and returns 0, which render treats as the end of the page.
      if (lastLineIndex < 0) {
         return 0;
      } else {
         int pass = 1;

         // Each pass lays out one line, and 2000 caps the lines per call.
         while(pass < 2000) {
            int breakPos = -1;
            // Measuring starts at the current cursor, so a line that begins mid-row after a
            // previous item has less room.
            int pixelCount = this.cursorX;
            boolean alreadyWrapped = false;
            boolean reachedEnd = false;
            hasWrapped = false;
            int wordWidth = 0;
            int charPos = lineStart;

            // Scans forward until the line overflows or a tab forces a break; breakPos tracks the
            // last non-word character, which is the preferred break.
            while(charPos <= lastLineIndex) {
               byte c = content.byteAt(charPos);
               int cw = this.font.getCharWidth(c);
               pixelCount += cw + this.gap;
               boolean coveredByDecoratorSpan = false;
               // A pair with a decorator image is measured as that image plus 4 pixels in place of
               // both glyphs; if it overflows, the break falls before the pair (charPos - 2), so
               // the whole pair moves to the next line.
               if (this.decorator != null && charPos > lineStart) {
                  byte prevChar = content.byteAt(charPos - 1);
                  int ligatureWidth = this.decorator.getWidthByCode(prevChar, c);
                  if (ligatureWidth > 0) {
                     pixelCount += ligatureWidth - cw + 4 + this.gap - this.font.getCharWidth(prevChar);
                     coveredByDecoratorSpan = true;
                     if (pixelCount > wrapBoundary) {
                        breakPos = charPos - 2;
                        alreadyWrapped = true;
                        break;
                     }
                  }
               }

               if (!coveredByDecoratorSpan) {
                  // A tab ends the line at itself; it is consumed but never drawn, and it sets
                  // hasWrapped so the next item starts on a fresh row.
                  if (content.isTab(charPos)) {
                     breakPos = charPos;
                     alreadyWrapped = true;
                     hasWrapped = true;
                     break;
                  }

                  if (pixelCount > wrapBoundary) {
                     // A word wider than a third of the line is split before the overflowing
                     // character; otherwise the line breaks at the last non-word character. With a
                     // 120-pixel boundary, a word over 40 pixels is split. If no break point was
                     // seen, breakPos stays -1, nothing is drawn and only the cursor moves down.
                     if (wordWidth > wrapBoundary / 3) {
                        breakPos = charPos - 1;
                     }

                     alreadyWrapped = true;
                     break;
                  }

                  if (this.font.isWordChar(c)) {
                     wordWidth += cw + this.gap;
                  } else {
                     wordWidth = 0;
                     breakPos = charPos;
                  }
               }

               ++charPos;
            }

            if (!alreadyWrapped) {
               // No overflow, so the rest of the item fits on this line.
               breakPos = lastLineIndex;
               reachedEnd = true;
            }

            if (breakPos >= 0) {
               boolean onlyLeadingSpaces = true;

               // A segment made only of whitespace gets no background fill.
               for(int i = lineStart; i <= breakPos; ++i) {
                  if (!content.isWhitespace(i)) {
                     onlyLeadingSpaces = false;
                     break;
                  }
               }

               // The line is filled in the background colour, and the glyphs are drawn in the
               // foreground colour.
               this.graphics.setColor(content.background);
               // The fill starts back at the margin, so it covers the gap before the first glyph.
               int fillWidth = wrapBoundary - this.cursorX;
               if (!onlyLeadingSpaces) {
                  // When another line would not fit below, the fill runs to the bottom of the
                  // view, clearing the space left at the end of the page.
                  if (this.cursorY + lineHeight + lineHeight > this.viewHeight) {
                     this.graphics.fillRect(this.cursorX + this.originX - margin, this.cursorY + this.originY, fillWidth, this.viewHeight - this.cursorY);
                  } else {
                     this.graphics.fillRect(this.cursorX + this.originX - margin, this.cursorY + this.originY, fillWidth, lineHeight);
                  }
               }

               this.graphics.setColor(content.foreground);

               // consumed counts every character in the segment, tabs included.
               for(int i = lineStart; i <= breakPos; ++i) {
                  if (!content.isTab(i)) {
                     byte c = content.byteAt(i);
                     this.cursorX += this.font.draw(this.graphics, this.cursorX + this.originX, this.cursorY + this.originY, c) + this.gap;
                     if (this.decorator != null && i > lineStart) {
                        byte prevChar = content.byteAt(i - 1);
                        int ligatureWidth = this.decorator.getWidthByCode(prevChar, c);
                        // Both glyphs are drawn first; the cursor then backs up over them, they
                        // are painted out with the background, the decorator image is drawn 2
                        // pixels in, and the cursor advances by its width plus 4 and a gap.
                        if (ligatureWidth > 0) {
                           int spanWidth = this.font.getCharWidth(prevChar) + this.gap + this.font.getCharWidth(c);
                           this.cursorX -= spanWidth;
                           this.graphics.setColor(content.background);
                           this.graphics.fillRect(this.cursorX + this.originX, this.cursorY + this.originY, spanWidth, lineHeight);
                           this.decorator.drawByCode(this.graphics, this.cursorX + this.originX + 2, this.cursorY + this.originY, prevChar, c);
                           this.cursorX += ligatureWidth + this.gap + 4;
                           this.graphics.setColor(content.foreground);
                        }
                     }
                  }

                  ++consumed;
               }

               lineStart = breakPos + 1;
            }

            if (alreadyWrapped) {
               // After a break, a new row starts at the margin; whitespace at its start is
               // consumed but not drawn.
               this.cursorY += lineHeight;
               this.cursorX = margin;
               int skipped = 0;

               // skip whitespace at the start of the next line
               for(int i = lineStart; i <= lastLineIndex && content.isWhitespace(i); ++i) {
                  ++skipped;
               }

               if (skipped > 0) {
                  lineStart += skipped;
                  consumed += skipped;
               }
            }

            // Stops when the next line would not fit; the count is then returned negated.
            if (this.cursorY + lineHeight > this.viewHeight) {
               isOverflow = true;
               break;
            }

            if (reachedEnd || lineStart > lastLineIndex) {
               break;
            }

            ++pass;
         }

         // hasWrapped reflects only the last pass. Ending on a tab starts the next item at the
         // left edge; otherwise the next item continues on this row after a gap and margin, so
         // items flow inline.
         if (hasWrapped) {
            this.cursorX = 0;
         } else {
            this.cursorX = this.cursorX + this.gap + margin;
         }

         if (isOverflow) {
            // Zero cannot carry the sign, so an overflow with nothing consumed returns 0.
            consumed = -consumed;
         }

         return consumed;
      }
   }

   private void init() {
      this.cursorX = 0;
      this.cursorY = 0;
      this.startOffset = 0;
      this.startIndex = 0;
      this.itemOffset = 0;
      this.itemIndex = 0;
      this.depth = 0;
   }

   public void paint(Graphics g) {
      this.graphics = g;
      this.render();
   }

   public void setBounds(int x, int y, int width, int height) {
      this.viewHeight = height;
      this.maxWidth = width - 4;
      this.originX = x;
      this.originY = y;
      this.init();
   }

   public void setMetrics(BitmapFont font, int padding, int gap) {
      this.font = font;
      this.padding = padding;
      this.gap = gap;
      this.init();
   }

   public void setDecorator(ImageTable decorator) {
      this.decorator = decorator;
   }

   public void render() {
      this.cursorX = 0;
      this.cursorY = 0;

      // Headers are laid out from the top on each render; the loop stops at the first header that
      // returns 0 or overflows.
      for(int i = 0; i < this.headers.size() && this.layoutItem((ByteSequence)this.headers.elementAt(i), 0, true) > 0; ++i) {
      }

      // Height taken by the headers; the scroll bar covers only the rest of the view.
      int pageHeight = this.cursorY;
      this.startOffset = this.savedItemOffset[this.depth];
      this.startIndex = this.savedItemIndex[this.depth];
      this.fullyVisible = true;

      for(int i = this.startIndex; i < this.items.size(); ++i) {
         ByteSequence item = (ByteSequence)this.items.elementAt(i);
         int offset;
         // Only the page's first item resumes partway through.
         if (this.startIndex == i) {
            offset = this.startOffset;
         } else {
            offset = 0;
         }

         offset = this.layoutItem(item, offset, false);
         if (offset < 0) {
            this.fullyVisible = false;
            if (this.startIndex == i) {
               // For the first item, the count is added to where it began: startOffset 30 and a
               // return of -45 give itemOffset 75.
               this.itemOffset = this.startOffset - offset;
            } else {
               this.itemOffset = -offset;
            }

            this.itemIndex = i;
            // If the item was drawn to its end, the next page begins at the following item.
            if (this.itemOffset >= item.size()) {
               this.itemOffset = 0;
               ++this.itemIndex;
            }
            break;
         }

         // A zero return, from an empty item or from an overflow with nothing consumed, also ends
         // the page, and the next page starts at that item.
         if (offset == 0) {
            this.fullyVisible = false;
            this.itemOffset = 0;
            this.itemIndex = i;
            break;
         }
      }

      // The thumb sits at the fraction of all item characters that lie before the next page start.
      // With a 100-pixel view, 20 pixels of headers and 50 of 200 characters before it, thumbY =
      // 80 * 50 / 200 = 20. When everything fits, the thumb sits at the bottom.
      if (this.totalHeight > 0) {
         int thumbHeight = 0;
         int thumbY;
         if (!this.fullyVisible) {
            thumbHeight = 0;

            for(thumbY = 0; thumbY < this.itemIndex; ++thumbY) {
               thumbHeight += ((ByteSequence)this.items.elementAt(thumbY)).size();
            }

            thumbHeight += this.itemOffset;
            thumbY = (this.viewHeight - pageHeight) * thumbHeight / this.totalHeight;
         } else {
            thumbY = this.viewHeight - pageHeight;
         }

         // Draws the 4-pixel track, then the part above the thumb, the part below it, and a
         // 2-pixel marker at the thumb.
         this.graphics.setColor(16777215);
         this.graphics.fillRect(this.originX + this.maxWidth, this.originY + pageHeight, 4, this.viewHeight - pageHeight);
         this.graphics.setColor(65280);
         this.graphics.fillRect(this.originX + this.maxWidth + 1, this.originY + pageHeight, 2, thumbY);
         this.graphics.setColor(16711680);
         this.graphics.fillRect(this.originX + this.maxWidth + 1, this.originY + pageHeight + thumbY, 2, this.viewHeight - pageHeight - thumbY);
         this.graphics.setColor(0);
         this.graphics.fillRect(this.originX + this.maxWidth, this.originY + pageHeight + thumbY - 1, 4, 2);
      }

   }

   public void reset() {
      this.init();
   }

   public void pushPosition() {
      // Only when text remains and a slot is left, so paging past the end does nothing.
      if (!this.fullyVisible && this.depth + 2 < this.savedItemIndex.length) {
         // The next page start found by the last render becomes the new page's slot.
         ++this.depth;
         this.savedItemOffset[this.depth] = this.itemOffset;
         this.savedItemIndex[this.depth] = this.itemIndex;
         this.savedItemOffset[this.depth + 1] = 0;
         this.savedItemIndex[this.depth + 1] = 0;
      }

   }

   public void popPosition() {
      // At depth 0, it stays on the first page.
      if (this.depth > 0) {
         --this.depth;
      } else {
         this.depth = 0;
      }

      // Clears the slot just left; render then reads the previous page's start.
      this.savedItemOffset[this.depth + 1] = 0;
      this.savedItemIndex[this.depth + 1] = 0;
   }
}
