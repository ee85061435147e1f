/*
 * Draws a block of text one screen at a time, wrapped to the screen width, and scrolls it with the
 * arrow keys. setText splits the text into display lines with splitLines and findLineEnd,
 * recording each line's start in lineOffsets and the number of lines in lineCount. paint then
 * draws from topLine onward, stopping each line before the next line's start or at a line break.
 * keyPressed moves topLine by a line or a page and repaints. Wrapping uses the width read in
 * setText, while paint overwrites width with the clip width and is the only place linesPerPage is
 * set.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Shows text wrapped to the screen width, from topLine down. Each lineOffsets entry is the start
 * index of one display line.
 */
public final class PagedTextCanvas extends Canvas {
    private StringBuffer text = null;
    private int[] lineOffsets;
    private int lineCount = 0;
    private Font font;
    private int lineHeight;
    /**
     * Zero until the first paint, so page moves use the size from the last paint.
     */
    private int linesPerPage = 0;
    /**
     * Index into lineOffsets of the first line drawn; setText keeps it across calls.
     */
    private int topLine = 0;
    private int width = 0;
    private int height = 0;
    private Display display = null;

    public PagedTextCanvas(Display display) {
        this.display = display;

        font = Font
                .getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        lineHeight = font.getHeight();
    }

    public final void setText(StringBuffer str) {
        width = getWidth();
        height = getHeight();

        // Every line starts at a character of its own, so one entry per character is enough. Text
        // under 4 characters gets 4 entries.
        if (str.length() < 4) {
            lineOffsets = new int[4];
        } else {
            lineOffsets = new int[str.length()];
        }

        text = str;
        // A failure inside splitLines is dropped, and lineCount keeps the lines recorded up to then.
        try {
            splitLines();
        } catch (PaginationException e) {
        }

        // A new text keeps the old scroll position only if it still has that line; otherwise the
        // view moves to its last line.
        if (lineCount == 0) {
            topLine = 0;
        } else if (topLine >= lineCount) {
            topLine = lineCount - 1;
        }
    }

    private void splitLines() throws PaginationException {
        lineCount = 0;
        int start = 0;
        try {
            // Empty text leaves lineCount at 0, and paint then draws only the background.
            if (text.length() == 0)
                return;
            // Each start is stored before the next search, so the first line always starts at 0,
            // and a -1 from findLineEnd ends the loop with the last start already recorded.
            do {
                lineOffsets[lineCount] = start;
                ++lineCount;
            } while ((start = findLineEnd(start)) != -1);
        } catch (Exception localException) {
            throw new PaginationException();
        }
    }

    /**
     * Returns where the next line begins, or -1 when the text runs out. Character widths are
     * summed; on overflow the break goes after the last space seen, or at the overflowing
     * character if the line has no space. E.g. width 100, 10-pixel characters, "hello world foo":
     * the space at 5 is recorded, the character at 10 brings the sum to 110, so the next line
     * starts at 6 with "world".
     */
    private int findLineEnd(int start) {
        int width1 = 0;
        boolean done = false;
        int p = start;
        int whitespace = start;
        char ch = text.charAt(p);
        while (!done) {
            // A CR, a CR LF pair or a lone LF ends the line and is stepped over, so the next line
            // starts after it.
            if (ch == '\r') {
                done = true;
                p++;
                if (p < text.length()) {
                    ch = text.charAt(p);
                    if (ch == '\n') {
                        ++p;
                    }
                }
            } else if (ch == '\n') {
                done = true;
                ++p;
            } else if ((width1 += font.charWidth(ch)) > this.width) {
                // If the overflowing character is itself the last space seen, the next line starts
                // at that space.
                if ((whitespace != start) && (whitespace != p)) {
                    p = whitespace + 1;
                }
                done = true;
            } else {
                ++p;
                if (p > text.length() - 1) {
                    done = true;
                } else {
                    ch = text.charAt(p);
                    if (ch == ' ') {
                        whitespace = p;
                    }
                }
            }
        }
        // A break just after the last character also gives -1, so a trailing newline adds no empty
        // line.
        return p > text.length() - 1 ? -1 : p;
    }

    public final void keyPressed(int data) {
        int id;
        if ((id = getGameAction(data)) == Canvas.DOWN) {
            // Scrolling stops once the last line is at the top, not at the last full page.
            if (topLine >= lineCount - 1)
                return;
            ++topLine;
        } else if (id == Canvas.UP) {
            if (topLine <= 0)
                return;
            --topLine;
        } else if (id == Canvas.RIGHT) {
            // Moves down so that the last line of the current page, often the partly visible one,
            // becomes the top; nothing happens if that would pass the last line.
            if (topLine + linesPerPage - 1 > lineCount - 1)
                return;
            topLine = topLine + linesPerPage - 1;
        } else if (id == Canvas.LEFT) {
            // Moves back by a full page, stopping at the first line.
            if (topLine - linesPerPage < 0)
                topLine = 0;
            else
                topLine -= linesPerPage;
        }
        repaint();
    }

    /**
     * Held arrow keys repeat the same scroll as a single press; other keys do nothing here.
     */
    public final void keyRepeated(int data) {
        int id;
        if ((id = getGameAction(data)) == Canvas.DOWN
                || id == Canvas.UP) {
            keyPressed(data);
        } else if (id == Canvas.LEFT
                || id == Canvas.RIGHT) {
            keyPressed(data);
        }
    }

    public final void paint(Graphics argGraphic) {
        int x = 0, y = 0;

        width = argGraphic.getClipWidth();
        height = argGraphic.getClipHeight();

        int bg = display.getColor(Display.COLOR_BACKGROUND);
        int fg = display.getColor(Display.COLOR_FOREGROUND);

        // Keeps text visible when the theme reports the same colour for foreground and background.
        if (fg == bg) {
            fg = display.getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND);
        }
        argGraphic.setColor(bg);
        argGraphic.fillRect(0, 0, width, height);
        argGraphic.setFont(font);
        argGraphic.setColor(fg);

        if (text == null)
            return;
        if (text.length() == 0)
            return;

        // The extra line lets a partly visible last line be drawn; e.g. height 100 and lineHeight
        // 14 give 7 + 1 = 8 lines.
        linesPerPage = height / lineHeight + 1;

        int bottomLine = topLine + linesPerPage - 1;
        if (bottomLine > lineCount - 1)
            bottomLine = lineCount - 1;
        for (int i = topLine; i <= bottomLine; ++i) {
            x = 0;
            int startIndex = lineOffsets[i];
            int endIndex;
            // The last line runs to the end of the text; every other line stops just before the
            // next line's start.
            if (i + 1 >= lineCount)
                endIndex = text.length() - 1;
            else
                endIndex = lineOffsets[i + 1] - 1;
            int j = startIndex;
            while (true) {
                if (j > endIndex)
                    break;
                char ch = text.charAt(j);
                // Line-break characters stay in the text but are never drawn.
                if (ch == '\r' || ch == '\n') {
                    break;
                }
                argGraphic.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
                x = x + font.charWidth(ch);
                ++j;
            }
            y = y + lineHeight;
        }
    }
}
