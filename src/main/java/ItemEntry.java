// An item definition together with its level.
public final class ItemEntry {
    public ItemInfo info;
    public int level;
    public byte kind;

    /**
     * Leaves info null; both string methods dereference info, so it must be set before they are
     * called.
     */
    public ItemEntry() {
    }

    // Creates an entry from a definition index and a level.
    public ItemEntry(int itemIndex, int level) {
        this.level = level;
        // The index goes straight into the shared Controller.itemInfos array, so an index outside
        // it throws ArrayIndexOutOfBoundsException.
        info = Controller.itemInfos[itemIndex];
    }

    // Puts the level into the "#" of the display name.
    public String toDisplayString() {
        if(info.category == 9)
            return TextUtil.replace(
                info.displayName, "#",
                formatLevel(level));
        return TextUtil.replace(
            info.displayName, "#",
            String.valueOf(level));
    }

    // Formats a value in hundredths as a decimal number.
    private static String formatLevel(int value) {
        // Trace: 300 gives "3", and 250 gives "2.5" because 50 % 10 == 0 drops the trailing zero.
        if(value % 100 == 0)
            return String.valueOf(value / 100);
        if(value % 10 == 0)
            return new StringBuffer()
                .append(value / 100)
                .append(".")
                .append(value % 100 / 10)
                .toString();
        // Both digits are kept here, so 1205 gives "12.05" with the leading zero of the fraction
        // intact.
        return new StringBuffer()
            .append(value / 100)
            .append(".")
            .append(value % 100 / 10)
            .append(value % 10)
            .toString();
    }

    // Adds a level range ending at the level: 50, 10, 5 or 3 levels wide
    // depending on the type id.
    public String toRangeString() {
        String s;
        if(info.typeId == 0 || info.typeId == 1
           || info.typeId == 21 || info.typeId == 22
           || info.typeId == 23 || info.typeId == 24
           || info.typeId == 25 || info.typeId == 26) {
            // Level 100 gives "(51-100)"; start is level minus width plus 1, so the range always
            // ends at the level.
            int start = level - 50 + 1;
            return new StringBuffer().append(
                TextUtil.replace(info.displayName, "#", String.valueOf(level)))
                .append(" (").append(start).append("-")
                .append(level).append(")").toString();
        } else if(info.typeId == 6 || info.typeId == 7
                  || info.typeId == 8 || info.typeId == 9
				  || info.typeId == 19) {
            int start = level - 10 + 1;
            return new StringBuffer().append(
                TextUtil.replace(info.displayName, "#", String.valueOf(level)))
                .append(" (").append(start).append("-")
                .append(level).append(")").toString();
        } else if(info.typeId == 2 || info.typeId == 3
                  || info.typeId == 4 || info.typeId == 5
                  || info.typeId == 10 || info.typeId == 11
                  || info.typeId == 12 || info.typeId == 13
                  || info.typeId == 14 || info.typeId == 15
                  || info.typeId == 17 || info.typeId == 18
                  || info.typeId == 20) {
            int start = level - 5 + 1;
            return new StringBuffer().append(
                TextUtil.replace(info.displayName, "#", String.valueOf(level)))
                .append(" (").append(start).append("-")
                .append(level).append(")").toString();
        } else if(info.typeId == 16) {
            // Same pattern with width 3: level 10 gives "(8-10)".
            return new StringBuffer()
                .append(TextUtil.replace(info.displayName, "#", String.valueOf(level)))
                .append(" (").append(level + 1 - 3)
                .append("-").append(level).append(")")
                .toString();
        } else if(info.category == 9) {
            return TextUtil.replace(
                info.displayName, "#",
                formatLevel(level));
        } else {
            // Any other type shows the plain level with no range.
            s = String.valueOf(level);
        }
        return TextUtil.replace(info.displayName, "#", s);
    }
}
