/*
 * Holds the item filter settings and stores them in the "ItemFilterV1" preference record as a
 * versioned binary layout. load reads versions 1 to 5 field by field, using the version to decide
 * which later sections exist. It converts older data to the current fields, rejects trailing
 * bytes, then runs reset and validate, and any failure yields a fresh default config. save runs
 * the same reset and validate, always writes the version 5 layout in the same field order, and
 * reads the record back to compare it. normalizeLevels turns level lists into the canonical
 * "a;b-c" form that isLevelInList and validate depend on.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Item filter settings, stored in the "ItemFilterV1" record.
public final class ItemFilterConfig {
    public boolean enabled;
    public boolean useTanSat = true;
    public boolean useTanSatOther = true;
    private boolean allowPet = true;
    private boolean allowBuff = true;
    public boolean deleteStones;
    // Accepted range 1-12.
    public int maxStoneLevel = 2;
    private boolean useWeapon;
    private int waitSeconds = 30;
    private boolean useMount;
    private int delaySeconds = 4;
    private boolean useEquip;
    private boolean enableA = true;
    private boolean enableB = true;
    private boolean enableC = true;
    private boolean enableD = true;
    private boolean enableE = true;
    private boolean enableF = true;
    private boolean useCustom;
    private int minStar = 1;
    private int maxStar = 127;
    public boolean onlyWhenNearlyFull;
    // Accepted range 0-120.
    public int freeSlotThreshold = 5;

    // One flag per item slot; always 11 entries.
    private boolean[] slotFlags = new boolean[11];

    // Old level ranges, only used to build the level lists of older data.
    private boolean enableInventory = true;
    private int minItemLevel = 1;
    private int maxItemLevel = 20;
    private boolean enableWeapon;
    private int minWeaponLevel = 60;
    private int maxWeaponLevel = 70;

    public boolean allowLocked;
    public boolean allowUpgraded;
    public boolean allowExpiring;
    // Level lists such as "12-43;44-99;100-120".
    public boolean useEquipLevel;
    public String equipLevels = "";
    public boolean useWeaponLevel;
    public String weaponLevels = "";
    public boolean useOtherLevel;
    public String otherLevels = "";

    /**
     * reset empties this array, so after load or save it is always empty, though the stream still
     * carries its count and entries.
     */
    private short[] excludedIds = new short[0];

    public boolean useIncludeList;
    /**
     * These public arrays may be set to null; copyShorts and writeShortList both treat null as an
     * empty list.
     */
    public short[] deleteIds = new short[0];
    public short[] throwIds = new short[0];

    /**
     * Arrays get fresh copies, so changing the copy's id lists or slot flags does not affect this
     * instance; the strings are shared, which is harmless because they are immutable.
     */
    public ItemFilterConfig copy() {
        ItemFilterConfig config;
        (config = new ItemFilterConfig()).enabled = this.enabled;
        config.useTanSat = this.useTanSat;
        config.useTanSatOther = this.useTanSatOther;
        config.allowPet = this.allowPet;
        config.allowBuff = this.allowBuff;
        config.deleteStones = this.deleteStones;
        config.maxStoneLevel = this.maxStoneLevel;
        config.useWeapon = this.useWeapon;
        config.waitSeconds = this.waitSeconds;
        config.useMount = this.useMount;
        config.delaySeconds = this.delaySeconds;
        config.useEquip = this.useEquip;
        config.enableA = this.enableA;
        config.enableB = this.enableB;
        config.enableC = this.enableC;
        config.enableD = this.enableD;
        config.enableE = this.enableE;
        config.enableF = this.enableF;
        config.useCustom = this.useCustom;
        config.minStar = this.minStar;
        config.maxStar = this.maxStar;
        config.onlyWhenNearlyFull = this.onlyWhenNearlyFull;
        config.freeSlotThreshold = this.freeSlotThreshold;
        boolean[] s;
        // A null slotFlags becomes a zero-length array here; the next reset replaces it with 11
        // entries.
        boolean[] d = (s = this.slotFlags) == null
            ? new boolean[0]
            : new boolean[s.length];
        if(s != null) System.arraycopy(s, 0, d, 0, s.length);
        config.slotFlags = d;
        config.enableInventory = this.enableInventory;
        config.minItemLevel = this.minItemLevel;
        config.maxItemLevel = this.maxItemLevel;
        config.enableWeapon = this.enableWeapon;
        config.minWeaponLevel = this.minWeaponLevel;
        config.maxWeaponLevel = this.maxWeaponLevel;
        config.allowLocked = this.allowLocked;
        config.allowUpgraded = this.allowUpgraded;
        config.allowExpiring = this.allowExpiring;
        config.useEquipLevel = this.useEquipLevel;
        config.equipLevels = this.equipLevels;
        config.useWeaponLevel = this.useWeaponLevel;
        config.weaponLevels = this.weaponLevels;
        config.useOtherLevel = this.useOtherLevel;
        config.otherLevels = this.otherLevels;
        config.excludedIds = copyShorts(this.excludedIds);
        config.useIncludeList = this.useIncludeList;
        config.deleteIds = copyShorts(this.deleteIds);
        config.throwIds = copyShorts(this.throwIds);
        return config;
    }

    /**
     * Both load and save call this before validating, so the fields it forces are never taken from
     * the record or from callers. slotFlags is replaced only when it is missing or not 11 long,
     * otherwise its entries are kept.
     */
    public void reset() {
        this.allowPet = true;
        this.allowBuff = true;
        this.useMount = false;
        this.useEquip = false;
        this.enableA = this.enableB = true;
        this.excludedIds = new short[0];
        if(this.slotFlags == null || this.slotFlags.length != 11)
            this.slotFlags = new boolean[11];
    }

    /**
     * On success the three level strings are left in normalized form. Any broken rule throws an
     * IllegalArgumentException whose message is shown to the user.
     */
    private void validate() {
        this.reset();
        // For example, maxStoneLevel 13, freeSlotThreshold 121 or minItemLevel 30 with
        // maxItemLevel 20 are all rejected.
        if(this.maxStoneLevel <= 0 || this.maxStoneLevel > 12 ||
           this.freeSlotThreshold < 0 || this.freeSlotThreshold > 120 ||
           this.minItemLevel <= 0 || this.minItemLevel > 127 ||
           this.maxItemLevel <= 0 || this.maxItemLevel > 127 ||
           this.minWeaponLevel <= 0 || this.minWeaponLevel > 127 ||
           this.maxWeaponLevel <= 0 || this.maxWeaponLevel > 127 ||
           this.minItemLevel > this.maxItemLevel ||
           this.minWeaponLevel > this.maxWeaponLevel)
            throw new IllegalArgumentException(
                "Cấp đá, level hoặc số ô trống không hợp lệ.");
        this.equipLevels = normalizeLevels(this.equipLevels);
        this.weaponLevels = normalizeLevels(this.weaponLevels);
        this.otherLevels = normalizeLevels(this.otherLevels);
        // After normalization an empty list means the input was null or blank, so a list that is
        // switched on must contain at least one level.
        if(this.useEquipLevel && this.equipLevels.length() == 0)
            throw new IllegalArgumentException(
                "Hãy nhập level trang bị cần xóa (0-120).");
        if(this.useWeaponLevel && this.weaponLevels.length() == 0)
            throw new IllegalArgumentException(
                "Hãy nhập level vũ khí cần xóa (0-120).");
        if(this.useOtherLevel && this.otherLevels.length() == 0)
            throw new IllegalArgumentException(
                "Hãy nhập level trang bị khác/thú cần xóa (0-120).");
        // An enabled filter needs at least one of the two mode flags.
        if(this.enabled && !this.useTanSat && !this.useTanSatOther)
            throw new IllegalArgumentException(
                "Hãy chọn AK hoặc Tàn sát.");
    }

    // Parses a list of levels and ranges separated by ';' or ',' and
    // returns it in the form "a;b-c".
    public static String normalizeLevels(String levels) {
        // Null or blank input returns an empty list instead of throwing; validate decides whether
        // empty is allowed.
        if(levels == null)
            return "";
        levels = levels.trim();
        if(levels.length() == 0)
            return "";
        // Longer input is rejected before any parsing is done.
        if(levels.length() > 240)
            throw invalidLevelError();
        StringBuffer out = new StringBuffer();
        int b = 0;
        while(b < levels.length()) {
            int e = b;
            // Scans to the next ';' or ','; both separators are accepted and output always uses
            // ';'.
            while(e < levels.length() &&
                levels.charAt(e) != ';' &&
                levels.charAt(e) != ',') {
                e++;
            }
            String part = levels.substring(b, e).trim();
            // An empty part, as in "5;;7" or a leading ";", is rejected.
            if(part.length() == 0)
                throw invalidLevelError();
            int min;
            int max;
            int d = part.indexOf('-');
            try {
                if(d < 0) {
                    min = max = Integer.parseInt(part);
                } else {
                    // Rejects "-5", "5-" and "1-2-3", so negative numbers cannot be written;
                    // spaces around the dash are trimmed, so " 12 - 43 " gives "12-43".
                    if(d == 0 || d == part.length() - 1 ||
                        part.indexOf('-', d + 1) >= 0)
                        throw invalidLevelError();
                    min = Integer.parseInt(part.substring(0, d).trim());
                    max = Integer.parseInt(part.substring(d + 1).trim());
                }
            } catch(NumberFormatException ex) {
                throw invalidLevelError();
            }
            // Each bound must be 0-120 and the range must not be reversed, so "43-12" fails.
            if(min < 0 || min > 120 || max < 0 || max > 120 || min > max)
                throw invalidLevelError();
            if(out.length() > 0)
                out.append(';');
            out.append(min);
            // A one-value range collapses, so "7-7" is written as "7".
            if(min != max)
                out.append('-').append(max);
            // Trace: "12-43, 44 ;100-120" gives "12-43;44;100-120". A trailing separator such as
            // "1;2;" moves b to the end of the string and is rejected below.
            if(e == levels.length())
                break;
            b = e + 1;
            if(b == levels.length())
                throw invalidLevelError();
        }
        return out.toString();
    }

    /**
     * Returns false for a level outside 0-120 or for a list that does not parse, and never throws
     * for either case. The list is normalized on every call, so raw user text can be passed in.
     */
    public static boolean isLevelInList(String levels, int level) {
        if(level < 0 || level > 120)
            return false;
        String normalized;
        try {
            normalized = normalizeLevels(levels);
        } catch(IllegalArgumentException ex) {
            return false;
        }
        int b = 0;
        while(b < normalized.length()) {
            int e = normalized.indexOf(';', b);
            if(e < 0)
                e = normalized.length();
            String part = normalized.substring(b, e);
            int d = part.indexOf('-');
            // parseInt cannot fail here because the normalized form contains only digits, '-' and
            // ';'. For "12-43;100" and level 100, the first part gives 12-43 and does not match,
            // and the second gives 100-100 and matches.
            int min = Integer.parseInt(d < 0 ? part : part.substring(0, d));
            int max = d < 0 ? min : Integer.parseInt(part.substring(d + 1));
            if(level >= min && level <= max)
                return true;
            b = e + 1;
        }
        return false;
    }

    /**
     * Shared by every parse failure so each malformed list gets the same message.
     */
    private static IllegalArgumentException invalidLevelError() {
        return new IllegalArgumentException(
            "Level phải từ 0-120. Ví dụ: 12-43;44-99;100-120.");
    }

    /**
     * Never returns null; a null input gives an empty array.
     */
    public static short[] copyShorts(short[] s) {
        if(s == null)
            return new short[0];
        short[] d = new short[s.length];
        System.arraycopy(s, 0, d, 0, s.length);
        return d;
    }

    public static ItemFilterConfig load() {
        ItemFilterConfig config = new ItemFilterConfig();
        try {
            byte[] d;
            // A missing record simply yields the defaults.
            if((d = Preferences.readRecord("ItemFilterV1")) == null)
                return config;
            DataInputStream is;
            int v = (is = new DataInputStream(new ByteArrayInputStream(d)))
                .readInt();
            // Any version outside 1-5 is treated as unreadable. The reads that follow must stay in
            // exactly the order save writes them.
            if(v <= 0 || v > 5)
                return config;
            config.enabled = is.readBoolean();
            config.useTanSat = is.readBoolean();
            config.useTanSatOther = is.readBoolean();
            config.allowPet = is.readBoolean();
            config.allowBuff = is.readBoolean();
            config.deleteStones = is.readBoolean();
            config.maxStoneLevel = is.readInt();
            config.useWeapon = is.readBoolean();
            config.waitSeconds = is.readInt();
            config.useMount = is.readBoolean();
            config.delaySeconds = is.readInt();
            config.useEquip = is.readBoolean();
            config.enableA = is.readBoolean();
            config.enableB = is.readBoolean();
            config.enableC = is.readBoolean();
            config.enableD = is.readBoolean();
            config.enableE = is.readBoolean();
            config.enableF = is.readBoolean();
            config.onlyWhenNearlyFull = is.readBoolean();
            config.freeSlotThreshold = is.readInt();
            int n;
            // A bad count or a negative id discards the whole record and returns fresh defaults,
            // not the partly filled config.
            if((n = is.readInt()) < 0 || n > 4096)
                return new ItemFilterConfig();
            config.excludedIds = new short[n];
            for(int i = 0; i < n; i++) {
                config.excludedIds[i] = is.readShort();
                if(config.excludedIds[i] < 0)
                    return new ItemFilterConfig();
            }
            config.useIncludeList = is.readBoolean();
            config.deleteIds = readShortList(is);
            config.throwIds = readShortList(is);
            // Version 2 added the custom star fields; records written before it keep the defaults
            // 1 and 127.
            if(v >= 2) {
                config.useCustom = is.readBoolean();
                config.minStar = is.readInt();
                config.maxStar = is.readInt();
            }
            if(v >= 3) {
                int cnt;
                // The count byte is read unsigned (0-255), and anything other than 11 rejects the
                // record.
                if((cnt = is.readUnsignedByte()) != 11)
                    return new ItemFilterConfig();
                config.slotFlags = new boolean[cnt];
                for(int si = 0; si < cnt; si++)
                    config.slotFlags[si] = is.readBoolean();
            }
            if(v >= 4) {
                config.enableInventory = is.readBoolean();
                config.minItemLevel = is.readInt();
                config.maxItemLevel = is.readInt();
                config.enableWeapon = is.readBoolean();
                config.minWeaponLevel = is.readInt();
                config.maxWeaponLevel = is.readInt();
                config.allowLocked = is.readBoolean();
                config.allowUpgraded = is.readBoolean();
                config.allowExpiring = is.readBoolean();
            } else {
                // Data older than version 4 turns AK off and clears
                // the slot flags.
                config.enabled = false;
                config.slotFlags = new boolean[11];
            }
            if(v >= 5) {
                config.useEquipLevel = is.readBoolean();
                config.equipLevels = is.readUTF();
                config.useWeaponLevel = is.readBoolean();
                config.weaponLevels = is.readUTF();
                config.useOtherLevel = is.readBoolean();
                config.otherLevels = is.readUTF();
            } else {
                // Data older than version 5 builds the level lists from
                // the old item and weapon ranges.
                config.useEquipLevel = false;
                config.useWeaponLevel = false;
                config.useOtherLevel = false;
                // Example: item levels enabled at 1-20 and weapon levels enabled at 60-70 give
                // "1-20;60-70". That string goes into all three lists while their use flags stay
                // off.
                StringBuffer migrated = new StringBuffer();
                if(config.enableInventory)
                    appendLevelRange(
                        migrated, config.minItemLevel, config.maxItemLevel);
                if(config.enableWeapon)
                    appendLevelRange(
                        migrated, config.minWeaponLevel, config.maxWeaponLevel);
                config.equipLevels = migrated.toString();
                config.weaponLevels = config.equipLevels;
                config.otherLevels = config.equipLevels;
            }
            // Leftover bytes mean the layout does not match the version, so the record is
            // rejected.
            if(is.available() != 0)
                return new ItemFilterConfig();
            // validate calls reset again and throws on any broken rule, which the catch below
            // turns into defaults. A single invalid field therefore discards the whole record.
            config.reset();
            config.validate();
            is.close();
            return config;
        } catch(Exception e) {
            return new ItemFilterConfig();
        }
    }

    /**
     * Validation runs before anything is written, so invalid settings throw without touching the
     * stored record, and the level strings are normalized in place. Every failure reaches the
     * caller unchanged through sneakyThrow, including the read-back mismatch.
     */
    public void save() {
        try {
            this.reset();
            this.validate();
            ByteArrayOutputStream baos;
            DataOutputStream os;
            (os = new DataOutputStream(baos = new ByteArrayOutputStream()))
                .writeInt(5);
            os.writeBoolean(this.enabled);
            os.writeBoolean(this.useTanSat);
            os.writeBoolean(this.useTanSatOther);
            os.writeBoolean(this.allowPet);
            os.writeBoolean(this.allowBuff);
            os.writeBoolean(this.deleteStones);
            os.writeInt(this.maxStoneLevel);
            os.writeBoolean(this.useWeapon);
            os.writeInt(this.waitSeconds);
            os.writeBoolean(this.useMount);
            os.writeInt(this.delaySeconds);
            os.writeBoolean(this.useEquip);
            os.writeBoolean(this.enableA);
            os.writeBoolean(this.enableB);
            os.writeBoolean(this.enableC);
            os.writeBoolean(this.enableD);
            os.writeBoolean(this.enableE);
            os.writeBoolean(this.enableF);
            os.writeBoolean(this.onlyWhenNearlyFull);
            os.writeInt(this.freeSlotThreshold);
            os.writeInt(this.excludedIds.length);
            for(int i = 0; i < this.excludedIds.length; i++)
                os.writeShort(this.excludedIds[i]);
            os.writeBoolean(this.useIncludeList);
            writeShortList(os, this.deleteIds);
            writeShortList(os, this.throwIds);
            os.writeBoolean(this.useCustom);
            os.writeInt(this.minStar);
            os.writeInt(this.maxStar);
            // Written as a single byte; reset guarantees 11 entries, which is the count load
            // requires.
            os.writeByte(this.slotFlags.length);
            for(int si = 0; si < this.slotFlags.length; si++)
                os.writeBoolean(this.slotFlags[si]);
            os.writeBoolean(this.enableInventory);
            os.writeInt(this.minItemLevel);
            os.writeInt(this.maxItemLevel);
            os.writeBoolean(this.enableWeapon);
            os.writeInt(this.minWeaponLevel);
            os.writeInt(this.maxWeaponLevel);
            os.writeBoolean(this.allowLocked);
            os.writeBoolean(this.allowUpgraded);
            os.writeBoolean(this.allowExpiring);
            os.writeBoolean(this.useEquipLevel);
            os.writeUTF(this.equipLevels);
            os.writeBoolean(this.useWeaponLevel);
            os.writeUTF(this.weaponLevels);
            os.writeBoolean(this.useOtherLevel);
            os.writeUTF(this.otherLevels);
            os.flush();
            byte[] d = baos.toByteArray();
            Preferences.writeRecord("ItemFilterV1", d);
            // Read the record back to make sure it was stored.
            byte[] c;
            // The lengths are compared first, then each byte; any difference throws, so a silently
            // failed write is reported to the caller.
            if((c = Preferences.readRecord("ItemFilterV1")) == null
                || c.length != d.length)
                throw new Exception("Không lưu được cấu hình.");
            for(int i = 0; i < d.length; i++)
                if(d[i] != c[i])
                    throw new Exception("Không lưu được cấu hình.");
            os.close();
        } catch(Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Uses the same limits as excludedIds (0-4096 entries, no negative ids) but throws instead,
     * and load's catch turns the throw into defaults.
     */
    private static short[] readShortList(DataInputStream is)
        throws Exception {
        int n;
        if((n = is.readInt()) < 0 || n > 4096)
            throw new Exception("Danh sách không hợp lệ.");
        short[] d = new short[n];
        for(int i = 0; i < d.length; i++) {
            d[i] = is.readShort();
            if(d[i] < 0)
                throw new Exception("ID không hợp lệ.");
        }
        return d;
    }

    /**
     * A null list is written as count 0, which load reads back as an empty array.
     */
    private static void writeShortList(DataOutputStream os, short[] d)
        throws IOException {
        if(d == null)
            d = new short[0];
        os.writeInt(d.length);
        for(int i = 0; i < d.length; i++)
            os.writeShort(d[i]);
    }

    // Appends min-max clamped to 0-120; nothing when the range is empty.
    private static void appendLevelRange(
        StringBuffer out, int min, int max) {
        // Clamps to 0-120 before appending: 100-130 gives "100-120", -5 to 3 gives "0-3", 121-130
        // adds nothing, and 70-60 adds nothing through the check below.
        if(max < 0 || min > 120)
            return;
        if(min < 0)
            min = 0;
        if(max > 120)
            max = 120;
        if(min > max)
            return;
        if(out.length() > 0)
            out.append(';');
        out.append(min);
        if(min != max)
            out.append('-').append(max);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(
        Throwable thrown) throws T {
        // The cast is unchecked and erased, so the caught throwable propagates unchanged. The
        // return type lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }
}
