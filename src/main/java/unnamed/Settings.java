/*
 * Holds the application's user preferences and a few facts about the handset as public fields, and
 * moves them to and from binary streams. The constructor reads system properties to pick a
 * platform row, set vendor flags and choose a default image path; loadStoredTime uses that
 * platform row to find or create a small hidden file that holds a creation timestamp.
 * writeSettings and readSettings must list the fields in exactly the same order and types, because
 * the stream has no field tags and readSettings accepts only data whose leading version equals
 * timeStampVersion. A one-shot reset flag is set by requestReset and cleared by consumeReset.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;

/**
 * Contains all persistent settings for Today.
 *
 */
public final class Settings {

    public static final int[][] screenSizes = {
        { 266, 320, 24, 30 },
        { 176, 220, 18, 26 },
        { 128, 160, 14, 18 }
    };

    //== Constants used to configure font settings ==
    public final static String[] fontStyleNames = { "Обычный", "Полужирный", "Курсив" };
    /**
     * Parallel to fontStyleNames: the same index gives a display name and its Font constant.
     */
    public final static int[] fontStyles = {
        Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_ITALIC
    };

    public final static String[] fontSizeNames = { "Мелкий", "Средний", "Большой" };
    /**
     * Parallel to fontSizeNames in the same way.
     */
    public final static int[] fontSizes = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };


    public static final int[] fontFaces = {
        Font.FACE_SYSTEM
    };

    public int fontFace = 0;

    public int fontStyle = 1;

    public int fontSize = 0;

    public boolean wrapLongEntries = false;

    public boolean showCompleted = true;   
    
    public int backgroundType = 0;
    
    public boolean fullScreen = false;

    public int fontStyleIndex = 1;

    public boolean showWeekNumber = false;

    // whether formatted dates include the year
    public boolean showYear = false;

    public int topMargin = 0;

    // the order of day, month and year in formatted dates
    public int dateOrder = 0;

    // whether to use 2-digit or 4-digit years
    public boolean twoDigitYear = true;

    // whether to use month names or numbers in date strings
    public boolean monthAsNumber = false;

    // character to use when separating the parts of a date
    public String dateSeparator = "-";

    // whether to use 12- or 24-hour time format
    public boolean use24HourClock = true;

    // character to use when separating the hours from the minutes in a time
    public String timeSeparator = ":";
    
    public int reminderOffsetIndex = 0;

    // path of the image file
    public String imagePath;
    
    public boolean showWeekday = true;
    public boolean showDate = true;
    public boolean showClock = true;
    
    public int reminderMinutes = 0;        
    public boolean showIcons = true;   
    public boolean showStartTime = true;
    
    public boolean showEndTime = true;
    public boolean textBeforeTime = false;
    
    public boolean isSonyEricsson = false;
    public boolean isSonyEricssonNew = false;
    
    public boolean isSie = false;
    
    /**
     * Written and read as the second value whatever the version, so it survives a version
     * mismatch.
     */
    public long syncTime = -1;
    /**
     * Set when the object is built; loadStoredTime writes it into a newly created timestamp file,
     * and readSettings replaces it when the versions match.
     */
    public long createdTime = System.currentTimeMillis();
    public boolean modified = false;
    
    // set by requestReset(), cleared by consumeReset()
    private boolean resetPending = true;

    /**
     * Null when the property is missing, in which case no platform name matches.
     */
    private static String platformName = System.getProperty("microedition.platform");
    
    private static final String[] platformNames = new String[] {
        "Nokia",
        "SonyEricsson",
        "SIE",
        "Motorola"
    };
    
    private static final int UNKNOWN_PLATFORM = 4;
    /**
     * Static and shared by all instances; it stays at 4, the last row of fileRoots, when no
     * platform name matches.
     */
    private static int platformIndex = UNKNOWN_PLATFORM;
    
    /**
     * Rows are chosen by platformIndex; each entry is a URL prefix or null, and null entries are
     * skipped. loadStoredTime adds one root taken from a directory property after these.
     */
    private static final String[][] fileRoots = new String[][] {
        { null,             null }, // 0 - Nokia
        { "file:///e:/",   null }, // 1 - Sony Ericsson phone
        { null,            null }, // 2 - Siemens phone
        { null ,            null }, // 3 - Motorola phone
        { null,             null }  // 4 - unknown phone
    };
    
    /**
     * Written first both by writeSettings and into the timestamp file; readSettings compares
     * against it.
     */
    private static int timeStampVersion = 17;
    
    /**
     * Creates Settings with default values and detects the handset platform.
     *
     */
    public Settings() {
        // Must run before the flag checks below, because they use platformIndex.
        detectPlatform();
        
        String version;
        
        // When the vendor platform property is present, the first flag is set; the second is set
        // too unless the value starts with "JP-7".
        if ((version = System.getProperty("com.sonyericsson.java.platform")) != null) {
            isSonyEricsson = true;
            if (!version.startsWith("JP-7")) {
                isSonyEricssonNew = true;
            }
        }
        
        if (platformIndex == 1) isSie = true;

        String path = System.getProperty("fileconn.dir.graphics");
        
        // Without a graphics directory the path is just the file root; otherwise a fixed file name
        // is appended to that directory.
        if (path == null) {imagePath = "file:///";}
        else {imagePath = path + "MobyToday.jpg";}
    }

    private static void detectPlatform() {
        // Every name is checked, so if several occur in the platform string, the last one wins.
        for (int i=0; i<platformNames.length; i++) {
            if (platformMatches(platformNames[i])) {
                platformIndex = i;
            }
        }
    }    

    private static boolean platformMatches(String name) {
        boolean matched = false;
        
        // A case-sensitive substring test on the platform property.
        if (platformName != null && platformName.indexOf(name) != -1) {
            matched = true;
        }
        
        return matched;
    }        
    
    /**
     * Reads the timestamp stored in the first usable file root, or
     * stores the creation time there if no file exists yet.
     *
     * @return the stored timestamp, or Long.MAX_VALUE if none was found
     */
    public final long loadStoredTime() {
        // Stays Long.MAX_VALUE unless an existing file is read.
        long timestamp = Long.MAX_VALUE;
        
        // One extra slot beyond the platform row, for a directory taken from system properties.
        String[] roots = new String[fileRoots[platformIndex].length + 1];
        
        for (int i=0; i<fileRoots[platformIndex].length; i++) {
            roots[i] = fileRoots[platformIndex][i];
        }
        roots[roots.length - 1] = System.getProperty("fileconn.dir.private");
        
        // Falls back to the graphics directory; if that is also missing, the slot stays null and
        // is skipped.
        if (roots[roots.length - 1] == null) {
            roots[roots.length - 1] = System.getProperty("fileconn.dir.graphics");
        }
        
        for (int i=0; i<roots.length; i++) {
            FileConnection fc = null;
            DataInputStream dis = null;
            DataOutputStream dos = null;
            boolean timestampSet = false;
            
            try {
                // Null roots are skipped without opening anything.
                if (roots[i] == null) {continue;}
                
                String filename = roots[i] + "xconf.dat";
                
                // For an existing regular file, the version int is read and ignored and the long
                // timestamp is kept. An existing directory is neither read nor counted, and the
                // search moves on to the next root.
                if ((fc = (FileConnection)Connector.open(filename, Connector.READ)).exists()) {
                    if (!fc.isDirectory()) {
                        dis = fc.openDataInputStream();
                        
                        dis.readInt(); // version
                        timestamp = dis.readLong();
                        
                        dis.close();
                        timestampSet = true;
                    }
                    fc.close();
                }
                else {
                    // write the creation timestamp

                    fc.close();
                    
                    // Reopened for read-write, since the read-only connection is only used for the
                    // existence check.
                    fc = (FileConnection)Connector.open(filename, Connector.READ_WRITE);
                    
                    fc.create();
                    dos = fc.openDataOutputStream();
                    
                    dos.writeInt(timeStampVersion);
                    dos.writeLong(createdTime);
                    
                    dos.close();
                    
                    // The new file is marked hidden and not writable after its two values are
                    // written.
                    fc.setHidden(true);
                    fc.setWritable(false);
                    
                    fc.close();
                    // Creating the file ends the search, but timestamp has not been changed, so
                    // the caller receives Long.MAX_VALUE, meaning nothing had been stored before.
                    timestampSet = true;
                }
            }
            
            catch (Exception exception) {
                // A failure at any step closes whatever was opened and moves on to the next root;
                // errors while closing are ignored.
                try {
                    if (fc != null) {fc.close();}
                    if (dis != null) {dis.close();}
                    if (dos != null) {dos.close();}
                }
                catch (Exception e) {}
            }
            
            // The first root that either read or created the file ends the loop.
            if (timestampSet) {
                return timestamp;
            }
        }
        
        return timestamp;
    }    
    
    public final void writeSettings(DataOutput out) throws IOException {
        // Every write here matches a read in readSettings, in the same position and with the same
        // type.
        out.writeInt(timeStampVersion);
        out.writeLong(syncTime);
        out.writeLong(createdTime);
        out.writeBoolean(modified);

        out.writeInt(fontFace);
        out.writeInt(fontStyle);
        out.writeInt(fontSize);
        out.writeBoolean(wrapLongEntries);
        out.writeInt(fontStyleIndex);
        out.writeBoolean(showCompleted);
        out.writeInt(backgroundType);
        out.writeBoolean(fullScreen);
        out.writeInt(topMargin);
        out.writeBoolean(showWeekNumber);
        out.writeInt(dateOrder);
        out.writeBoolean(showYear);
        out.writeBoolean(twoDigitYear);
        out.writeBoolean(monthAsNumber);
        out.writeUTF(dateSeparator);
        out.writeBoolean(use24HourClock);
        out.writeUTF(timeSeparator);
        out.writeInt(reminderOffsetIndex);
        out.writeUTF(imagePath);
                
        out.writeBoolean(showWeekday);
        out.writeBoolean(showDate);
        out.writeBoolean(showClock);
        out.writeInt(reminderMinutes);
        out.writeBoolean(showIcons);
        out.writeBoolean(showStartTime);
        out.writeBoolean(showEndTime);
        out.writeBoolean(textBeforeTime);
    }
    
    public final void readSettings(DataInput in) throws IOException {
        // The version and syncTime are always read; the remaining fields are read only when the
        // version matches. Otherwise they keep their current values and the rest of the stream is
        // left unread.
        int version = in.readInt();
        syncTime = in.readLong();
        
        if (timeStampVersion == version) {
            timeStampVersion = version;
            createdTime = in.readLong();
            modified = in.readBoolean();
            
            fontFace = in.readInt();
            fontStyle = in.readInt();
            fontSize = in.readInt();
            wrapLongEntries = in.readBoolean();
            fontStyleIndex = in.readInt();
            showCompleted = in.readBoolean();
            backgroundType = in.readInt();
            fullScreen = in.readBoolean();
            topMargin = in.readInt();
            showWeekNumber = in.readBoolean();
            dateOrder = in.readInt();
            showYear = in.readBoolean();
            twoDigitYear = in.readBoolean();
            monthAsNumber = in.readBoolean();
            dateSeparator = in.readUTF();
            use24HourClock = in.readBoolean();
            timeSeparator = in.readUTF();
            reminderOffsetIndex = in.readInt();
            imagePath = in.readUTF();

            showWeekday = in.readBoolean();
            showDate = in.readBoolean();
            showClock = in.readBoolean();
            reminderMinutes = in.readInt();
            showIcons = in.readBoolean();
            showStartTime = in.readBoolean();
            showEndTime = in.readBoolean();
            textBeforeTime = in.readBoolean();
        }
    }
            
    /**
     * Requests a reset.
     */
    public final void requestReset() {
        resetPending = true;
    }
    
    /**
     * Returns true if a reset has been requested.
     * If true is returned, the request is cleared until
     * requestReset() is called again.
     *
     * @return  true if a reset is pending, false it not
     */
    public final boolean consumeReset() {
        // The flag starts true, so the first call after construction returns true and later calls
        // return false until requestReset is called.
        if (resetPending) {
            resetPending = false;
            return true;
        }
        return false;
    }
    
    /**
     * Determines if the javax.microedition.io.file API is
     * present.
     * 
     * @return  true if the phone supports the file API, false if not
     */
    public static boolean hasFileConnection() {
        // Detects the API only by whether its version property exists.
        return (System.getProperty("microedition.io.file.FileConnection.version") == null) ? false : true;
    }
    
    /**
     * Determines if the javax.microedition.pim API is present.
     *
     * @return  true if the phone supports the PIM API, false if not
     */
    public static boolean hasPim() {        
        // Same property-presence test as hasFileConnection.
        return (System.getProperty("microedition.pim.version") == null) ? false : true;
    }    
}
