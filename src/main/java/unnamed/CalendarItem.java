package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CalendarItem {
    public String timeText = null;
    public static Image calendarIcon = null;
    public static Image applyIcon = null;
    private Font font = null;
    public int totalHeight = 0;
    private int lineHeight = 0;
    private int textHeight = 0;
    private int width = 0;
    public boolean selected = false;
    private boolean showDate = false;
    public boolean highlighted = false;
    public boolean disabled = false;
    private boolean wrapped;
    private String text = null;
    private String eventTitle = null;
    public String rightText = null;
    public String noteText = null;
    private Display display = null;
    private int textX = 0;
    private int[] lineOffsets = new int[10];
    private int lineCount = 0;
    private int iconType = -1;
    public AgendaEntry callback = null;
    private boolean wideHeader = false;
    private Settings settings;

    public CalendarItem(String text, int width, Display display, int iconType, Settings settings, AgendaEntry callback) {
        this.settings = settings;
        this.font = Font.getFont(Settings.fontFaces[settings.fontFace], Settings.fontStyles[settings.fontStyle],
                Settings.fontSizes[settings.fontSize]);
        this.text = text;
        this.display = display;
        this.callback = callback;
        wrapped = settings.wrapLongEntries;
        this.iconType = iconType;

        if (settings.use24HourClock) {
            timeText = "23:55";
        } else {
            timeText = "12:55am";
        }

        this.width = width;
        initLayout();
    }

    public static void loadImages() {
        try {
            CalendarItem.calendarIcon = Image.createImage("/calen.png");
            CalendarItem.applyIcon = Image.createImage("/apply.gif");
        } catch (IOException e) {
        }
    }

    public final void setDetails(String ev, String time, String loc, boolean isToday) {
        showDate = isToday;
        eventTitle = ev;
        noteText = time;
        rightText = loc;
        computeHeight();
    }

    public final void setEvent(String ev, boolean showDate) {
        eventTitle = ev;
        this.showDate = showDate;
        computeHeight();
    }

    // Measures the one-line header with a sample time to decide whether it needs two lines.
    private boolean isTooWide() {
        StringBuffer _tmpText = new StringBuffer();
        _tmpText.append("Сегодня");
        if (eventTitle != null) {
            _tmpText.append(' ');
            _tmpText.append(eventTitle);
        }
        if (noteText != null) {
            _tmpText.append(' ');
            _tmpText.append(timeText);
        }
        if (rightText != null) {
            _tmpText.append(' ');
            _tmpText.append(rightText);
        }
        if (font.stringWidth(_tmpText.toString()) > width) {
            return true;
        }
        return false;
    }

    private void computeHeight() {
        lineHeight = font.getHeight();

        if (wrapped) {
            if (lineCount > 0) {
                textHeight = lineHeight * lineCount;
            } else {
                textHeight = lineHeight;
            }
        } else {
            textHeight = lineHeight;
        }

        if (showDate) {
            if (isTooWide()) {
                wideHeader = true;
                totalHeight = textHeight + lineHeight + lineHeight + 2;
            } else {
                wideHeader = false;
                totalHeight = textHeight + lineHeight + 2;
            }
        } else {
            if (eventTitle == null) {
                totalHeight = textHeight;
            } else {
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
                do {
                    end = start;
                    lineOffsets[lineCount] = end;
                    lineCount++;
                } while ((start = nextLineBreak(end)) != -1);
            }
        } catch (Exception ex) {
            throw new TodayException("Запись слишком длинная. Сокращено:");
        }
    }

    // Returns the start of the line after the one beginning at start, or -1 at the end of the text.
    private int nextLineBreak(int start) {
        int remaining = 0;
        int lineEnd = start;
        int softBreak = start;
        int used = 0;
        int availableWidth = width - textX;
        char ch = text.charAt(lineEnd);

        while (!(remaining != 0)) {
            if (ch == '\r') {
                remaining = 1;
                lineEnd++;

                if (lineEnd < text.length()) {
                    ch = text.charAt(lineEnd);
                    if (ch == '\n') {
                        lineEnd++;
                    }
                }
            } else if (ch == '\n') {
                remaining = 1;
                lineEnd++;
            } else {
                used += font.charWidth(ch);

                if (used > availableWidth) {
                    if (softBreak != start && softBreak != lineEnd) {
                        lineEnd = softBreak + 1;
                    }
                    remaining = 1;
                } else {
                    lineEnd++;

                    if (lineEnd > text.length() - 1) {
                        remaining = 1;
                    } else {
                        ch = text.charAt(lineEnd);

                        if (ch == ' ') {
                            softBreak = lineEnd;
                        }
                    }
                }
            }
        }

        if (lineEnd > text.length() - 1) {
            return -1;
        }
        return lineEnd;
    }

    public final void paint(Graphics g, int x, int y) {
        g.setFont(font);
        int lineColor2;
        int activeLineColor;
        int highlightColor;
        int hoverLineColor;
        int textColor;

        if (settings.backgroundType == 1) {
            textColor = 0x21456C;
            highlightColor = 0x3B7CA4;
            activeLineColor = 0xC7EAFF;
            hoverLineColor = 0x3B7CA4;
            lineColor2 = activeLineColor;
        } else {
            textColor = display.getColor(Display.COLOR_FOREGROUND);
            highlightColor = display.getColor(Display.COLOR_BACKGROUND);
            activeLineColor = display.getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND);
            hoverLineColor = display.getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND);
            lineColor2 = display.getColor(Display.COLOR_HIGHLIGHTED_BORDER);
        }

        int cursorY = y;

        if (showDate) {
            if (highlightColor == activeLineColor) {
                g.setColor(hoverLineColor);
            } else {
                g.setColor(activeLineColor);
            }

            g.drawString("Сегодня", x, cursorY, Graphics.LEFT | Graphics.TOP);
            int topLineX = x + font.stringWidth("Сегодня");

            if (wideHeader) {
                if (noteText != null) {
                    g.drawString(noteText, g.getClipWidth(), cursorY, Graphics.RIGHT | Graphics.TOP);
                }

                cursorY += lineHeight;
                if (eventTitle != null) {
                    g.drawString(eventTitle, x, cursorY, Graphics.LEFT | Graphics.TOP);
                }

                if (rightText != null) {
                    g.drawString(rightText, g.getClipWidth(), cursorY, Graphics.RIGHT | Graphics.TOP);
                }
            } else {
                if (eventTitle != null) {
                    g.drawChar(' ', topLineX, cursorY, Graphics.LEFT | Graphics.TOP);
                    topLineX += font.charWidth(' ');
                    g.drawString(eventTitle, topLineX, cursorY, Graphics.LEFT | Graphics.TOP);
                }

                int lineX = g.getClipWidth();
                if (rightText != null) {
                    g.drawString(rightText, lineX, cursorY, Graphics.RIGHT | Graphics.TOP);
                    lineX -= font.stringWidth(rightText);
                    g.drawChar(' ', lineX, cursorY, Graphics.RIGHT | Graphics.TOP);
                    lineX -= font.charWidth(' ');
                }

                if (noteText != null) {
                    g.drawString(noteText, lineX, cursorY, Graphics.RIGHT | Graphics.TOP);
                }
            }

            cursorY += lineHeight + 2;
        } else if (eventTitle != null) {
            cursorY += 3;
            if (highlightColor == activeLineColor) {
                g.setColor(hoverLineColor);
            } else {
                g.setColor(activeLineColor);
            }
            g.drawString(eventTitle, x, cursorY, Graphics.LEFT | Graphics.TOP);
            if (rightText != null) {
                g.drawString(rightText, g.getClipWidth(), cursorY, Graphics.RIGHT | Graphics.TOP);
            }
            cursorY += lineHeight + 2;
        }

        if (selected) {
            if (activeLineColor != hoverLineColor) {
                textColor = activeLineColor;
            }
            g.setColor(hoverLineColor);
            g.fillRect(x, cursorY, width, textHeight);
            g.setColor(lineColor2);
            g.drawRect(x - 1, cursorY, width + 1, textHeight);
            g.setColor(textColor);
        } else {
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
