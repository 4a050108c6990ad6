/*
 * Shows wrapped text that scrolls by lines, inside a box whose top two font lines hold an optional
 * caption. Small arrows below the text show when more text lies above or below. setBounds must run
 * before the other methods, since they use its font. appendText recomputes the scroll range and
 * sets the step to one page.
 */
package raltetor;

import javax.microedition.lcdui.Graphics;

public final class TextBox {

  BitmapFont font = null;
  String text = null;
  boolean visible = true;

  int x;
  int y;
  int width;
  int height;
  short align;
  int scrollOffset;
  int maxOffset;
  int scrollStep;
  private int bgColor = 0xffffff;
  private int arrowColor = 0x000000;
  private String caption = "";

  public TextBox() {
    text = "";
  }

  public final void setBounds(BitmapFont f, int x, int y, int width, int height, short align) {
    font = f;
    // Insets 4 pixels at each side, 3 plus two caption lines at the top, and 3 plus 4 at the
    // bottom for the arrows; paint adds these back to fill the whole box. Example: height 100 with
    // 10-pixel lines leaves 70.
    this.x = x + 4;
    this.y = y + 3 + font.getLineHeight() * 2;
    this.width = width - 4 - 4;
    this.height = height - 3 - 3 - font.getLineHeight() * 2 - 4;
    scrollOffset = 0;
    this.align = align;
  }

  public final int appendText(String message) {
    text += (message);
    updateScroll();
    setScrollStep(-1);
    return 1;
  }

  final void clearText() {
    text = "";
  }

  public final void paint(Graphics g) {
    if (visible) {
      g.setColor(bgColor);
      g.fillRect(x - 4, y - 3 - font.getLineHeight() * 2, width + 4 + 4, height + 3 + 3 + font.getLineHeight() * 2 + 4);
    }

    // Empty text skips the caption and the arrows as well.
    if (text.length() == 0) {
      return;
    }

    font.layoutText(g, text, x, y, width, align, height, scrollOffset, false);
    if (caption.length() > 0) {
      font.drawWrappedSpaced(g, caption, x - 4, y - 3 - font.getLineHeight() * 2 + font.getLineHeight() / 2 + 3, width + 4 + 4, (short) 3);
    }
    int arrowMarginLeft = x + width / 2;
    int arrowSpacing = 7;
    if (hasScrollUp()) {
      drawArrow(g, true, arrowMarginLeft - arrowSpacing, y + height + 1);
    }
    if (hasScrollDown()) {
      drawArrow(g, false, arrowMarginLeft, y + height + 1);
    }
  }

  public final void updateScroll() {
    int lineHeight = font.getLineHeight() + font.getLineGap();
    // Counts in lines. Example: 250 pixels of wrapped text with 12-pixel lines in a 70-pixel area
    // gives 20 - 5 = 15.
    maxOffset = font.measureWrapped(text, width) / lineHeight - height / lineHeight;
    if (maxOffset < 0) {
      maxOffset = 0;
    }
  }

  public final void resetScroll() {
    scrollOffset = 0;
  }

  public final void scrollUp() {
    scrollOffset -= scrollStep;
    if (scrollOffset < 0) {
      scrollOffset = 0;
    }
  }

  public final void scrollDown() {
    // Clamped to maxOffset, so hasScrollDown becomes false on the last page.
    scrollOffset += scrollStep;
    if (scrollOffset > maxOffset) {
      scrollOffset = maxOffset;
    }
  }

  public final void setCaption(String text1) {
    caption = text1;
  }

  public final void setArrowColor(int color) {
    arrowColor = color;
  }

  public final void setBackgroundColor(int color) {
    bgColor = color;
  }

  public final boolean hasScrollDown() {
    return scrollOffset < maxOffset;
  }

  public final boolean hasScrollUp() {
    return scrollOffset != 0;
  }

  public final void setScrollStep(int step) {
    if (step > 0) {
      scrollStep = step;
    } else {
      // A step of 0 or less means one page. Example: 70 pixels over 12-pixel lines gives 5, and at
      // least 1.
      int lineHeight = font.getLineHeight() + font.getLineGap();
      scrollStep = height / lineHeight;
      if (scrollStep < 1) {
        scrollStep = 1;
      }
    }
  }

  private void drawArrow(Graphics g, boolean up, int x, int y) {
    // An arrow colour of 0 turns the arrows off. Each arrow is 7 pixels wide and 4 rows tall; the
    // up arrow starts at its wide bottom row and narrows upward.
    if (arrowColor == 0)
      return;
    g.setColor(arrowColor);
    int inc = up ? -1 : 1;
    int yEnd = up ? -1 : 3 + 1;
    int yStart = up ? 3 : 0;
    int dx1 = 0;
    int dx2 = 6;
    for (int dy = yStart; dy != yEnd; dy += inc) {
      g.drawLine(x + dx1, y + dy, x + dx2, y + dy);
      dx1++;
      dx2--;
    }
  }

}
