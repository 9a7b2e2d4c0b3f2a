/*
 * Parses the character list message into names and the server's chosen index, and picks which
 * character to play. read stores the result as the current list; choose prefers the last chosen
 * name, then the server's index, then the first name present.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The account's characters from the last character list (message 2).
 */
public class CharacterList {
    /** The name of the character chosen last. */
    public static String selectedName;
    private static CharacterList current;

    public String[] names;
    /** The server's last chosen index, -1 for none. */
    public int selectedIndex;

    public static CharacterList current() {
        return current;
    }

    /** Reads message 2 (selected index, count, then name, class, level each) and makes it current. */
    static CharacterList read(DataInputStream in) throws IOException {
        CharacterList list = new CharacterList();
        // A signed byte, so -1 means none; the unsigned count below allows up to 255 names.
        list.selectedIndex = in.readByte();
        list.names = new String[in.readUnsignedByte()];
        for (int i = 0; i < list.names.length; i++) {
            list.names[i] = in.readUTF();
            // Class and level are read only to step past them.
            in.readByte(); // class
            in.readShort(); // level
        }
        current = list;
        return list;
    }

    /** The character to play: the saved name if listed, else selectedIndex, else the first; null if none. */
    String choose() {
        // A null selectedName skips straight to the index check.
        for (int i = 0; selectedName != null && i < names.length; i++) {
            if (selectedName.equals(names[i])) {
                return names[i];
            }
        }
        // Index 2 with three names picks the third; -1 or an index past the end falls through to
        // the first name.
        if (selectedIndex >= 0 && selectedIndex < names.length && names[selectedIndex] != null) {
            return names[selectedIndex];
        }
        for (int i = 0; i < names.length; i++) {
            if (names[i] != null) {
                return names[i];
            }
        }
        return null;
    }
}
