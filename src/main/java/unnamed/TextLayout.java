package unnamed;

public final class TextLayout {
  private EditableTextBase text;
  private short width;
  private short height;
  public short lineCount = 1;
  public short firstLine = 1;
  // Per line two entries: start index and last space position; a -1 marks the end
  private int[] lineStarts;
  public short linesPerPage;

  public TextLayout(EditableTextBase desc) {
    text = desc;
    reset();
  }

  public TextLayout(EditableTextBase desc, short w, short h) {
    this(desc);
    setSize(w, h);
  }

  public final void setSize(short w, short h) {
    width = w;
    height = h;
    linesPerPage = (short) (height / 21);
    rewrap();
  }

  public final void setHeight(short h) {
    height = h;
    linesPerPage = (short) (height / 21);
  }

  public final boolean rewrap() {
    return wrapFrom(0);
  }

  public final boolean wrapFrom(int startIndex) {
    int availWidth = width - 8;
    
    if (text != null && text.length() > 0 && availWidth > 0) {
      int prevFirst = lineAt(startIndex);
      lineCount = (short) (prevFirst > 1 ? (short) (prevFirst - 1) : 1);
      int firstChanged = prevFirst;

      int currentCharWidth = 0;
      int currentLine = 2 * (lineCount - 1);
      int currentChar = lineStarts[currentLine];

      int textLength = text.length();

      int lineEndIndex;
      while (currentChar < textLength) {
        char c = text.charAt(currentChar);
        int charWidth = text.charWidth(currentChar);
        
        int estimatedWidth;
        if ((estimatedWidth = currentCharWidth + charWidth) > availWidth) {
          // Break at the last space of the line if there is one
          lineEndIndex = lineStarts[currentLine + 1];
          if (lineStarts[currentLine] == lineEndIndex || lineEndIndex == 0) {
            setLineStart(currentLine + 2, currentChar - 1);
          } else {
            setLineStart(currentLine + 2, lineEndIndex + 1);
          }

          if (lineStarts[currentLine] <= startIndex
              && startIndex < lineStarts[currentLine + 2]) {
            firstChanged = currentLine / 2;
          }

          lineCount++;
          currentLine = 2 * (lineCount - 1);

          currentCharWidth = text.offsetAt(lineStarts[currentLine], currentChar - lineStarts[currentLine]);
        } else {
          if (c == '\u000b') {
            lineCount++;
            currentLine = 2 * (lineCount - 1);
            setLineStart(currentLine, currentChar + 1);
            currentCharWidth = 0;
          } else {
            currentCharWidth = estimatedWidth;
          }
        }

        if (c == ' ') {
          setLineStart(currentLine + 1, currentChar);
        }
        
        currentChar++;
      }

      if (lineStarts[currentLine] <= startIndex) {
        firstChanged = currentLine / 2;
      }

      if (lineStarts[currentLine + 1] == -1) {
        setLineStart(currentLine + 1, 0);
      }
      setLineStart(currentLine + 2, text.length());
      setLineStart(currentLine + 3, -1);

      if (firstChanged + 1 != prevFirst) {
        return true;
      } else {
        return false;
      }
    }
    return false;
  }

  public final int lineAt(int textPosition) {
    int line = -1;
    if (textPosition <= 0) {
      return 1;
    } else {
      for (int i = 0; lineStarts[2 * i + 2] != 0 && textPosition >= lineStarts[2 * i]; i++) {
        line = i;
        if (textPosition < lineStarts[2 * i + 2] || lineStarts[2 * i + 2] == -1) {
          break;
        }
      }
      return line + 1;
    }
  }

  public final boolean scrollDown() {
    if ((firstLine + linesPerPage) <= this.lineCount) {
      firstLine++;
      return true;
    }
    return false;
  }

  public final void adjustTopForLine(int line) {
    if ((line >= firstLine + linesPerPage) && (line <= lineCount)) {
      firstLine++;
    }
  }

  public final boolean scrollUp() {
    if (firstLine > 1) {
      firstLine--;
      return true;
    }
    return false;
  }

  public final void adjustTopAbove(int line) {
    if ((line < firstLine) && (firstLine > 1)) {
      firstLine--;
    }
  }

  public final void paint(GraphicsWrapper g, int x, int y, BaseFont font,
      int caretPos, boolean isFocused, int alignment) {
    
    int availWidth;
    if ((availWidth = width - 8) <= 0 || text == null || text.length() <= 0) {
      return;
    }

    x += 4;

    int left = x;
    int top = y;

    PageEngine.getHost().font = font;

    text.setFont(font);

    int currentLine = 2 * (firstLine - 1);

    // 0: left, 1: centered, 2: right
    byte align = 0;
    if ((alignment & 0x10) != 0) {
      align = 1;
    } else if ((alignment & 0x20) != 0) {
      align = 2;
    }

    if (caretPos != -1) {
      int cx = -1;
      int cy = 0;
      int charLineIndex = 0;
      if ((charLineIndex = lineAt(caretPos)) <= 0) {
        charLineIndex = lineCount;
      }

      // where the caret's line is drawn (as in the loop below), then the caret's offset in it
      cx = lineStarts[2 * (charLineIndex - 1)];
      switch (align) {
        case 1:
          cx = left + availWidth / 2 - text.offsetAt(cx, lineStarts[2 * charLineIndex] - cx) / 2;
          break;

        case 2:
          cx = left + availWidth - text.offsetAt(cx, lineStarts[2 * charLineIndex] - cx);
          break;

        default:
          cx = left;
          break;
      }
      cx += text.offsetAt(lineStarts[2 * (charLineIndex - 1)], caretPos
          - lineStarts[2 * (charLineIndex - 1)]);
      cy = (charLineIndex - firstLine) * 21;
      cx--;

      text.paintCaret(caretPos, cx, y + cy, isFocused, g);
    }

    int tx, ty;
    for (tx = currentLine + 2, ty = top; lineStarts[currentLine + 1] != -1 &&
        ty < y + height; currentLine += 2, tx += 2,
        ty += 21) {
      
      int offset;
      switch (align) {
        case 1:
          offset = left + availWidth / 2 - text.offsetAt(lineStarts[currentLine], lineStarts[tx]
              - lineStarts[currentLine]) / 2;
          break;

        case 2:
          offset = left + availWidth - text.offsetAt(lineStarts[currentLine], lineStarts[tx]
              - lineStarts[currentLine]);
          break;

        default:
          offset = left;
          break;
      }
      text.drawText(lineStarts[currentLine],
          lineStarts[tx] - lineStarts[currentLine], offset, ty, g);
    }
  }

  public final int offsetAt(int position, int targetLine) {
    int lineOfOrigin;
    if ((lineOfOrigin = lineAt(position)) > 0) {
      int offset = position - lineStarts[2 * (lineOfOrigin - 1)];
      int targetOffset = lineStarts[2 * (targetLine - 1)] + offset;
      if (targetOffset > lineStarts[2 * (targetLine - 1) + 2]) {
        targetOffset = lineStarts[2 * (targetLine - 1) + 2] - 1;
      }
      return targetOffset;
    } else {
      return 0;
    }
  }

  public final void scrollToTop() {
    firstLine = 1;
  }

  public final boolean canScrollUp() {
    if (firstLine > 1) {
      return true;
    }
    return false;
  }

  public final boolean canScrollDown() {
    if (((firstLine - 1) + linesPerPage) < lineCount) {
      return true;
    }
    return false;
  }

  private void reset() {
    lineStarts = new int[100];
  }

  private void setLineStart(int index, int value) {
    if (index >= lineStarts.length) {
      int[] newArray = new int[lineStarts.length + 100];
      System.arraycopy(lineStarts, 0, newArray, 0, lineStarts.length);
      lineStarts = newArray;
    }
    lineStarts[index] = value;
  }
}
