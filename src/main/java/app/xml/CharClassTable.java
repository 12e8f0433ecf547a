/*
 * Builds, once at class load, a 65536-entry byte table that gives each UTF-16 code unit a set of
 * flag bits, so a lookup by char costs one array read. The static block fills the table in ordered
 * passes: it ORs 0x21 over the listed ranges, clears 0x20 for three characters, then ORs 0x02,
 * 0xCC, 0x88 and 0x10 over their lists, with one clear of 0xC0 for the colon. Because only the two
 * clears remove bits, their position relative to the setting passes decides the final bytes. Code
 * units named by no list stay 0.
 */
package app.xml;

/**
 * <p>Table-based per character classifications.</p>
 */
public final class CharClassTable {

    /**
     * Array containing the character classification bits, indexed by UTF-16 code unit.
     */
    public static final byte[] charTable;

    /**
     * Runs once when the class initializes; every array below is local, so only charTable outlives
     * the block. Ranges are inclusive at both ends, and every bound stays at or below 0xFFFD, so
     * the (char) casts never wrap and each index lands inside the table. Overlapping or unsorted
     * ranges are harmless because OR gives the same result in any order; 0xAC00–0xD7A3, listed
     * before 0x3021–0x3029, ends up flagged exactly as if the list were sorted.
     */
    static
    {
        /**
         * Ranges flagged with 0x21.
         */
        final int[][] nonIgnorableRanges = new int[][]
                {
                        { 0x0009, 0x000A },
                        { 0x000D, 0x000D },
                        { 0x0020, 0xD7FF },
                        { 0xE000, 0xFFFD },
                };

        /**
         * Whitespace characters.
         */
        final int[] whiteChars = new int[]
                {
                        0x0020, 0x0009, 0x000D, 0x000A
                };

        /**
         * Hyphen and full stop.
         */
        final int[] hyphenChars = new int[]
                {
                        0x002D, 0x002E
                };

        /**
         * Colon and underscore.
         */
        final int[] colonUnderscoreChars = new int[]
                {
                        0x003A, 0x005F
                };

        /**
         * Individual ASCII characters flagged with 0x10.
         */
        final int[] spaceChars = new int[]
                {
                        0x000A, 0x000D, 0x0020, 0x0021, 0x0023, 0x0024, 0x0025, 0x003D,
                        0x005F
                };

        /**
         * ASCII ranges flagged with 0x10.
         */
        final int[][] ascLowerRanges = new int[][]
                {
                        { 0x0027, 0x003B },
                        { 0x003F, 0x005A },
                        { 0x0061, 0x007A }
                };

        /**
         * Letters.
         */
        final int[][] letterRanges = new int[][]
                {
                        { 0x0041, 0x005A },
                        { 0x0061, 0x007A },
                        { 0x00C0, 0x00D6 },
                        { 0x00D8, 0x00F6 },
                        { 0x00F8, 0x0131 },
                        { 0x0134, 0x013E },
                        { 0x0141, 0x0148 },
                        { 0x014A, 0x017E },
                        { 0x0180, 0x01C3 },
                        { 0x01CD, 0x01F0 },
                        { 0x01F4, 0x01F5 },
                        { 0x01FA, 0x0217 },
                        { 0x0250, 0x02A8 },
                        { 0x02BB, 0x02C1 },
                        { 0x0388, 0x038A },
                        { 0x038E, 0x03A1 },
                        { 0x03A3, 0x03CE },
                        { 0x03D0, 0x03D6 },
                        { 0x03E2, 0x03F3 },
                        { 0x0401, 0x040C },
                        { 0x040E, 0x044F },
                        { 0x0451, 0x045C },
                        { 0x045E, 0x0481 },
                        { 0x0490, 0x04C4 },
                        { 0x04C7, 0x04C8 },
                        { 0x04CB, 0x04CC },
                        { 0x04D0, 0x04EB },
                        { 0x04EE, 0x04F5 },
                        { 0x04F8, 0x04F9 },
                        { 0x0531, 0x0556 },
                        { 0x0561, 0x0586 },
                        { 0x05D0, 0x05EA },
                        { 0x05F0, 0x05F2 },
                        { 0x0621, 0x063A },
                        { 0x0641, 0x064A },
                        { 0x0671, 0x06B7 },
                        { 0x06BA, 0x06BE },
                        { 0x06C0, 0x06CE },
                        { 0x06D0, 0x06D3 },
                        { 0x06E5, 0x06E6 },
                        { 0x0905, 0x0939 },
                        { 0x0958, 0x0961 },
                        { 0x0985, 0x098C },
                        { 0x098F, 0x0990 },
                        { 0x0993, 0x09A8 },
                        { 0x09AA, 0x09B0 },
                        { 0x09B6, 0x09B9 },
                        { 0x09DC, 0x09DD },
                        { 0x09DF, 0x09E1 },
                        { 0x09F0, 0x09F1 },
                        { 0x0A05, 0x0A0A },
                        { 0x0A0F, 0x0A10 },
                        { 0x0A13, 0x0A28 },
                        { 0x0A2A, 0x0A30 },
                        { 0x0A32, 0x0A33 },
                        { 0x0A35, 0x0A36 },
                        { 0x0A38, 0x0A39 },
                        { 0x0A59, 0x0A5C },
                        { 0x0A72, 0x0A74 },
                        { 0x0A85, 0x0A8B },
                        { 0x0A8F, 0x0A91 },
                        { 0x0A93, 0x0AA8 },
                        { 0x0AAA, 0x0AB0 },
                        { 0x0AB2, 0x0AB3 },
                        { 0x0AB5, 0x0AB9 },
                        { 0x0B05, 0x0B0C },
                        { 0x0B0F, 0x0B10 },
                        { 0x0B13, 0x0B28 },
                        { 0x0B2A, 0x0B30 },
                        { 0x0B32, 0x0B33 },
                        { 0x0B36, 0x0B39 },
                        { 0x0B5C, 0x0B5D },
                        { 0x0B5F, 0x0B61 },
                        { 0x0B85, 0x0B8A },
                        { 0x0B8E, 0x0B90 },
                        { 0x0B92, 0x0B95 },
                        { 0x0B99, 0x0B9A },
                        { 0x0B9E, 0x0B9F },
                        { 0x0BA3, 0x0BA4 },
                        { 0x0BA8, 0x0BAA },
                        { 0x0BAE, 0x0BB5 },
                        { 0x0BB7, 0x0BB9 },
                        { 0x0C05, 0x0C0C },
                        { 0x0C0E, 0x0C10 },
                        { 0x0C12, 0x0C28 },
                        { 0x0C2A, 0x0C33 },
                        { 0x0C35, 0x0C39 },
                        { 0x0C60, 0x0C61 },
                        { 0x0C85, 0x0C8C },
                        { 0x0C8E, 0x0C90 },
                        { 0x0C92, 0x0CA8 },
                        { 0x0CAA, 0x0CB3 },
                        { 0x0CB5, 0x0CB9 },
                        { 0x0CE0, 0x0CE1 },
                        { 0x0D05, 0x0D0C },
                        { 0x0D0E, 0x0D10 },
                        { 0x0D12, 0x0D28 },
                        { 0x0D2A, 0x0D39 },
                        { 0x0D60, 0x0D61 },
                        { 0x0E01, 0x0E2E },
                        { 0x0E32, 0x0E33 },
                        { 0x0E40, 0x0E45 },
                        { 0x0E81, 0x0E82 },
                        { 0x0E87, 0x0E88 },
                        { 0x0E94, 0x0E97 },
                        { 0x0E99, 0x0E9F },
                        { 0x0EA1, 0x0EA3 },
                        { 0x0EAA, 0x0EAB },
                        { 0x0EAD, 0x0EAE },
                        { 0x0EB2, 0x0EB3 },
                        { 0x0EC0, 0x0EC4 },
                        { 0x0F40, 0x0F47 },
                        { 0x0F49, 0x0F69 },
                        { 0x10A0, 0x10C5 },
                        { 0x10D0, 0x10F6 },
                        { 0x1102, 0x1103 },
                        { 0x1105, 0x1107 },
                        { 0x110B, 0x110C },
                        { 0x110E, 0x1112 },
                        { 0x1154, 0x1155 },
                        { 0x115F, 0x1161 },
                        { 0x116D, 0x116E },
                        { 0x1172, 0x1173 },
                        { 0x11AE, 0x11AF },
                        { 0x11B7, 0x11B8 },
                        { 0x11BC, 0x11C2 },
                        { 0x1E00, 0x1E9B },
                        { 0x1EA0, 0x1EF9 },
                        { 0x1F00, 0x1F15 },
                        { 0x1F18, 0x1F1D },
                        { 0x1F20, 0x1F45 },
                        { 0x1F48, 0x1F4D },
                        { 0x1F50, 0x1F57 },
                        { 0x1F5F, 0x1F7D },
                        { 0x1F80, 0x1FB4 },
                        { 0x1FB6, 0x1FBC },
                        { 0x1FC2, 0x1FC4 },
                        { 0x1FC6, 0x1FCC },
                        { 0x1FD0, 0x1FD3 },
                        { 0x1FD6, 0x1FDB },
                        { 0x1FE0, 0x1FEC },
                        { 0x1FF2, 0x1FF4 },
                        { 0x1FF6, 0x1FFC },
                        { 0x212A, 0x212B },
                        { 0x2180, 0x2182 },
                        { 0x3041, 0x3094 },
                        { 0x30A1, 0x30FA },
                        { 0x3105, 0x312C },
                        { 0xAC00, 0xD7A3 },
                        { 0x3021, 0x3029 },
                        { 0x4E00, 0x9FA5 },
                };

        /**
         * Individual letters.
         */
        final int[] letterChars = new int[]
                {
                        0x0386, 0x038C, 0x03DA, 0x03DC, 0x03DE, 0x03E0, 0x0559, 0x06D5,
                        0x093D, 0x09B2, 0x0A5E, 0x0A8D, 0x0ABD, 0x0AE0, 0x0B3D, 0x0B9C,
                        0x0CDE, 0x0E30, 0x0E84, 0x0E8A, 0x0E8D, 0x0EA5, 0x0EA7, 0x0EB0,
                        0x0EBD, 0x1100, 0x1109, 0x113C, 0x113E, 0x1140, 0x114C, 0x114E,
                        0x1150, 0x1159, 0x1163, 0x1165, 0x1167, 0x1169, 0x1175, 0x119E,
                        0x11A8, 0x11AB, 0x11BA, 0x11EB, 0x11F0, 0x11F9, 0x1F59, 0x1F5B,
                        0x1F5D, 0x1FBE, 0x2126, 0x212E, 0x3007
                };

        /**
         * CombiningChar set.
         */
        final int[][] combiningCharRanges = new int[][]
                {
                        { 0x0300, 0x0345 },
                        { 0x0360, 0x0361 },
                        { 0x0483, 0x0486 },
                        { 0x0591, 0x05A1 },
                        { 0x05A3, 0x05B9 },
                        { 0x05BB, 0x05BD },
                        { 0x05C1, 0x05C2 },
                        { 0x064B, 0x0652 },
                        { 0x06D6, 0x06DC },
                        { 0x06DD, 0x06DF },
                        { 0x06E0, 0x06E4 },
                        { 0x06E7, 0x06E8 },
                        { 0x06EA, 0x06ED },
                        { 0x0901, 0x0903 },
                        { 0x093E, 0x094C },
                        { 0x0951, 0x0954 },
                        { 0x0962, 0x0963 },
                        { 0x0981, 0x0983 },
                        { 0x09C0, 0x09C4 },
                        { 0x09C7, 0x09C8 },
                        { 0x09CB, 0x09CD },
                        { 0x09E2, 0x09E3 },
                        { 0x0A40, 0x0A42 },
                        { 0x0A47, 0x0A48 },
                        { 0x0A4B, 0x0A4D },
                        { 0x0A70, 0x0A71 },
                        { 0x0A81, 0x0A83 },
                        { 0x0ABE, 0x0AC5 },
                        { 0x0AC7, 0x0AC9 },
                        { 0x0ACB, 0x0ACD },
                        { 0x0B01, 0x0B03 },
                        { 0x0B3E, 0x0B43 },
                        { 0x0B47, 0x0B48 },
                        { 0x0B4B, 0x0B4D },
                        { 0x0B56, 0x0B57 },
                        { 0x0B82, 0x0B83 },
                        { 0x0BBE, 0x0BC2 },
                        { 0x0BC6, 0x0BC8 },
                        { 0x0BCA, 0x0BCD },
                        { 0x0C01, 0x0C03 },
                        { 0x0C3E, 0x0C44 },
                        { 0x0C46, 0x0C48 },
                        { 0x0C4A, 0x0C4D },
                        { 0x0C55, 0x0C56 },
                        { 0x0C82, 0x0C83 },
                        { 0x0CBE, 0x0CC4 },
                        { 0x0CC6, 0x0CC8 },
                        { 0x0CCA, 0x0CCD },
                        { 0x0CD5, 0x0CD6 },
                        { 0x0D02, 0x0D03 },
                        { 0x0D3E, 0x0D43 },
                        { 0x0D46, 0x0D48 },
                        { 0x0D4A, 0x0D4D },
                        { 0x0E34, 0x0E3A },
                        { 0x0E47, 0x0E4E },
                        { 0x0EB4, 0x0EB9 },
                        { 0x0EBB, 0x0EBC },
                        { 0x0EC8, 0x0ECD },
                        { 0x0F18, 0x0F19 },
                        { 0x0F71, 0x0F84 },
                        { 0x0F86, 0x0F8B },
                        { 0x0F90, 0x0F95 },
                        { 0x0F99, 0x0FAD },
                        { 0x0FB1, 0x0FB7 },
                        { 0x20D0, 0x20DC },
                        { 0x302A, 0x302F }
                };

        /**
         * Individual combining characters.
         */
        final int[] combiningCharChars = new int[]
                {
                        0x05BF, 0x05C4, 0x0670, 0x093C, 0x094D, 0x09BC, 0x09BE, 0x09BF,
                        0x09D7, 0x0A02, 0x0A3C, 0x0A3E, 0x0A3F, 0x0ABC, 0x0B3C, 0x0BD7,
                        0x0D57, 0x0E31, 0x0EB1, 0x0F35, 0x0F37, 0x0F39, 0x0F3E, 0x0F3F,
                        0x0F97, 0x0FB9, 0x20E1, 0x3099, 0x309A
                };

        /**
         * Digits.
         */
        final int[][] digitRanges = new int[][]
                {
                        { 0x0030, 0x0039 },
                        { 0x0660, 0x0669 },
                        { 0x06F0, 0x06F9 },
                        { 0x0966, 0x096F },
                        { 0x09E6, 0x09EF },
                        { 0x0A66, 0x0A6F },
                        { 0x0AE6, 0x0AEF },
                        { 0x0B66, 0x0B6F },
                        { 0x0BE7, 0x0BEF },
                        { 0x0C66, 0x0C6F },
                        { 0x0CE6, 0x0CEF },
                        { 0x0D66, 0x0D6F },
                        { 0x0E50, 0x0E59 },
                        { 0x0ED0, 0x0ED9 },
                        { 0x0F20, 0x0F29 },
                };

        /**
         * Extenders.
         */
        final int[][] extenderRanges = new int[][]
                {
                        { 0x3031, 0x3035 },
                        { 0x309D, 0x309E },
                        { 0x30FC, 0x30FE }
                };

        /**
         * Individual extenders.
         */
        final int[] extenderChars = new int[]
                {
                        0x00B7, 0x02D0, 0x02D1, 0x0387, 0x0640, 0x0E46, 0x0EC6, 0x3005
                };

        /**
         * '<', '&' and ']'.
         */
        final int[] bracketChars = new int[]
                {
                        0x003C, 0x0026, 0x005D,
                };

        // One byte for every char value from 0x0000 to 0xFFFF, each starting at 0. Entries are
        // signed Java bytes, so a heavily flagged entry such as 0xFD reads back as -3; a masked
        // test such as charTable[c] & 0x80 still works, because sign extension leaves the low
        // eight bits unchanged.
        charTable = new byte[ 0x10000 ];

        /**
         * Set bits 0x21.
         */
        for (int[] range : nonIgnorableRanges)
        {
            // Tab 0x09 gets 0x21 here and 0x02 from the whitespace pass, ending at 0x23, while
            // 0x0008, 0x000B and 0x000C lie in no range and stay 0. The surrogate units
            // 0xD800–0xDFFF and the units 0xFFFE–0xFFFF also fall outside these ranges, and no
            // later list names them, so their entries remain 0 to the end.
            for (int j = range[ 0 ]; j <= range[ 1 ]; j++)
                charTable[ (char) j ] |= 0x21;
        }

        /**
         * Clear bit 0x20 again for '<', '&' and ']'.
         */
        for (int bracketChar : bracketChars)
            charTable[ (char) bracketChar ] &= ~0x20;

        /**
         * Set bit 0x02 for whitespace.
         */
        for (int whiteChar : whiteChars)
            charTable[ (char) whiteChar ] |= 0x02;

        /**
         * Set bits 0xCC.
         */
        for (int colonUnderscoreChar : colonUnderscoreChars)
            charTable[ (char) colonUnderscoreChar ] |= 0xCC;

        // Letters get the same 0xCC as colon and underscore, setting 0x80, 0x40, 0x08 and 0x04
        // together. Example: 'A' 0x41 holds 0x21 from the first pass, becomes 0x21 | 0xCC = 0xED
        // here, and ends at 0xFD after the 0x10 pass.
        for (int[] letterRange : letterRanges)
        {
            // Inclusive loop, so the largest ranges flag many entries: 0x4E00–0x9FA5 covers 20902
            // code units and 0xAC00–0xD7A3 covers 11172.
            for (int j = letterRange[ 0 ]; j <= letterRange[ 1 ]; j++)
                charTable[ (char) j ] |= 0xCC;
        }

        // Single letters OR the same 0xCC, so a unit listed one by one ends like one inside a
        // range: 0x0386 sits in 0x0020–0xD7FF and in no later list, and ends at 0xED.
        for (int letterChar : letterChars)
            charTable[ (char) letterChar ] |= 0xCC;

        /**
         * Set bits 0x88.
         */
        for (int hyphenChar : hyphenChars)
            charTable[ (char) hyphenChar ] |= 0x88;

        // Digits OR 0x88, which is 0xCC without 0x44, so they end with 0x80 and 0x08 but without
        // the 0x40 and 0x04 that letters and underscore keep. Example: '0' 0x30 becomes 0x21 |
        // 0x88 = 0xA9, then 0xB9 once the 0x10 pass covers 0x27–0x3B.
        for (int[] digitRange : digitRanges)
        {
            // Most digit ranges span ten code units, as 0x0660–0x0669 does; 0x0BE7–0x0BEF spans
            // nine.
            for (int j = digitRange[ 0 ]; j <= digitRange[ 1 ]; j++)
                charTable[ (char) j ] |= 0x88;
        }

        // Combining marks get the same 0x88 as digits, so a mark such as 0x0300 and a non-ASCII
        // digit such as 0x0660 end with the same byte, 0xA9. The adjacent ranges 0x06D6–0x06DC and
        // 0x06DD–0x06DF together flag 0x06D6–0x06DF without a gap.
        for (int[] combiningCharRange : combiningCharRanges)
        {
            // The largest combining range, 0x0300–0x0345, flags 70 code units.
            for (int j = combiningCharRange[ 0 ]; j <= combiningCharRange[ 1 ]; j++)
                charTable[ (char) j ] |= 0x88;
        }

        // 0x3099 and 0x309A also end at 0xA9, the same byte the extender range 0x309D–0x309E
        // receives just after them.
        for (int combiningCharChar : combiningCharChars)
            charTable[ (char) combiningCharChar ] |= 0x88;

        // Extenders go through the same 0x88 OR, so 0x3031 ends at 0xA9 like a combining mark.
        // 0x0E46 sits right after the letter range 0x0E40–0x0E45, whose entries end at 0xED
        // instead.
        for (int[] extenderRange : extenderRanges)
        {
            // Each of these three ranges is short: 0x3031–0x3035 flags five units, and the other
            // two flag two and three.
            for (int j = extenderRange[ 0 ]; j <= extenderRange[ 1 ]; j++)
                charTable[ (char) j ] |= 0x88;
        }

        // 0x00B7 is the only extender below 0x0100, and being above 0x7F it misses the 0x10
        // passes, so it ends at 0xA9.
        for (int extenderChar : extenderChars)
            charTable[ (char) extenderChar ] |= 0x88;

        /**
         * Clear bits 0xC0 for the colon character, then set bit 0x10.
         */
        charTable[ (char) 0x003A ] &= ~0xC0;
        // The colon clear must come after the 0xCC passes, since it removes bits they set, and it
        // may come before this OR because 0x10 lies outside 0xC0. The colon goes from 0xED to 0x2D
        // and then to 0x3D, since 0x3A lies in 0x27–0x3B. Underscore 0x5F keeps 0xED and gains
        // 0x10 from this list, ending at 0xFD like 'A'. Space 0x20 ends at 0x21 | 0x02 | 0x10 =
        // 0x33.
        for (int spaceChar : spaceChars)
            charTable[ (char) spaceChar ] |= 0x10;

        // The gaps between these ranges leave some ASCII units without 0x10: '<' 0x3C keeps only
        // 0x01 after its 0x20 was cleared, and '>' 0x3E stays at 0x21. '&' 0x26 and ']' 0x5D also
        // end at 0x01.
        for (int[] ascLowerRange : ascLowerRanges)
        {
            // None of the individually listed 0x10 units falls inside these ranges, so the two
            // passes never overlap. Lowercase 'a' 0x61 ends at 0xFD, the same byte as 'A', and
            // hyphen 0x2D ends at 0x21 | 0x88 | 0x10 = 0xB9.
            for (int j = ascLowerRange[ 0 ]; j <= ascLowerRange[ 1 ]; j++)
                charTable[ (char) j ] |= 0x10;
        }
    }
}
