/*
 * Lays out and draws one list row: an optional header with a fixed label, date, clock and
 * right-hand text, then an icon and the entry text, either wrapped or on one line. The constructor
 * fixes the font and text indent, then splitLines fills line start offsets by repeated
 * nextLineBreak calls, and computeHeight turns the line count and header shape into totalHeight.
 * setDetails and setDate change the header later and recompute the height. paint reads the same
 * lineCount, textHeight and wideHeader, so what it draws matches totalHeight. loadImages fills the
 * shared static icons, which initLayout and paint read when icons are shown.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CalendarItem {
    /**
     * Sample time for the chosen clock format; isTooWide measures it in place of the real
     * clockText, so the header layout does not change with the actual time.
     */
    public String timeText = null;
    /**
     * Set by loadImages; initLayout and paint use it for iconType 0 when icons are shown, so
     * loadImages must run before such items are built.
     */
    public static Image calendarIcon = null;
    public static Image applyIcon = null;
    private Font font = null;
    /**
     * Full row height in pixels, header included, recomputed by computeHeight whenever the header
     * or lines change.
     */
    public int totalHeight = 0;
    private int lineHeight = 0;
    /**
     * Height of the entry text block alone; paint also uses it as the height of the selection
     * rectangle.
     */
    private int textHeight = 0;
    private int width = 0;
    public boolean selected = false;
    private boolean isToday = false;
    public boolean highlighted = false;
    public boolean disabled = false;
    private boolean wrapped;
    private String text = null;
    private String dateText = null;
    public String rightText = null;
    public String clockText = null;
    private Display display = null;
    /**
     * Left edge of the entry text: 2 pixels plus the icon width when an icon is shown, e.g. 2 + 16
     * = 18 for a 16-pixel icon.
     */
    private int textX = 0;
    /**
     * Start index in text of each wrapped line; its ten slots cap how many lines splitLines can
     * record.
     */
    private int[] lineOffsets = new int[10];
    private int lineCount = 0;
    /**
     * 0 selects calendarIcon, 1 selects applyIcon, and any other value draws no icon and adds no
     * indent.
     */
    private int iconType = -1;
    public AgendaEntry entry = null;
    /**
     * Set by computeHeight for today rows whose one-line header would not fit; paint then spreads
     * the header over two lines.
     */
    private boolean wideHeader = false;
    private Settings settings;

    public CalendarItem(String text, int width, Display display, int iconType, Settings settings, AgendaEntry entry) {
        this.settings = settings;
        // Face, style and size are indices into the Settings arrays.
        this.font = Font.getFont(Settings.fontFaces[settings.fontFace], Settings.fontStyles[settings.fontStyle],
                Settings.fontSizes[settings.fontSize]);
        this.text = text;
        this.display = display;
        this.entry = entry;
        wrapped = settings.wrapLongEntries;
        this.iconType = iconType;

        if (settings.use24HourClock) {
            timeText = "23:55";
        } else {
            timeText = "12:55am";
        }

        this.width = width;
        // Needs width and iconType already set, since line splitting measures against width minus
        // the icon indent.
        initLayout();
    }

    /**
     * Must run before any item with a shown icon is constructed, because initLayout reads the icon
     * width.
     */
    public static void loadImages() {
        try {
            CalendarItem.calendarIcon = Image.createImage("/calen.png");
            CalendarItem.applyIcon = Image.createImage("/apply.gif");
        } catch (IOException e) {
        }
    }

    /**
     * Replaces all header fields at once; the height is recomputed because a header adds one or
     * two lines.
     */
    public final void setDetails(String date, String time, String week, boolean isToday) {
        this.isToday = isToday;
        dateText = date;
        clockText = time;
        rightText = week;
        computeHeight();
    }

    /**
     * Leaves clockText and rightText as they were.
     */
    public final void setDate(String date, boolean isToday) {
        dateText = date;
        this.isToday = isToday;
        computeHeight();
    }

    // Measures the one-line header with a sample time to decide whether it needs two lines.
    private boolean isTooWide() {
        StringBuffer header = new StringBuffer();
        header.append("Сегодня");
        if (dateText != null) {
            header.append(' ');
            header.append(dateText);
        }
        if (clockText != null) {
            header.append(' ');
            header.append(timeText);
        }
        if (rightText != null) {
            header.append(' ');
            header.append(rightText);
        }
        if (font.stringWidth(header.toString()) > width) {
            return true;
        }
        return false;
    }

    private void computeHeight() {
        lineHeight = font.getHeight();

        // Wrapped text with no recorded lines, as for empty text, still reserves one line.
        if (wrapped) {
            if (lineCount > 0) {
                textHeight = lineHeight * lineCount;
            } else {
                textHeight = lineHeight;
            }
        } else {
            textHeight = lineHeight;
        }

        // With lineHeight 16 and three wrapped lines (textHeight 48), a wide today header gives
        // 48+16+16+2 = 82 and a narrow one 48+16+2 = 66; the 2 is the gap paint leaves under the
        // header.
        if (isToday) {
            if (isTooWide()) {
                wideHeader = true;
                totalHeight = textHeight + lineHeight + lineHeight + 2;
            } else {
                wideHeader = false;
                totalHeight = textHeight + lineHeight + 2;
            }
        } else {
            if (dateText == null) {
                totalHeight = textHeight;
            } else {
                // The extra 3 matches the top padding paint adds before a non-today date line,
                // e.g. 48+16+2+3 = 69.
                totalHeight = textHeight + lineHeight + 2 + 3;
            }
        }
    }

    private void initLayout() {
        try {
            textX = 2;

            if (iconType == 0) {
                if (settings.showIcons) {
                    textX += calendarIcon.getWidth();
                }
            } else if (iconType == 1) {
                if (settings.showIcons) {
                    textX += applyIcon.getWidth();
                }
            }

            // Only wrapped items record offsets; an unwrapped item keeps lineCount 0 and so one
            // line of height.
            if (wrapped) {
                splitLines();
            }
        } catch (TodayException tex) {
        }
        // A text too long to wrap keeps the lines that fit, and its height counts them.
        computeHeight();
    }

    // Fills lineOffsets with the start of each wrapped line; more lines than slots ends in TodayException.
    private void splitLines() throws TodayException {
        lineCount = 0;
        int start = 0;
        int end = 0;

        try {
            if (text.length() != 0) {
                // Each pass records the current start and asks nextLineBreak for the next; -1 ends
                // the loop, and empty text records no lines.
                do {
                    end = start;
                    lineOffsets[lineCount] = end;
                    lineCount++;
                } while ((start = nextLineBreak(end)) != -1);
            }
        } catch (Exception ex) {
            // An eleventh line overflows lineOffsets before lineCount is incremented, so lineCount
            // stays at 10.
            throw new TodayException("Запись слишком длинная. Сокращено:");
        }
    }

    // Returns the start of the line after the one beginning at start, or -1 at the end of the text.
    private int nextLineBreak(int start) {
        boolean done = false;
        int lineEnd = start;
        int softBreak = start;
        int used = 0;
        // Width left after the indent, e.g. 100 - 2 = 98.
        int availableWidth = width - textX;
        char ch = text.charAt(lineEnd);

        while (!done) {
            // A CR ends the line, and a following LF is consumed with it so a CRLF pair makes one
            // break.
            if (ch == '\r') {
                done = true;
                lineEnd++;

                if (lineEnd < text.length()) {
                    ch = text.charAt(lineEnd);
                    if (ch == '\n') {
                        lineEnd++;
                    }
                }
            } else if (ch == '\n') {
                done = true;
                lineEnd++;
            } else {
                // Example with 10-pixel characters and 98 pixels free on "hello world": the space
                // at index 5 is recorded, the character at index 9 brings used to 100, so the line
                // breaks after the space and the next one starts at index 6.
                used += font.charWidth(ch);

                if (used > availableWidth) {
                    // No space seen since start, or the space is itself the overflowing character:
                    // the break falls right at the overflowing character, which begins the next
                    // line.
                    if (softBreak != start && softBreak != lineEnd) {
                        lineEnd = softBreak + 1;
                    }
                    done = true;
                } else {
                    lineEnd++;

                    // The last character fitted, so the rest of the text ends this line.
                    if (lineEnd > text.length() - 1) {
                        done = true;
                    } else {
                        ch = text.charAt(lineEnd);

                        // Remembers the latest space so an overflow can break just after it.
                        if (ch == ' ') {
                            softBreak = lineEnd;
                        }
                    }
                }
            }
        }

        // A break at or past the end, such as after a trailing newline, means no further line, so
        // no empty last line is added.
        if (lineEnd > text.length() - 1) {
            return -1;
        }
        return lineEnd;
    }

    public final void paint(Graphics g, int x, int y) {
        g.setFont(font);
        int highlightedBorderColor;
        int highlightedTextColor;
        int backgroundColor;
        int highlightedBackgroundColor;
        int textColor;

        // Background type 1 uses a fixed palette; otherwise colors come from the device theme
        // through Display.
        if (settings.backgroundType == 1) {
            textColor = 0x21456C;
            backgroundColor = 0x3B7CA4;
            highlightedTextColor = 0xC7EAFF;
            highlightedBackgroundColor = 0x3B7CA4;
            highlightedBorderColor = highlightedTextColor;
        } else {
            textColor = display.getColor(Display.COLOR_FOREGROUND);
            backgroundColor = display.getColor(Display.COLOR_BACKGROUND);
            highlightedTextColor = display.getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND);
            highlightedBackgroundColor = display.getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND);
            highlightedBorderColor = display.getColor(Display.COLOR_HIGHLIGHTED_BORDER);
        }

        int cursorY = y;

        if (isToday) {
            // A highlight text color equal to the background would not show, so the header uses
            // the highlight background color instead.
            if (backgroundColor == highlightedTextColor) {
                g.setColor(highlightedBackgroundColor);
            } else {
                g.setColor(highlightedTextColor);
            }

            g.drawString("Сегодня", x, cursorY, Graphics.LEFT | Graphics.TOP);
            int topLineX = x + font.stringWidth("Сегодня");

            // Two-line header: label and clock on the first line, date at the left and right text
            // at the right edge on the second; the clip width serves as the right edge.
            if (wideHeader) {
                if (clockText != null) {
                    g.drawString(clockText, g.getClipWidth(), cursorY, Graphics.RIGHT | Graphics.TOP);
                }

                cursorY += lineHeight;
                if (dateText != null) {
                    g.drawString(dateText, x, cursorY, Graphics.LEFT | Graphics.TOP);
                }

                if (rightText != null) {
                    g.drawString(rightText, g.getClipWidth(), cursorY, Graphics.RIGHT | Graphics.TOP);
                }
            } else {
                if (dateText != null) {
                    g.drawChar(' ', topLineX, cursorY, Graphics.LEFT | Graphics.TOP);
                    topLineX += font.charWidth(' ');
                    g.drawString(dateText, topLineX, cursorY, Graphics.LEFT | Graphics.TOP);
                }

                // The right side is laid out leftwards from the clip width: right text, a space,
                // then the clock just left of them.
                int lineX = g.getClipWidth();
                if (rightText != null) {
                    g.drawString(rightText, lineX, cursorY, Graphics.RIGHT | Graphics.TOP);
                    lineX -= font.stringWidth(rightText);
                    g.drawChar(' ', lineX, cursorY, Graphics.RIGHT | Graphics.TOP);
                    lineX -= font.charWidth(' ');
                }

                if (clockText != null) {
                    g.drawString(clockText, lineX, cursorY, Graphics.RIGHT | Graphics.TOP);
                }
            }

            // Matches the lineHeight + 2 that computeHeight counts for the header's last line.
            cursorY += lineHeight + 2;
        } else if (dateText != null) {
            // Top padding of 3, also counted in computeHeight.
            cursorY += 3;
            if (backgroundColor == highlightedTextColor) {
                g.setColor(highlightedBackgroundColor);
            } else {
                g.setColor(highlightedTextColor);
            }
            g.drawString(dateText, x, cursorY, Graphics.LEFT | Graphics.TOP);
            if (rightText != null) {
                g.drawString(rightText, g.getClipWidth(), cursorY, Graphics.RIGHT | Graphics.TOP);
            }
            cursorY += lineHeight + 2;
        }

        // The selection box covers only the text block, textHeight tall, not the header.
        if (selected) {
            // Switches to the highlight text color unless it equals the highlight background,
            // where it would not show.
            if (highlightedTextColor != highlightedBackgroundColor) {
                textColor = highlightedTextColor;
            }
            g.setColor(highlightedBackgroundColor);
            g.fillRect(x, cursorY, width, textHeight);
            g.setColor(highlightedBorderColor);
            g.drawRect(x - 1, cursorY, width + 1, textHeight);
            g.setColor(textColor);
        } else {
            // For unselected rows highlighted takes precedence over disabled, and each uses a
            // fixed color.
            if (highlighted) {
                g.setColor(0x47E23A);
            } else if (disabled) {
                g.setColor(0x616161);
            } else {
                g.setColor(textColor);
            }
        }

        if (iconType == 0) {
            if (settings.showIcons) {
                g.drawImage(CalendarItem.calendarIcon, x, cursorY, Graphics.LEFT | Graphics.TOP);
            }
        } else if (iconType == 1) {
            if (settings.showIcons) {
                g.drawImage(CalendarItem.applyIcon, x, cursorY, Graphics.LEFT | Graphics.TOP);
            }
        }

        if (text.length() > 0) {
            if (wrapped) {
                // Each line's length is the gap to the next offset; the last recorded line runs to
                // the end of the text, so after a capped split it carries all the remaining text.
                for (int i = 0; i < lineCount; i++) {
                    if (i < lineCount - 1) {
                        g.drawSubstring(text, lineOffsets[i], lineOffsets[i + 1] - lineOffsets[i], textX, cursorY,
                                Graphics.LEFT | Graphics.TOP);
                    } else {
                        g.drawSubstring(text, lineOffsets[i], text.length() - lineOffsets[i], textX, cursorY,
                                Graphics.LEFT | Graphics.TOP);
                    }
                    cursorY += lineHeight;
                }
            } else {
                g.drawString(text, textX, cursorY, Graphics.LEFT | Graphics.TOP);
            }
        }
    }
}
