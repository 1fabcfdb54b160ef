/*
 * Vertical box that scrolls its children and draws a 5-pixel scroll bar in a 6-pixel strip at its
 * right edge. sizeVertical lays out the children in the narrower width and sums their heights into
 * totalHeight, from which the thumb length follows. acceptsValue changes scrollOffset, either to
 * keep the focused widget in view or to step by 21 pixels. renderChildren paints the children
 * shifted up by scrollOffset inside a clip and then draws the bar. Colours are read once from the
 * style of a screen found under the document's first element.
 */
package unnamed;

public final class ScrollingPanel extends Box {
   private int barColor;
   private int thumbColor;
   private int trackColor;
   private int scrollOffset;
   private int totalHeight;
   private long totalLength;
   private long visibleLength;
   private int maxScroll;

   public ScrollingPanel(PageContext pc) {
      super(pc, 32804, 2);
      this.scrollOffset = 0;
   }

   public final void ensureInitialized() {
      super.ensureInitialized();
      // Flag 1024 marks the colours as read, so later calls skip the lookup.
      if ((this.stateFlags & 1024) != 1024) {
         Screen ui = (Screen)this.document.findFirstElement().findChildByNameIndex(32800);
         this.barColor = this.lookupStyleInt(ui, 32847);
         this.trackColor = this.lookupStyleInt(ui, 32845);
         this.thumbColor = this.lookupStyleInt(ui, 32846);
         this.stateFlags |= 1024;
      }
   }

   public final void sizeVertical(int w, int h) {
      // Six pixels are kept for the bar, and the children are sized in the remaining width.
      super.sizeVertical(w - 6, 0);
      this.totalHeight = 0;
      this.totalLength = 0L;
      int size = this.children.size();

      for(int i = 0; i < size; ++i) {
         Widget sc = (Widget)this.children.elementAt(i);
         this.totalHeight += sc.height;
      }

      this.visibleLength = FixedPoint.fromLong(this.height);
      // at least one pixel: the thumb's size and place divide by it
      this.totalLength = FixedPoint.fromLong(Math.max(this.totalHeight, 1));
      // The thumb length is visible squared over total, so a height of 100 over 400 pixels of
      // content gives a thumb of 25.
      this.maxScroll = (int)FixedPoint.truncate(FixedPoint.multiply(FixedPoint.divide(this.visibleLength, this.totalLength), this.visibleLength));
   }

   public final boolean acceptsValue(int val) {
      boolean hasEffect = super.acceptsValue(val);
      Widget dsc = Screen.getFocused();
      if (hasEffect && dsc != null) {
         short dy = 0;
         // Scrolls just far enough to bring the focused widget fully into view. With the panel at
         // y 0, height 100 and offset 0, a widget at y 90 with height 20 gives dy 10.
         if (dsc.y + dsc.height >= this.y + this.scrollOffset + this.height) {
            dy = (short)(dsc.y + dsc.height - (this.y + this.scrollOffset + this.height));
         } else if (dsc.y < this.y + this.scrollOffset) {
            dy = (short)(dsc.y - (this.y + this.scrollOffset));
         }

         this.scrollBy(dy);
      }

      short increment;
      // A value the children didn't use scrolls by 21 pixels: 1 moves back while the offset is
      // above zero, and 6 moves forward while content remains below.
      if (!hasEffect) {
         switch (val) {
            case 1:
               if (this.scrollOffset > 0) {
                  increment = 21;
                  this.scrollBy((short)(-increment));
                  hasEffect = true;
                  return hasEffect;
               }
               break;
            case 6:
               if (this.height + this.scrollOffset < this.totalHeight) {
                  increment = 21;
                  this.scrollBy((short)increment);
                  hasEffect = true;
               }
         }
      }

      return hasEffect;
   }

   private void scrollBy(short val) {
      this.scrollOffset += val;
      // Only the lower bound is clamped; the forward step checks for remaining content before it
      // calls this.
      if (this.scrollOffset < 0) {
         this.scrollOffset = 0;
      }

   }

   public final void renderChildren(GraphicsWrapper g, int numSpaces, int trimLeading) {
      int cx = g.getClipX();
      int cy = g.getClipY();
      int cw = g.getClipWidth();
      int ch = g.getClipHeight();
      g.clipAndTranslateUp(this.x, this.y, this.width - 6, this.height, this.scrollOffset);
      super.renderChildren(g, numSpaces, trimLeading);
      // The saved clip is restored before the bar is drawn outside the scrolled area.
      g.translateAndClip(cx, cy, cw, ch, this.scrollOffset);
      long scrollPos = FixedPoint.fromLong(this.scrollOffset);
      long cof = FixedPoint.divide(scrollPos, this.totalLength);
      // The thumb top is the offset over the total times the visible height, so offset 200 with
      // 400 pixels of content and height 100 puts it 50 pixels down.
      int ty = (int)FixedPoint.truncate(FixedPoint.multiply(cof, this.visibleLength));
      Widget.drawScrollBar(g, this.x + this.width - 6, this.y + 1, 5, this.height - 2, this.y + 1 + ty, this.maxScroll, this.trackColor, this.thumbColor, this.barColor, true);
   }

   public final boolean hasContent() {
      return true;
   }
}
