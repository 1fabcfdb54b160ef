/*
 * Item that reserves a column at its left edge for a check-box or radio image and draws the state
 * image there before its normal content. The four images are static, so they are loaded by the
 * first instance of each style and shared by every later one. sizeVertical and placeVertical
 * narrow the content by the image width and shift it right by the same amount, so paintItem can
 * draw the image at this.x without overlapping the content. A missing image counts as width zero.
 */
package unnamed;

import java.io.IOException;

public final class CheckRadioItem extends ItemBase {
   private static ImageHolder checkImage = null;
   private static ImageHolder checkSelectedImage = null;
   private static ImageHolder radioImage = null;
   private static ImageHolder radioSelectedImage = null;

   public CheckRadioItem(PageContext pc, int type, boolean isCheckBox) {
      super(pc, type, isCheckBox);

      // If a load fails, the image stays null; sizing then treats it as zero width and painting
      // skips it.
      try {
         if (isCheckBox && checkImage == null) {
            checkImage = ImageHolder.loadImage(this.getClass().getResourceAsStream("/img/c0.png"));
            checkSelectedImage = ImageHolder.loadImage(this.getClass().getResourceAsStream("/img/c1.png"));
         } else if (radioImage == null) {
            radioImage = ImageHolder.loadImage(this.getClass().getResourceAsStream("/img/r0.png"));
            radioSelectedImage = ImageHolder.loadImage(this.getClass().getResourceAsStream("/img/r1.png"));
         }
      } catch (IOException e) {
      }

   }

   public final void buildChildren() {
      Node summaryNode = this.findChild(32773);
      if (summaryNode != null) {
         this.policy = 32773;
      }

      super.buildChildren();
   }

   public final void sizeVertical(int w, int h) {
      ImageHolder checkImg;
      int checkWidth = (checkImg = this.getCheckImage()) != null ? checkImg.width : 0;
      super.sizeVertical(w - checkWidth, h);
   }

   public final void placeVertical(int dx, int dy) {
      ImageHolder checkImg;
      int checkWidth = (checkImg = this.getCheckImage()) != null ? checkImg.width : 0;
      super.placeVertical(dx + checkWidth, dy);
   }

   private ImageHolder getCheckImage() {
      return this.checkable ? checkImage : radioImage;
   }

   private ImageHolder getSelectedCheckImage() {
      return this.checkable ? checkSelectedImage : radioSelectedImage;
   }

   public final synchronized void paintItem(GraphicsWrapper g, int row, GuardedElement element) {
      // Selection is checked for the row being painted, so the selected or plain image is chosen
      // per row.
      ImageHolder checkImg = this.isSelected(row) ? this.getSelectedCheckImage() : this.getCheckImage();
      if (checkImg != null) {
         int bkgColor = element.getStyleInt(32833, element.getStyleState());
         int checkWidth = checkImg.width;
         // A negative style value means no background fill, so only the image is drawn.
         if (bkgColor >= 0) {
            g.setColor(bkgColor);
            g.fillRect(this.x, element.y, checkWidth, element.height);
         }

         g.drawImage(checkImg, this.x, element.y, 20);
      }

      super.paintItem(g, row, element);
   }
}
