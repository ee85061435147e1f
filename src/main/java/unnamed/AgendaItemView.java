package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One list row: an optional header (the "Today" label or a title) above the text, with an optional
 * icon. itemHeight is set on construction and after setData or setTitle.
 */
public final class AgendaItemView {
    // Sample time string used to measure the width of the time column
    public String timeLabel = null;
    // Small calendar icon
    public static Image calendarIcon = null;
    // Small apply icon
    public static Image applyIcon = null;
    // Font to use for drawing
    private Font font = null;
    // Height of this item, in pixels
    public int itemHeight = 0;
    // Height of one line, in pixels
    private int lineHeight = 0;
    // Height of description area, in pixels
    private int contentHeight = 0;
    // Width available, in pixels
    private int width = 0;
    // True for selected item
    public boolean selected = false;
    // True if this item shows the "Today" header
    private boolean today = false;
    // True if the item is drawn in the completed color
    public boolean completed = false;
    // True if the item is drawn in the highlight color
    public boolean highlighted = false;
    // True if we should wrap text (i.e. resize items to fit the text)
    private boolean wrap;
    // Description text
    private String text = null;
    // Title, usually date
    private String titleText = null;
    // Additional data on same line as title
    public String detailText = null;
    // Custom detail on right hand side
    public String dateText = null;
    // Display needed for painting colors
    private Display display = null;
    // X-pos where to start drawing the text
    private int textX = 0;
    // Start positions of the lines
    private int[] lineOffsets = new int[10];
    // Number of lines in this item
    private int lineCount = 0;
    // Type of icon to show before text: -1=none, 0=calendar, 1=apply
    private int iconType = -1;
    // Item data describing this item
    public PimRecord entry = null;
    // True if the "Today" header needs two lines
    private boolean twoLineHeader = false;
    private Settings settings;

    // Create a new item with text description and optional icon
    public AgendaItemView(String text, int width, Display display, int iconType,
            Settings settings, PimRecord entry) {
        this.settings = settings;
        font = Font.getFont(Settings.fontFaces[settings.faceIndex],
                            Settings.styleIds[settings.styleIndex],
                            Settings.fontSizes[settings.sizeIndex]);
        this.text = text;
        this.display = display;
        this.entry = entry;
        wrap = settings.wrapText;
        this.iconType = iconType;
        // A sample of the widest time. needsTwoLines measures it instead of the actual dateText,
        // so the header width does not depend on the time shown.
        if (settings.twentyFourHour) timeLabel = "23:55";
        else timeLabel = "12:55am";
        this.width = width;
        // Needs text, width, wrap and iconType assigned first.
        computeLayout();
    }

    // Load small icons
    public final static void loadIcons() {
        // Must run before items with iconType 0 or 1 are built, because computeLayout reads the
        // icon widths. If loading fails, the exception is ignored and any icon not yet created
        // stays null.
        try {
            calendarIcon = Image.createImage("/calen.png");
            applyIcon = Image.createImage("/apply.gif");
        }
        catch (IOException ex) {
        }
    }

    // Set supporting info for this item: title label, date text,
    // detail text and whether the "Today" header is shown
    public final void setData(String title, String desireDate, String detail,
            boolean relToNow) {
        today = relToNow;
        titleText = title;
        dateText = desireDate;
        detailText = detail;
        // Header fields change the item height, so heights are recomputed.
        computeHeights();
    }

    // Set title label and whether the "Today" header is shown
    public final void setTitle(String title, boolean relTo) {
        titleText = title;
        today = relTo;
        computeHeights();
    }

    // Tells whether 2 lines are needed to fit the full header
    private boolean needsTwoLines() {
        StringBuffer sb = new StringBuffer();
        sb.append("Today");
        if (titleText != null) {
            sb.append(' ');
            sb.append(titleText);
        }
        if (dateText != null) {
            sb.append(' ');
            sb.append(timeLabel);
        }
        if (detailText != null) {
            sb.append(' ');
            sb.append(detailText);
        }
        // If the full header does not fit in width, the "Today" line splits in two.
        if (font.stringWidth(sb.toString()) > width) {
            return true;
        }
        return false;
    }

    // Compute heights for line, and whole item
    private void computeHeights() {
        lineHeight = font.getHeight();
        if (wrap) {
            // Text height
            if (lineCount > 0) {
                // Example: lineHeight 16 and 3 lines give contentHeight 48. A one-line "Today"
                // header then gives 48+16+2=66, a two-line header 82, and a title 48+16+5=69.
                contentHeight = lineHeight * lineCount ;
            }
            // Empty text height
            else contentHeight = lineHeight;
        }
        else contentHeight = lineHeight;

        // Total item height
        if (today) {
            // Check if for this particular item, we need 2 lines
            if (needsTwoLines()) {
                twoLineHeader = true;
                // Two header lines plus text and 2 pixels spacing
                itemHeight = contentHeight + lineHeight + lineHeight + 2;
            }
            else {
                twoLineHeader = false;
                // One header line plus text and 2 pixels spacing
                itemHeight = contentHeight + lineHeight + 2;
            }
        }
        else if (titleText != null) {
            // 2 pixels spacing below title, 3 pixels padding above
            itemHeight = contentHeight + lineHeight + 2 + 3;
        }
        else itemHeight = contentHeight;
    }

    // Calculate where to place text, icons
    private void computeLayout() {
        // If splitLines throws, computeHeights is skipped here and heights keep their earlier
        // values until setData or setTitle runs.
        try {
            if (iconType == -1) textX = 2;
            else if (iconType == 0) {
                textX = 2 + calendarIcon.getWidth();
            }
            else textX = 2 + applyIcon.getWidth();
            // Must come before computeHeights, which sizes content from lineCount.
            if (wrap) splitLines();
            computeHeights();
        }
        catch (PaginationException e) {
        }
    }

    // Split description text in lines to fit width
    private void splitLines() throws PaginationException {
        // lineOffsets holds at most 10 starts. An eleventh line or a null text throws and is
        // rethrown as PaginationException.
        lineCount = 0;
        // Calculate line positions, store them
        int pos = 0;
        try {
            if (text.length() != 0) {
                lineOffsets[lineCount] = pos;
                lineCount++;
                while (true) {
                    // Each result is the start offset of the next line; -1 means the current line
                    // reaches the end of the text.
                    pos = findLineEnd(pos);
                    if (pos == -1) break;
                    lineOffsets[lineCount] = pos;
                    lineCount++;
                }
            }
        }
        catch (Exception e) {
            throw new PaginationException("Item description is too long: Truncated");
        }
    }

    // Find start of the next line after the line starting at pos, or -1 at end of text
    private int findLineEnd(int pos) {
        boolean done = false;
        int wordEnd = pos;
        int end = pos;
        int linePixels = 0;
        final int maxPixels = width - textX;
        // Precondition: pos is inside the text.
        char ch = text.charAt(end);
        while (!done) {
            // CR, CRLF and LF end a line. The break characters stay at the end of the current
            // line's substring.
            if (ch == '\r') {
                done = true;
                end++;
                if (end < text.length()) {
                    ch = text.charAt(end);
                    if (ch == '\n') {
                        end++;
                    }
                }
            }
            else if (ch == '\n') {
                done = true;
                end++;
            }
            else {
                linePixels += font.charWidth(ch);
                if (linePixels > maxPixels) {
                    done = true;
                    // On overflow, the line breaks just after the last space seen since pos.
                    // Without one, the overflowing character starts the next line. Example: in "ab
                    // cd", if 'd' overflows, the next line starts at "cd".
                    if (wordEnd != pos && wordEnd != end) {
                        end = wordEnd + 1;
                    }
                }
                else {
                    end++;
                    if (end > text.length() - 1) {
                        done = true;
                    }
                    else {
                        ch = text.charAt(end);
                        if (ch == ' ') {
                            wordEnd = end;
                        }
                    }
                }
            }
        }
        // Past the last character means no further line starts.
        if (end > text.length() - 1) end = -1;
        return end;
    }

    // Draw item in given clip area
    public final void paint(Graphics g, int destX, int destY) {
        g.setFont(font);
        int backColor = 0, textColor = 0, rectColor = 0;
        int selBackColor = 0, highColor = 0;
        // Calculate colors
        if (settings.backgroundType == 1) {
            // Scheme 1 uses fixed RGB colours; any other value takes the device's display colours.
            backColor = 0x21456c;
            textColor = 0x3b7ca4;
            rectColor = 0xc7eaff;
            selBackColor = 0x3b7ca4;
            highColor = rectColor;
        }
        else {
            backColor = display.getColor(Display.COLOR_FOREGROUND);
            textColor = display.getColor(Display.COLOR_BACKGROUND);
            rectColor = display.getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND);
            selBackColor = display.getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND);
            highColor = display.getColor(Display.COLOR_HIGHLIGHTED_BORDER);
        }
        int posY = destY;

        // Draw Highlight label  (e.g. "Today")
        if (today) {
            // If text and header colours match, the selection background is used so the header
            // stays distinct.
            if (textColor == rectColor) g.setColor(selBackColor);
            else g.setColor(rectColor);
            g.drawString("Today", destX, posY, Graphics.TOP | Graphics.LEFT);
            int highTodayRight = destX + font.stringWidth("Today");
            if (twoLineHeader) {
                // Draw date and time on right side
                if (dateText != null) {
                    // Right-aligned text is anchored at the clip width, not at destX + width.
                    g.drawString(dateText, g.getClipWidth(), posY, Graphics.TOP | Graphics.RIGHT);
                }
                posY += lineHeight;
                // Draw title and detail on second line
                if (titleText != null) {
                    g.drawString(titleText, destX, posY, Graphics.TOP | Graphics.LEFT);
                }
                if (detailText != null) {
                    g.drawString(detailText, g.getClipWidth(), posY, Graphics.TOP | Graphics.RIGHT);
                }
            }
            else {
                // Draw title right of Highlight label
                if (titleText != null) {
                    g.drawChar(' ', highTodayRight, posY, Graphics.TOP | Graphics.LEFT);
                    int afterHighLabel = highTodayRight + font.charWidth(' ');
                    g.drawString(titleText, afterHighLabel, posY, Graphics.TOP | Graphics.LEFT);
                }
                // The right side is laid out right to left: detailText at the edge, a space, then
                // dateText left of it.
                int rightAnchor = g.getClipWidth();
                // Draw detail on right side
                if (detailText != null) {
                    g.drawString(detailText, rightAnchor, posY, Graphics.TOP | Graphics.RIGHT);
                    int beforeDetail = rightAnchor - font.stringWidth(detailText);
                    // Draw date before detail
                    g.drawChar(' ', beforeDetail, posY, Graphics.TOP | Graphics.RIGHT);
                    rightAnchor = beforeDetail - font.charWidth(' ');
                }
                if (dateText != null) {
                    g.drawString(dateText, rightAnchor, posY, Graphics.TOP | Graphics.RIGHT);
                }
            }
            // The 2 extra pixels match the spacing counted in computeHeights.
            posY += lineHeight + 2;
        }

        // Otherwise draw the title above the text, if any
        else if (titleText != null) {
            // The 3-pixel padding and 2-pixel gap below match the title height in computeHeights.
            posY += 3;
            if (textColor == rectColor) g.setColor(selBackColor);
            else g.setColor(rectColor);
            g.drawString(titleText, destX, posY, Graphics.TOP | Graphics.LEFT);
            if (detailText != null) {
                g.drawString(detailText, g.getClipWidth(), posY, Graphics.TOP | Graphics.RIGHT);
            }
            posY += lineHeight + 2;
        }
        if (selected) {
            // Text on a selected row uses rectColor, unless that equals the fill colour.
            if (rectColor != selBackColor) backColor = rectColor;
            g.setColor(selBackColor);
            g.fillRect(destX, posY, width, contentHeight);
            g.setColor(highColor);
            // The border starts one pixel left of the fill and spans only the content area, not
            // the header.
            g.drawRect(destX - 1, posY, width + 1, contentHeight);
            g.setColor(backColor);
        }
        else {
            if (completed) g.setColor(0x47e23a);
            else if (highlighted) g.setColor(0x616161);
            else g.setColor(backColor);
        }

        // Draw icon
        if (iconType == 0) {
            g.drawImage(calendarIcon, destX, posY, Graphics.TOP | Graphics.LEFT);
        }
        else if (iconType == 1) {
            g.drawImage(applyIcon, destX, posY, Graphics.TOP | Graphics.LEFT);
        }
        if (text.length() > 0) {
            // Draw description
            if (wrap) {
                // Draw each line using substrings
                int start = Graphics.TOP | Graphics.LEFT;
                for (int i = 0; i < lineCount; i++) {
                    // Inner lines run up to the next line's start offset; the last line runs to
                    // the end of the text.
                    if (i < lineCount-1) {
                        g.drawSubstring(text, lineOffsets[i],
                                lineOffsets[i+1] - lineOffsets[i], textX,
                                posY, start);
                    }
                    else {
                        g.drawSubstring(text, lineOffsets[i], text.length() - lineOffsets[i],
                                textX, posY, start);
                    }
                    posY += lineHeight;
                }
            }
            else {
                // Draw using drawString() so we don't need to split lines
                g.drawString(text, textX, posY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
