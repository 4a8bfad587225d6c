import java.io.InputStreamReader;
import java.util.Vector;

/**
 * The string table of the current language, read from /res/strings<lang>.txt: UTF-8, line i is
 * entry i; inside an entry a backslash and n is a line break, a backslash and t a tab.
 */
public class Resources2 {
    public static String[] strings;

    /**
     * Never null: an entry that is not loaded or out of range is empty.
     */
    public static String getString(int index) {
        if (strings == null || index < 0 || index >= strings.length) {
            return "";
        }
        return strings[index];
    }

    public static void reset() {
        strings = null;
    }

    /**
     * Counts one loading step, whether or not the file could be read.
     */
    public static void load(int lang) {
        reset();
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        try {
            InputStreamReader reader = new InputStreamReader(Resources.openResource("strings" + lang + ".txt"), "UTF-8");
            boolean escape = false;
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\r') {
                    continue;
                }
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (escape) {
                    if (c == 'n') {
                        line.append('\n');
                    } else if (c == 't') {
                        line.append('\t');
                    } else {
                        line.append('\\').append((char) c);
                    }
                } else if (c != '\\') {
                    line.append((char) c);
                }
                escape = !escape && c == '\\';
            }
            reader.close();
            if (line.length() > 0) {
                lines.addElement(line.toString());
            }
            strings = new String[lines.size()];
            lines.copyInto(strings);
        } catch (Exception e) {
            Main.showError("Resources2.load(" + lang + "): " + e.toString());
        }
        Resources.incrementStep();
    }
}
