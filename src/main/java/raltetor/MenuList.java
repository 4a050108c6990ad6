/*
 * Keeps a fixed-capacity list of menu entries in parallel arrays of ids, labels, shown flags and
 * values. It draws them as a framed, centred panel with a wrapped title, an optional team icon and
 * a scrolling window of rows. Only entries whose checked flag is true are drawn or reachable, and
 * skipUnchecked is the stepping routine that layout, painting and navigation all use to move over
 * them. setCapacity must run before add, and most mutators rerun layout, which recomputes geometry
 * and puts the cursor and top row back on the first shown entry. paint draws only while dirty is
 * set.
 */
package raltetor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuList implements GameConfig {

  /**
   * Parallel arrays indexed by entry position; only positions 0 to count - 1 hold entries.
   */
  int ids[] = null;
  String[] labels = null;
  boolean checked[] = null;
  int values[] = null;

  int capacity = 0;
  int count = 0;
  int cursor = 0;
  /**
   * topIndex is the first entry in the scrolling window; firstIndex and lastIndex bound the cursor
   * in moveUp and moveDown.
   */
  int topIndex;
  int firstIndex;
  int lastIndex;

  String title = null;
  BitmapFont titleFont = null;
  BitmapFont itemFont = null;

  Image upArrow = null;
  Image downArrow = null;
  short arrowSize;
  short margin;
  short padding;
  short x;
  short y;
  short width;
  short height;
  short halfLine;
  short contentHeight;
  short rowHeight;
  short visibleRows;
  short maxItemWidth;

  int backgroundColor = 0x00000000;
  int highlightColor = 0x00000000;
  int borderColor = 0x00000000;
  int shadowColor = 0x00000000;
  boolean fullScreen = false;
  boolean dirty = true;
  boolean wrap = false;

  boolean hasIcon = false;

  MenuList() {
    firstIndex = 0;
    // 30000 is the bound until setCapacity sets lastIndex to capacity - 1.
    lastIndex = 30000;
  }

  final int getId(int index) {
    return ids[index];
  }

  final int indexOf(int id) {
    for (int i = 0; i < count; i++) {
      if (ids[i] == id) {
        return i;
      }
    }
    return -1;
  }

  public final int getSelectedId() {
    return getId(cursor);
  }

  final int countChecked() {
    int num = 0;
    for (int i = 0; i < count; i++) {
      if (checked[i]) {
        num++;
      }
    }
    return num;
  }

  // Moves n checked entries away from orig; stops at the last checked entry in range.
  final int skipUnchecked(int orig, int n) {
    int delta;
    if (n > 0) {
      delta = 1;
    } else if (n < 0) {
      delta = -1;
      n = -n;
    } else {
      return orig;
    }

    // For example, with checked = [T, F, T, F, T] and count 5, skipUnchecked(0, 2) steps to 2 and
    // then to 4. skipUnchecked(4, 1) finds nothing past 4 and returns 4 unchanged.
    int ind = orig;
    while (n > 0) {
      int i = ind + delta;
      while ((i < count) && (i >= 0) && !checked[i]) {
        i += delta;
      }
      if ((i >= count) || (i < 0)) {
        break;
      }
      ind = i;
      n--;
    }
    return ind;
  }

  final int getLastVisibleIndex() {
    // Counts visibleRows - 1 shown entries on from topIndex, so the window spans visibleRows shown
    // rows. It stops early if fewer remain.
    return skipUnchecked(topIndex, visibleRows - 1);
  }

  final void layout() {
    // Recomputes nothing until the title font, the item font and the title are all set, so the
    // earlier geometry stays in place.
    if (titleFont == null) {
      return;
    }
    if (itemFont == null) {
      return;
    }
    if (title == null) {
      return;
    }
    int screenWidth = GameMidlet.screenWidth();
    int screenHeight = GameMidlet.screenHeight();
    arrowSize = (short) 3;
    margin = (short) 3;
    padding = (short) 2;
    // Width is three quarters of the screen and at least 90, then widened to fit the title plus 6
    // + padding, capped at the screen width. Example: on a 176-pixel screen this gives 132, and a
    // 140-pixel title needs 148, so width becomes 148.
    width = (short) (3 * screenWidth / 4);
    if (width < 90) {
      width = (short) 90;
    }
    int minWidth = titleFont.stringWidth(title) + 6 + padding;
    if (minWidth > screenWidth) {
      minWidth = screenWidth;
    }
    if (width < minWidth) {
      width = (short) minWidth;
    }

    halfLine = (short) (titleFont.getLineHeight() / 2);
    // width2 is the inner text width, the panel minus both margins and one pixel on each side;
    // paint wraps the title to this same width.
    int width2 = width - margin * 2 - 2;
    if (hasIcon) {
      // Without the icon sheet a fixed 30 pixels is reserved. Otherwise the height uses the
      // tallest frame among teamOrder, so the icon of any team fits.
      if (GameMidlet.instance.sheets[2] == null) {
        // minimal default.
        contentHeight = (short) (titleFont.measureWrapped(title, width2) + 30 + 2 * halfLine);
      } else {
        // real icon.
        short maxIndexHeight = 0;
        short teamIndexHeight;
        for (int i = 0; i < GameConfig.teamOrder.length; i++) {
          teamIndexHeight = GameMidlet.instance.sheets[2].getFrameHeight(GameConfig.teamOrder[i]);
          if (teamIndexHeight > maxIndexHeight) {
            maxIndexHeight = teamIndexHeight;
          }
        }
        contentHeight = (short) (titleFont.measureWrapped(title, width2) + maxIndexHeight + 2 * halfLine);
      }
    } else {
      contentHeight = (short) (titleFont.measureWrapped(title, width2) + halfLine);
    }

    // Each row is one item-font line plus 2 pixels above and 2 below; paint starts the text 2
    // pixels down.
    rowHeight = (short) (itemFont.getLineHeight() + 2 + 2);

    // Starts with one row per shown entry and drops rows until the panel fits. Example: margin 3,
    // halfLine 5, contentHeight 40, rowHeight 14 and 12 entries give 224; on a 208-pixel screen
    // two rows go, leaving 196.
    visibleRows = (short) countChecked();
    height = (short) (margin + halfLine + contentHeight + visibleRows * rowHeight + halfLine + margin);
    while (height > screenHeight) {
      visibleRows--;
      height -= rowHeight;
    }

    x = (short) ((screenWidth - width) / 2);
    y = (short) ((screenHeight - height) / 2);

    // Reads checked[0], so capacity must be at least 1. If no entry is shown, skipUnchecked
    // returns 0 and the cursor stays there.
    cursor = 0;
    if (!checked[cursor]) {
      cursor = skipUnchecked(cursor, 1);
    }
    topIndex = cursor;

    // Full screen overrides the centred box but keeps the row count fitted above.
    if (fullScreen) {
      height = (short) screenHeight;
      width = (short) screenWidth;
      x = 0;
      y = 0;
    }

    // Uses the widest label so paint can start every label at one shared left edge.
    maxItemWidth = 0;
    int width3;
    for (int i = 0; i < count; i++) {
      width3 = itemFont.stringWidth(labels[i]);
      if (width3 > maxItemWidth) {
        maxItemWidth = (short) width3;
      }
    }
  }

  /**
   * add writes into these arrays, so this must run first. lastIndex becomes the last slot.
   */
  final void setCapacity(int capacity) {
    this.capacity = capacity;
    ids = new int[capacity];
    labels = new String[capacity];
    checked = new boolean[capacity];
    values = new int[capacity];
    firstIndex = 0;
    lastIndex = capacity - 1;
    for (int i = 0; i < this.capacity; i++) {
      ids[i] = -1;
      labels[i] = null;
      checked[i] = false;
      values[i] = 0;
    }
    layout();
  }

  public final void add(int id, String label) {
    add(id, label, 0);
  }

  /**
   * Appends at position count, shown by default. There is no bounds check, so adding more than
   * capacity entries throws ArrayIndexOutOfBoundsException. Bit 0 of value makes paint draw an
   * inset bar above the row.
   */
  public final void add(int id, String label, int value) {
    dirty = true;
    final int index = count;
    count++;
    ids[index] = id;
    labels[index] = label;
    checked[index] = true;
    values[index] = value;
    layout();
  }

  final void setTitleFont(BitmapFont f) {
    titleFont = f;
    layout();
  }

  final void setItemFont(BitmapFont f) {
    itemFont = f;
    layout();
  }

  public final void setTitle(String s) {
    title = s;
    layout();
  }

  public final void check(int id) {
    dirty = true;
    // An unknown id is ignored but still sets dirty. A found id reruns layout, which moves the
    // cursor back to the first shown entry.
    final int i = indexOf(id);
    if (i < 0) {
      return;
    }
    checked[i] = true;
    layout();
  }

  public final void uncheck(int id) {
    dirty = true;
    final int i = indexOf(id);
    if (i < 0) {
      return;
    }
    checked[i] = false;
    layout();
  }

  public final void paint(Graphics g) {
    // Clears dirty after one draw, so paint redraws only after a change that sets dirty again;
    // select and the setters do not set it.
    if (!dirty) {
      return;
    }
    dirty = false;

    int x = this.x;
    int y = this.y;
    // Inset by margin + 1, as width2 below and in layout, so the title wraps inside the panel.
    int titleX = x + margin + 1;
    // Centres the widest label; every other label starts at the same x.
    int labelX = x + (width - maxItemWidth) / 2;
    drawFrame(g, x, y, width, height, backgroundColor, highlightColor, borderColor, shadowColor);

    y += margin;
    y += halfLine;

    if (title != null) {
      final int width2 = width - margin * 2 - 2;
      titleFont.drawWrappedSpaced(g, title, titleX, y, width2, (short) 3);
      y += contentHeight;
    }
    try {
      // The selected id indexes players, and that player's team picks a frame through teamOrder.
      // Any exception, such as a missing sheet or player, skips the icon. The icon is centred on
      // the screen with its bottom halfLine above the first row.
      if (hasIcon) {
        short index = GameConfig.teamOrder[GameMidlet.instance.players[getSelectedId()].team];
        GameMidlet.instance.sheets[2].draw(g, index, GameMidlet.screenWidth()
            - GameMidlet.instance.sheets[2].getFrameWidth(index) >> 1,
            y - halfLine - GameMidlet.instance.sheets[2].getFrameHeight(index), false);
      }
    } catch (Exception e) {
    }

    // Walks from topIndex to the last visible shown entry, skipping hidden ones, and moves y down
    // one rowHeight for each drawn row.
    int i = topIndex;
    int lastVisible = getLastVisibleIndex();
    for (; i <= lastVisible; i++) {
      if (!checked[i]) {
        continue;
      }
      final String line = labels[i];
      boolean drawInset = (values[i] & 1) != 0;
      int rowTop = y + 2;
      if (drawInset) {
        drawInset(g, x + margin + padding, y, width - (margin + padding) * 2, 3, highlightColor, shadowColor);
        rowTop += 4;
      }
      itemFont.drawWrappedSpaced(g, line, labelX, rowTop, width, (short) 1);
      try {
        // The selected row gets a border 6 pixels wider than its text, starting 3 pixels left of
        // the label.
        if (ids[i] == getSelectedId()) {
          int rowWidth = itemFont.stringWidth(line) + 6;
          drawBorder(g, labelX - 3, y, rowWidth, rowHeight, highlightColor, shadowColor);
        }
        y += rowHeight;
      } catch (Exception e) {
      }
    }

    // arrows
    if (upArrow == null) {
      // Created once, 3 rows tall. Anchor 0 is top-left, so each arrow's left edge sits at the
      // panel centre.
      upArrow = createArrowImage(3, 0xFFFFFF, 1);
      downArrow = createArrowImage(3, 0xFFFFFF, 2);
    }
    // The up arrow shows when a shown entry lies above topIndex; the down arrow shows when one
    // lies past the last visible row.
    if (skipUnchecked(topIndex, -1) != topIndex) {
      g.drawImage(upArrow, this.x + width / 2,
          this.y + margin + halfLine + contentHeight - arrowSize, 0);
    }
    if (skipUnchecked(lastVisible, 1) != lastVisible) {
      g.drawImage(downArrow, this.x + width / 2,
          this.y + height - margin - arrowSize, 0);
    }
  }

  public final void moveUp() {
    dirty = true;
    // firstIndex is always 0.
    final boolean atTop = cursor <= firstIndex;
    final boolean topVisible = (cursor >= topIndex)
        && (cursor <= getLastVisibleIndex());
    // With wrap on and nothing shown above, stepping forward count times always reaches the last
    // shown entry. topIndex is then set so that entry is the bottom row.
    if ((skipUnchecked(cursor, -1) == cursor) && wrap) {
      cursor = skipUnchecked(cursor, count);
      topIndex = skipUnchecked(cursor, -(visibleRows - 1));
      return;
    }

    // The cursor moves only while it sits inside the window. Otherwise this call just scrolls the
    // window toward it.
    if (!atTop && topVisible) {
      cursor = skipUnchecked(cursor, -1);
    }
    if ((cursor < topIndex) || atTop) {
      topIndex = skipUnchecked(topIndex, -1);
    }
  }

  public final void moveDown() {
    dirty = true;
    final boolean atBottom = cursor >= lastIndex;
    final int last = getLastVisibleIndex();
    final boolean bottomVisible = (cursor >= topIndex) && (cursor <= last);
    // With wrap on and nothing shown below, the cursor and the window both jump back to the first
    // shown entry.
    if ((skipUnchecked(cursor, 1) == cursor) && wrap) {
      cursor = skipUnchecked(cursor, -count);
      topIndex = skipUnchecked(topIndex, -count);
      return;
    }
    if (!atBottom && bottomVisible) {
      cursor = skipUnchecked(cursor, 1);
    }
    // Scrolls only if a shown entry lies past the window. Example: 3 rows, all shown, topIndex 0
    // and cursor 2 give last 2; the cursor becomes 3, which is beyond last, so topIndex becomes 1.
    boolean cond = (skipUnchecked(last, 1) != last);
    if (cond && ((cursor > last) || atBottom)) {
      topIndex = skipUnchecked(topIndex, 1);
    }
  }

  public final void select(int id) {
    // Leaves topIndex and dirty untouched, so the window may not contain the new cursor until the
    // next move.
    int i = indexOf(id);
    if (i != -1) {
      cursor = i;
    }
  }

  final void drawFrame(Graphics g, int x, int y, int width, int height, int fillColor, int borderColor1, int borderColor2, int borderColor3) {
    // Draws a bevelled frame: borderColor1 on the outer top and left and the inner bottom and
    // right, borderColor2 one pixel in, and borderColor3 on the inner top and left and the outer
    // bottom and right.
    g.setColor(fillColor);
    g.fillRect(x, y, width, height);
    g.setColor(borderColor1);
    // top and left.
    g.drawLine(x, y, x + width - 1, y);
    g.drawLine(x, y, x, y + height - 1);
    // inner bottom and right.
    g.drawLine(x + 3, y + height - 3, x + width - 3, y + height - 3);
    g.drawLine(x + width - 3, y + 3, x + width - 3, y + height - 3);
    g.setColor(borderColor2);
    g.drawRect(x + 1, y + 1, width - 3, height - 3);
    g.setColor(borderColor3);
    // inner top and left.
    g.drawLine(x + 2, y + 2, x + width - 3, y + 2);
    g.drawLine(x + 2, y + 2, x + 2, y + height - 3);
    // bottom and right.
    g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
    g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
  }

  final void drawBorder(Graphics g, int x, int y, int w, int h, int topLeftColor, int bottomRightColor) {
    // Draws a raised outline reaching x + w, so it is w + 1 pixels wide; drawInset swaps the
    // colours for a sunken look.
    g.setColor(topLeftColor);
    g.drawLine(x, y, x + w, y);
    g.drawLine(x, y, x, y + h - 1);
    g.setColor(bottomRightColor);
    g.drawLine(x, y + h - 1, x + w, y + h - 1);
    g.drawLine(x + w, y, x + w, y + h - 1);
  }

  final void drawInset(Graphics g, int x, int y, int w, int h, int topLeftColor, int bottomRightColor) {
    g.setColor(bottomRightColor);
    g.drawLine(x, y, x + w, y);
    g.drawLine(x, y, x, y + h - 1);
    g.setColor(topLeftColor);
    g.drawLine(x, y + h - 1, x + w, y + h - 1);
    g.drawLine(x + w, y, x + w, y + h - 1);
  }

  final Image createArrowImage(int size, int color, int type) {
    // Draws a filled triangle on a (2 * size - 1)-wide image, one pixel narrower on each side per
    // row. Type 1 puts the wide row at the bottom, so it points up; other types point down.
    // Example: size 3 gives a 5x3 image with rows of 5, 3 and 1 pixels.
    int w = size * 2 - 1;
    int h = size;
    Image image = Image.createImage(w, h);
    Graphics g = image.getGraphics();
    g.setColor(backgroundColor);
    g.fillRect(0, 0, w, h);

    int y = type == 1 ? h - 1 : 0;
    int x1 = 0;
    int x2 = w - 1;
    int inc = type == 1 ? -1 : 1;
    int yEnd = type == 1 ? -1 : h;
    g.setColor(color);
    while (y != yEnd) {
      g.drawLine(x1, y, x2, y);
      x1++;
      x2--;
      y += inc;
    }
    return image;
  }

}
