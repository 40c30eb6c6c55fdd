/*
 * Defines twenty-nine public int arrays, each followed by int constants whose names extend the
 * array's name and whose values are positions in that array, so a reader writes
 * styleableFifth[styleableFifthIndex3] instead of styleableFifth[3]. Only the naming ties a
 * constant to its array, and many values recur in several arrays at different positions, so a
 * constant is only meaningful against its own array. Some positions have no named constant and are
 * indexed by number. All arrays and constants are assigned when the class loads, and none is
 * computed from another.
 */
package resourceids;

// Attribute arrays, each followed by the indexes of its entries.
final public class Styleable {

    /**
     * Eight values, with a constant for each of positions 0 to 7. In every array here the values
     * rise strictly from first to last, so a value inserted in order shifts all later entries by
     * one, and every later constant of that array must then rise by one too. The final modifier
     * fixes only the array reference; its elements can still be overwritten by any code that can
     * see the field.
     */
    public static final int[] styleableFirst = {16842964, 16843919, 16844096, 2130968869, 2130968890, 2130969100, 2130969101, 2130969278};
    /**
     * These index fields are compile-time constants, so the Java compiler copies their values into
     * each class that uses them; a value changed here reaches those classes only when they are
     * recompiled.
     */
    public static final int styleableFirstIndex0 = 0;
    public static final int styleableFirstIndex1 = 1;
    public static final int styleableFirstIndex2 = 2;
    public static final int styleableFirstIndex3 = 3;
    public static final int styleableFirstIndex4 = 4;
    public static final int styleableFirstIndex5 = 5;
    public static final int styleableFirstIndex6 = 6;
    public static final int styleableFirstIndex7 = 7;

    /**
     * Two values, at positions 0 and 1, each with its own constant.
     */
    public static final int[] styleableSecond = {2130969097, 2130969098};
    public static final int styleableSecondIndex0 = 0;
    public static final int styleableSecondIndex1 = 1;

    /**
     * Five values with constants 0 to 4; for example, styleableThird[styleableThirdIndex3] reads
     * 2130969146.
     */
    public static final int[] styleableThird = {2130968637, 2130968647, 2130968651, 2130969146, 2130969167};
    public static final int styleableThirdIndex0 = 0;
    public static final int styleableThirdIndex1 = 1;
    public static final int styleableThirdIndex2 = 2;
    public static final int styleableThirdIndex3 = 3;
    public static final int styleableThirdIndex4 = 4;

    /**
     * Eleven values over the wrapped line, at positions 0 to 10. The constants name positions 0 to
     * 9, which leaves the last entry, 2130969236 at position 10, to be addressed by number.
     */
    public static final int[] styleableFourth = {16843840, 2130968645, 2130968657, 2130968658, 2130968659, 2130968660, 2130968662, 2130968663,
            2130968664, 2130969233, 2130969236};
    public static final int styleableFourthIndex0 = 0;
    public static final int styleableFourthIndex1 = 1;
    public static final int styleableFourthIndex2 = 2;
    public static final int styleableFourthIndex3 = 3;
    public static final int styleableFourthIndex4 = 4;
    public static final int styleableFourthIndex5 = 5;
    public static final int styleableFourthIndex6 = 6;
    public static final int styleableFourthIndex7 = 7;
    public static final int styleableFourthIndex8 = 8;
    /**
     * Position 9 holds 2130969233, the same value that sits at position 35 of styleableFifth,
     * position 12 of styleableTenth and position 0 of styleableNineteenth, so each array needs its
     * own index for it.
     */
    public static final int styleableFourthIndex9 = 9;

    /**
     * Forty values over five lines, at positions 0 to 39. The constants cover 0 to 35 and 37 to
     * 39, while position 36 holds 2130969236 and is reached only by its number.
     */
    public static final int[] styleableFifth = {16842804, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968718, 2130968719, 2130968721,
            2130968723, 2130968724, 2130968725, 2130968727, 2130968728, 2130968729, 2130968730, 2130968731,
            2130968732, 2130968733, 2130968738, 2130968739, 2130968740, 2130968742, 2130968744, 2130968745,
            2130968746, 2130968747, 2130968748, 2130968749, 2130968750, 2130968881, 2130968942, 2130968955,
            2130968959, 2130969206, 2130969233, 2130969236, 2130969244, 2130969346, 2130969349};
    public static final int styleableFifthIndex0 = 0;
    public static final int styleableFifthIndex1 = 1;
    public static final int styleableFifthIndex2 = 2;
    public static final int styleableFifthIndex3 = 3;
    public static final int styleableFifthIndex4 = 4;
    public static final int styleableFifthIndex5 = 5;
    public static final int styleableFifthIndex6 = 6;
    public static final int styleableFifthIndex7 = 7;
    public static final int styleableFifthIndex8 = 8;
    public static final int styleableFifthIndex9 = 9;
    public static final int styleableFifthIndex10 = 10;
    public static final int styleableFifthIndex11 = 11;
    public static final int styleableFifthIndex12 = 12;
    public static final int styleableFifthIndex13 = 13;
    public static final int styleableFifthIndex14 = 14;
    public static final int styleableFifthIndex15 = 15;
    public static final int styleableFifthIndex16 = 16;
    public static final int styleableFifthIndex17 = 17;
    public static final int styleableFifthIndex18 = 18;
    public static final int styleableFifthIndex19 = 19;
    public static final int styleableFifthIndex20 = 20;
    public static final int styleableFifthIndex21 = 21;
    public static final int styleableFifthIndex22 = 22;
    public static final int styleableFifthIndex23 = 23;
    public static final int styleableFifthIndex24 = 24;
    public static final int styleableFifthIndex25 = 25;
    public static final int styleableFifthIndex26 = 26;
    public static final int styleableFifthIndex27 = 27;
    public static final int styleableFifthIndex28 = 28;
    public static final int styleableFifthIndex29 = 29;
    public static final int styleableFifthIndex30 = 30;
    public static final int styleableFifthIndex31 = 31;
    public static final int styleableFifthIndex32 = 32;
    public static final int styleableFifthIndex33 = 33;
    public static final int styleableFifthIndex34 = 34;
    public static final int styleableFifthIndex35 = 35;
    /**
     * The value 37 is a position, not a count of the constants above it, so
     * styleableFifth[styleableFifthIndex37] reads 2130969244.
     */
    public static final int styleableFifthIndex37 = 37;
    public static final int styleableFifthIndex38 = 38;
    public static final int styleableFifthIndex39 = 39;

    /**
     * Six values at positions 0 to 5, all named; position 4 holds 2130969250 and position 5 holds
     * the next value up, 2130969251.
     */
    public static final int[] styleableSixth = {2130968717, 2130968734, 2130968735, 2130968736, 2130969250, 2130969251};
    public static final int styleableSixthIndex0 = 0;
    public static final int styleableSixthIndex1 = 1;
    public static final int styleableSixthIndex2 = 2;
    public static final int styleableSixthIndex3 = 3;
    public static final int styleableSixthIndex4 = 4;
    public static final int styleableSixthIndex5 = 5;

    /**
     * Sixteen values, eight per line, so the second line starts at position 8 with 2130968896;
     * constants name all sixteen positions.
     */
    public static final int[] styleableSeventh = {2130968754, 2130968755, 2130968810, 2130968891, 2130968892, 2130968893, 2130968894, 2130968895,
            2130968896, 2130968897, 2130969215, 2130969217, 2130969279, 2130969361, 2130969362, 2130969373};
    public static final int styleableSeventhIndex0 = 0;
    public static final int styleableSeventhIndex1 = 1;
    public static final int styleableSeventhIndex2 = 2;
    public static final int styleableSeventhIndex3 = 3;
    public static final int styleableSeventhIndex4 = 4;
    public static final int styleableSeventhIndex5 = 5;
    public static final int styleableSeventhIndex6 = 6;
    public static final int styleableSeventhIndex7 = 7;
    public static final int styleableSeventhIndex8 = 8;
    public static final int styleableSeventhIndex9 = 9;
    public static final int styleableSeventhIndex10 = 10;
    public static final int styleableSeventhIndex11 = 11;
    public static final int styleableSeventhIndex12 = 12;
    public static final int styleableSeventhIndex13 = 13;
    public static final int styleableSeventhIndex14 = 14;
    public static final int styleableSeventhIndex15 = 15;

    /**
     * Two adjacent values, 2130969033 and 2130969034, at positions 0 and 1.
     */
    public static final int[] styleableEighth = {2130969033, 2130969034};
    public static final int styleableEighthIndex0 = 0;
    public static final int styleableEighthIndex1 = 1;

    /**
     * Two values. Position 0 holds 2130968655, which is also the only entry of styleableEleventh,
     * so that value has index 0 in both arrays.
     */
    public static final int[] styleableNinth = {2130968655, 2130968656};
    public static final int styleableNinthIndex0 = 0;
    public static final int styleableNinthIndex1 = 1;

    /**
     * Sixteen values. Constants name positions 0 to 11 plus 14 and 15, while 12 and 13 hold
     * 2130969233 and 2130969236 and are addressed by number.
     */
    public static final int[] styleableTenth = {2130968645, 2130968646, 2130968668, 2130968869, 2130968881, 2130968905, 2130968906, 2130968942,
            2130968953, 2130969147, 2130969192, 2130969206, 2130969233, 2130969236, 2130969244, 2130969394};
    public static final int styleableTenthIndex0 = 0;
    public static final int styleableTenthIndex1 = 1;
    public static final int styleableTenthIndex2 = 2;
    public static final int styleableTenthIndex3 = 3;
    public static final int styleableTenthIndex4 = 4;
    public static final int styleableTenthIndex5 = 5;
    public static final int styleableTenthIndex6 = 6;
    public static final int styleableTenthIndex7 = 7;
    public static final int styleableTenthIndex8 = 8;
    public static final int styleableTenthIndex9 = 9;
    public static final int styleableTenthIndex10 = 10;
    public static final int styleableTenthIndex11 = 11;
    /**
     * Index14 comes straight after Index11 in this list, yet it still equals its array position,
     * which holds 2130969244, because each constant states its position outright rather than
     * counting the constants before it.
     */
    public static final int styleableTenthIndex14 = 14;
    public static final int styleableTenthIndex15 = 15;

    /**
     * Single-entry array, so its one constant is 0, and any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] styleableEleventh = {2130968655};
    public static final int styleableEleventhIndex0 = 0;

    /**
     * Four values, but only positions 1 and 2 carry constants; position 0 holds 2130968952 and
     * position 3 holds 2130969400.
     */
    public static final int[] styleableTwelfth = {2130968952, 2130969010, 2130969103, 2130969400};
    public static final int styleableTwelfthIndex1 = 1;
    public static final int styleableTwelfthIndex2 = 2;

    /**
     * Three values at positions 0 to 2, each named.
     */
    public static final int[] styleableThirteenth = {16843017, 16843264, 2130968931};
    public static final int styleableThirteenthIndex0 = 0;
    public static final int styleableThirteenthIndex1 = 1;
    public static final int styleableThirteenthIndex2 = 2;

    /**
     * Twenty values over three lines. The first four entries, 16843191 to 16843194, are also the
     * first four of styleableSixteenth. The constants name 0 to 15, 18 and 19, while positions 16
     * and 17 hold 2130969233 and 2130969236.
     */
    public static final int[] styleableFourteenth = {16843191, 16843192, 16843193, 16843194, 16843237, 2130968645, 2130968646, 2130968818, 2130968869,
            2130968954, 2130968956, 2130968957, 2130968958, 2130968960, 2130968961, 2130969206, 2130969233,
            2130969236, 2130969281, 2130969282};
    public static final int styleableFourteenthIndex0 = 0;
    public static final int styleableFourteenthIndex1 = 1;
    public static final int styleableFourteenthIndex2 = 2;
    public static final int styleableFourteenthIndex3 = 3;
    public static final int styleableFourteenthIndex4 = 4;
    public static final int styleableFourteenthIndex5 = 5;
    public static final int styleableFourteenthIndex6 = 6;
    public static final int styleableFourteenthIndex7 = 7;
    public static final int styleableFourteenthIndex8 = 8;
    public static final int styleableFourteenthIndex9 = 9;
    public static final int styleableFourteenthIndex10 = 10;
    public static final int styleableFourteenthIndex11 = 11;
    public static final int styleableFourteenthIndex12 = 12;
    public static final int styleableFourteenthIndex13 = 13;
    public static final int styleableFourteenthIndex14 = 14;
    public static final int styleableFourteenthIndex15 = 15;
    /**
     * As a check, styleableFourteenth[18] is 2130969281 and position 19 holds 2130969282, the
     * array's last entry.
     */
    public static final int styleableFourteenthIndex18 = 18;
    public static final int styleableFourteenthIndex19 = 19;

    /**
     * Nine values. The constants run from 1 to 8, so position 0, which holds 16843277, is read by
     * number only.
     */
    public static final int[] styleableFifteenth = {16843277, 2130968833, 2130968834, 2130968835, 2130968836, 2130969200, 2130969413, 2130969414,
            2130969415};
    public static final int styleableFifteenthIndex1 = 1;
    public static final int styleableFifteenthIndex2 = 2;
    public static final int styleableFifteenthIndex3 = 3;
    public static final int styleableFifteenthIndex4 = 4;
    public static final int styleableFifteenthIndex5 = 5;
    public static final int styleableFifteenthIndex6 = 6;
    public static final int styleableFifteenthIndex7 = 7;
    public static final int styleableFifteenthIndex8 = 8;

    /**
     * Ten values with constants 0 to 9. Its first four entries equal the first four of
     * styleableFourteenth, so at those positions either array's constant reads the same value.
     */
    public static final int[] styleableSixteenth = {16843191, 16843192, 16843193, 16843194, 2130968994, 2130969003, 2130969004, 2130969011,
            2130969012, 2130969016};
    public static final int styleableSixteenthIndex0 = 0;
    public static final int styleableSixteenthIndex1 = 1;
    public static final int styleableSixteenthIndex2 = 2;
    public static final int styleableSixteenthIndex3 = 3;
    public static final int styleableSixteenthIndex4 = 4;
    public static final int styleableSixteenthIndex5 = 5;
    public static final int styleableSixteenthIndex6 = 6;
    public static final int styleableSixteenthIndex7 = 7;
    public static final int styleableSixteenthIndex8 = 8;
    public static final int styleableSixteenthIndex9 = 9;

    /**
     * Two values; position 1 holds 2130969395, which is also the sole entry of
     * styleableEighteenth.
     */
    public static final int[] styleableSeventeenth = {2130968697, 2130969395};
    public static final int styleableSeventeenthIndex0 = 0;
    public static final int styleableSeventeenthIndex1 = 1;

    /**
     * One value at position 0. It is the same value as position 1 of styleableSeventeenth, so its
     * constant is 0 here but 1 there.
     */
    public static final int[] styleableEighteenth = {2130969395};
    public static final int styleableEighteenthIndex0 = 0;

    /**
     * Two values, 2130969233 and 2130969236, the same pair that several larger arrays in this
     * class hold at consecutive positions.
     */
    public static final int[] styleableNineteenth = {2130969233, 2130969236};
    public static final int styleableNineteenthIndex0 = 0;
    public static final int styleableNineteenthIndex1 = 1;

    /**
     * Two values. The same pair reappears in styleableTwentyFirst shifted one place later, because
     * that array puts 16842804 first.
     */
    public static final int[] styleableTwentieth = {16844159, 2130969102};
    public static final int styleableTwentiethIndex0 = 0;
    public static final int styleableTwentiethIndex1 = 1;

    /**
     * Three values. styleableTwentyFirstIndex1 and Index2 read 16844159 and 2130969102, which
     * styleableTwentieth keeps at positions 0 and 1.
     */
    public static final int[] styleableTwentyFirst = {16842804, 16844159, 2130969102};
    public static final int styleableTwentyFirstIndex0 = 0;
    public static final int styleableTwentyFirstIndex1 = 1;
    public static final int styleableTwentyFirstIndex2 = 2;

    /**
     * A single value, at position 0.
     */
    public static final int[] styleableTwentySecond = {2130968661};
    public static final int styleableTwentySecondIndex0 = 0;

    /**
     * Ten values over two lines, all named; the second line begins at position 8 with 2130968822.
     */
    public static final int[] styleableTwentyThird = {2130968813, 2130968814, 2130968815, 2130968816, 2130968817, 2130968819, 2130968820, 2130968821,
            2130968822, 2130968823};
    public static final int styleableTwentyThirdIndex0 = 0;
    public static final int styleableTwentyThirdIndex1 = 1;
    public static final int styleableTwentyThirdIndex2 = 2;
    public static final int styleableTwentyThirdIndex3 = 3;
    public static final int styleableTwentyThirdIndex4 = 4;
    public static final int styleableTwentyThirdIndex5 = 5;
    public static final int styleableTwentyThirdIndex6 = 6;
    public static final int styleableTwentyThirdIndex7 = 7;
    public static final int styleableTwentyThirdIndex8 = 8;
    public static final int styleableTwentyThirdIndex9 = 9;

    /**
     * Six values at positions 0 to 5; position 0 holds 16843039, the value that also sits at
     * position 3 of styleableFifth.
     */
    public static final int[] styleableTwentyFourth = {16843039, 2130968608, 2130968624, 2130968642, 2130968869, 2130969144};
    public static final int styleableTwentyFourthIndex0 = 0;
    public static final int styleableTwentyFourthIndex1 = 1;
    public static final int styleableTwentyFourthIndex2 = 2;
    public static final int styleableTwentyFourthIndex3 = 3;
    public static final int styleableTwentyFourthIndex4 = 4;
    public static final int styleableTwentyFourthIndex5 = 5;

    /**
     * Three values at positions 0 to 2; the last, 16843087, also sits at position 4 of
     * styleableFifth.
     */
    public static final int[] styleableTwentyFifth = {16842754, 16842994, 16843087};
    public static final int styleableTwentyFifthIndex0 = 0;
    public static final int styleableTwentyFifthIndex1 = 1;
    public static final int styleableTwentyFifthIndex2 = 2;

    /**
     * Twenty-five values, all named. They climb by one from 2130969295 to 2130969316, then jump to
     * 2130969318, so from position 22 onward value minus position is 2130969296 rather than
     * 2130969295, and no entry can be computed from its index.
     */
    public static final int[] styleableTwentySixth = {2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302,
            2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310,
            2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969318, 2130969319,
            2130969320};
    public static final int styleableTwentySixthIndex0 = 0;
    public static final int styleableTwentySixthIndex1 = 1;
    public static final int styleableTwentySixthIndex2 = 2;
    public static final int styleableTwentySixthIndex3 = 3;
    public static final int styleableTwentySixthIndex4 = 4;
    public static final int styleableTwentySixthIndex5 = 5;
    public static final int styleableTwentySixthIndex6 = 6;
    public static final int styleableTwentySixthIndex7 = 7;
    public static final int styleableTwentySixthIndex8 = 8;
    public static final int styleableTwentySixthIndex9 = 9;
    public static final int styleableTwentySixthIndex10 = 10;
    public static final int styleableTwentySixthIndex11 = 11;
    public static final int styleableTwentySixthIndex12 = 12;
    public static final int styleableTwentySixthIndex13 = 13;
    public static final int styleableTwentySixthIndex14 = 14;
    public static final int styleableTwentySixthIndex15 = 15;
    public static final int styleableTwentySixthIndex16 = 16;
    public static final int styleableTwentySixthIndex17 = 17;
    public static final int styleableTwentySixthIndex18 = 18;
    public static final int styleableTwentySixthIndex19 = 19;
    public static final int styleableTwentySixthIndex20 = 20;
    public static final int styleableTwentySixthIndex21 = 21;
    public static final int styleableTwentySixthIndex22 = 22;
    public static final int styleableTwentySixthIndex23 = 23;
    public static final int styleableTwentySixthIndex24 = 24;

    /**
     * Sixteen values. Constants name positions 0 to 10, 12 and 14, while positions 11, 13 and 15
     * hold 16844165, 2130968929 and 2130969348.
     */
    public static final int[] styleableTwentySeventh = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
            16843108, 16843692, 16844165, 2130968919, 2130968929, 2130969321, 2130969348};
    public static final int styleableTwentySeventhIndex0 = 0;
    public static final int styleableTwentySeventhIndex1 = 1;
    public static final int styleableTwentySeventhIndex2 = 2;
    public static final int styleableTwentySeventhIndex3 = 3;
    public static final int styleableTwentySeventhIndex4 = 4;
    public static final int styleableTwentySeventhIndex5 = 5;
    public static final int styleableTwentySeventhIndex6 = 6;
    public static final int styleableTwentySeventhIndex7 = 7;
    public static final int styleableTwentySeventhIndex8 = 8;
    public static final int styleableTwentySeventhIndex9 = 9;
    public static final int styleableTwentySeventhIndex10 = 10;
    public static final int styleableTwentySeventhIndex12 = 12;
    public static final int styleableTwentySeventhIndex14 = 14;

    /**
     * Fifty values over eight lines, the longest array here. Constants cover 0 to 42 and 45 to 49,
     * while positions 43 and 44 hold 2130969233 and 2130969236.
     */
    public static final int[] styleableTwentyEighth = {16842906, 16843088, 2130968674, 2130968675, 2130968676, 2130968677, 2130968678, 2130968679,
            2130968680, 2130968681, 2130968682, 2130968683, 2130968826, 2130968827, 2130968828, 2130968829,
            2130968830, 2130968831, 2130968873, 2130968874, 2130968875, 2130968876, 2130968877, 2130968878,
            2130968883, 2130968884, 2130968885, 2130968886, 2130968887, 2130968888, 2130968938, 2130968939,
            2130968940, 2130968941, 2130968946, 2130968947, 2130968948, 2130968949, 2130969181, 2130969182,
            2130969183, 2130969184, 2130969185, 2130969233, 2130969236, 2130969262, 2130969263, 2130969264,
            2130969265, 2130969266};
    public static final int styleableTwentyEighthIndex0 = 0;
    public static final int styleableTwentyEighthIndex1 = 1;
    public static final int styleableTwentyEighthIndex2 = 2;
    public static final int styleableTwentyEighthIndex3 = 3;
    public static final int styleableTwentyEighthIndex4 = 4;
    public static final int styleableTwentyEighthIndex5 = 5;
    public static final int styleableTwentyEighthIndex6 = 6;
    public static final int styleableTwentyEighthIndex7 = 7;
    public static final int styleableTwentyEighthIndex8 = 8;
    public static final int styleableTwentyEighthIndex9 = 9;
    public static final int styleableTwentyEighthIndex10 = 10;
    public static final int styleableTwentyEighthIndex11 = 11;
    public static final int styleableTwentyEighthIndex12 = 12;
    public static final int styleableTwentyEighthIndex13 = 13;
    public static final int styleableTwentyEighthIndex14 = 14;
    public static final int styleableTwentyEighthIndex15 = 15;
    public static final int styleableTwentyEighthIndex16 = 16;
    public static final int styleableTwentyEighthIndex17 = 17;
    public static final int styleableTwentyEighthIndex18 = 18;
    public static final int styleableTwentyEighthIndex19 = 19;
    public static final int styleableTwentyEighthIndex20 = 20;
    public static final int styleableTwentyEighthIndex21 = 21;
    public static final int styleableTwentyEighthIndex22 = 22;
    public static final int styleableTwentyEighthIndex23 = 23;
    public static final int styleableTwentyEighthIndex24 = 24;
    public static final int styleableTwentyEighthIndex25 = 25;
    public static final int styleableTwentyEighthIndex26 = 26;
    public static final int styleableTwentyEighthIndex27 = 27;
    public static final int styleableTwentyEighthIndex28 = 28;
    public static final int styleableTwentyEighthIndex29 = 29;
    public static final int styleableTwentyEighthIndex30 = 30;
    public static final int styleableTwentyEighthIndex31 = 31;
    public static final int styleableTwentyEighthIndex32 = 32;
    public static final int styleableTwentyEighthIndex33 = 33;
    public static final int styleableTwentyEighthIndex34 = 34;
    public static final int styleableTwentyEighthIndex35 = 35;
    public static final int styleableTwentyEighthIndex36 = 36;
    public static final int styleableTwentyEighthIndex37 = 37;
    public static final int styleableTwentyEighthIndex38 = 38;
    public static final int styleableTwentyEighthIndex39 = 39;
    public static final int styleableTwentyEighthIndex40 = 40;
    public static final int styleableTwentyEighthIndex41 = 41;
    public static final int styleableTwentyEighthIndex42 = 42;
    /**
     * Index45 follows Index42 directly. As a check, styleableTwentyEighth[45] is 2130969262, the
     * first of five consecutive values ending with 2130969266 at position 49.
     */
    public static final int styleableTwentyEighthIndex45 = 45;
    public static final int styleableTwentyEighthIndex46 = 46;
    public static final int styleableTwentyEighthIndex47 = 47;
    public static final int styleableTwentyEighthIndex48 = 48;
    public static final int styleableTwentyEighthIndex49 = 49;

    /**
     * Three values at positions 0 to 2. Position 0 holds 16842804, which is also the first entry
     * of styleableFifth and of styleableTwentyFirst.
     */
    public static final int[] styleableTwentyNinth = {16842804, 2130968879, 2130968880};
    public static final int styleableTwentyNinthIndex0 = 0;
    public static final int styleableTwentyNinthIndex1 = 1;
    public static final int styleableTwentyNinthIndex2 = 2;
}
