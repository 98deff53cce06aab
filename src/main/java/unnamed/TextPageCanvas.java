/*
 * Displays a block of text as word-wrapped lines on a canvas and lets the user scroll it with the
 * game-action keys. setText records the canvas size, turns the text into line start offsets by
 * calling findLineEnd repeatedly through splitLines, and scrolls back to the top. paint draws
 * the lines from topLine downward and records how many fit, a count the page keys then use.
 * Wrapping uses the width known when setText runs, while paint takes the canvas's width and height
 * again.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPageCanvas extends Canvas {
    
    private StringBuffer text = null;
    /**
     * Offsets into text where each wrapped line begins; only the first lineCount entries are
     * meaningful.
     */
    private int[] lineStarts;
    private int lineCount = 0;
    private Font font;
    private int lineHeight;
    /**
     * Set by paint; stays zero until the first paint, so paging before then moves by little or
     * nothing.
     */
    private int visibleLines = 0;
    /**
     * Index of the first drawn line, kept between 0 and lineCount - 1 by setText and the key
     * handlers.
     */
    private int topLine = 0;
    private int width = 0;
    private int height = 0;
    
    private Display display = null;
    
    
    public TextPageCanvas(Display display) {
        this.display = display;
        
        // The same font measures characters in findLineEnd and draws them in paint, so wrap points
        // match what is drawn.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        lineHeight = font.getHeight();
    }
    
    public final void setText(StringBuffer s) {
        width = getWidth();
        height = getHeight();
        
        // Each line holds at least one character, so a slot per character is enough; empty text
        // still gets one slot.
        if (s.length() < 1) {lineStarts = new int[1];}
        else {lineStarts = new int[s.length()];}
        
        text = s;
        // Any failure while splitting arrives as TodayException and is ignored; lineCount keeps
        // whatever count splitting had reached.
        try {splitLines();}
        catch (TodayException exception) {}
        
        // Each new text opens at its top.
        topLine = 0;
    }    
    
    private void splitLines() throws TodayException {
        lineCount = 0;
        int pos = 0;
        try {
            // Empty text yields zero lines; otherwise the first line always starts at 0, and each
            // further start comes from findLineEnd until it returns -1.
            if (text.length() != 0) {
                do {
                    lineStarts[lineCount] = pos;
                    lineCount++;
                } while ((pos = findLineEnd(pos)) != -1);
            }
        }
        catch (Exception exception) {
            throw new TodayException();    
        }
    }
    
    // Returns the start of the line following the one at pos, or -1 at the end of the text.
    private int findLineEnd(int pos) {
        int start;

        boolean done = false;
        char c = text.charAt(start = pos);
        int w = 0;
        int wordEnd = start;
        
        while (!done) {
            // A carriage return ends the line, and a following line feed is skipped, so CR LF
            // counts as a single break.
            if (c == '\r') {
                done = true;
                if (++pos < text.length()) {
                    if ((c = text.charAt(pos)) == '\n') {pos++;}
                }
            }
            else if (c == '\n') {
                done = true;
                pos++;
            }
            else if ((w += font.charWidth(c)) > width) {
                if ((wordEnd != start) && (wordEnd != pos)) {
                    pos = wordEnd + 1;
                }
                done = true;
            }
            else if (++pos > text.length() - 1) {done = true;}
            else if ((c = text.charAt(pos)) == ' ') {wordEnd = pos;}
        }
        
        // -1 tells splitLines that no further line starts inside the text.
        return (pos > text.length() - 1) ? -1 : pos;
    }
    
    public final void keyPressed(int key) {
        int gameAction = getGameAction(key);

        if (gameAction == DOWN) {
            // Scrolling down stops when the last line is at the top.
            if (topLine >= lineCount - 1) {return;}
            topLine++;
        }
        else if (gameAction == UP) {
            if (topLine <= 0) {return;}
            topLine--;
        }
        else if (gameAction == RIGHT) {
            // A page forward moves by visibleLines - 1, so one line stays on screen; if that would
            // pass the last line, nothing moves.
            if (topLine + visibleLines - 1 > lineCount - 1) {return;}
            topLine += (visibleLines - 1);
        }
        else if (gameAction == LEFT) {
            if (topLine - visibleLines < 0) {topLine = 0;}
            else {topLine -= visibleLines;}
        }
        
        repaint();
    }

    public final void keyRepeated(int key) {
        int gameAction = getGameAction(key);

        // A held key repeats exactly the scrolling of single presses.
        if ((gameAction == DOWN) || (gameAction == UP)) {keyPressed(key);}
        else if (gameAction == LEFT || gameAction == RIGHT) {keyPressed(key);}
    }
    
    public final void paint(Graphics g) {
        int fg, bg;

        width = getWidth();
        height = getHeight();
        
        bg = display.getColor(Display.COLOR_BACKGROUND);
        fg = display.getColor(Display.COLOR_FOREGROUND);
        // Falls back to the highlighted foreground when the two colors match, so the text does not
        // vanish into the background.
        if (fg == bg) {
            fg = display.getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND);
        }
        
        g.setColor(bg);
        // The background is cleared before the null and empty checks, so a canvas without text is
        // still painted.
        g.fillRect(0, 0, width, height);
        g.setFont(font);
        g.setColor(fg);
        
        if (text == null) {return;}
        if (text.length() == 0) {return;}
        
        // The +1 counts a partly visible bottom line: a height of 100 with lines of 14 gives 7 + 1
        // = 8.
        visibleLines = height/lineHeight + 1;
        int ypos = 0;
        int xpos = 0;
        char c;
        int endLine;
        
        if ((endLine = this.topLine + visibleLines - 1) > lineCount - 1) 
            endLine = lineCount - 1;
        
        for (int i = this.topLine; i <= endLine; i++) {
            xpos = 0;
            
            int start = lineStarts[i];
            int end;
            
            // Each line ends one character before the next start, and the last line ends at the
            // end of the text; the inner loop stops at CR or LF, so break characters are never
            // drawn.
            if (i + 1 >= lineCount) {end = text.length() - 1;}
            else {end = lineStarts[i + 1] - 1;}
            
            for (int j = start; j <= end; j++) {
                if ((c = text.charAt(j)) == '\r') {break;}
                else if (c == '\n') {break;}
                else {
                    g.drawChar(c, xpos, ypos, Graphics.TOP | Graphics.LEFT);
                    xpos += font.charWidth(c);
                }
            }
            ypos += lineHeight;
        }
    }        
}
