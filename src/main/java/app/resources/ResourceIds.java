/*
 * Defines two kinds of static constants: int arrays of attribute ids, and int index constants that
 * each name a position inside such an array. There are no methods and no state beyond these static
 * finals, so reading an attribute comes down to indexing one of the arrays with one of the
 * constants. An index is only a position, so it means something only against the array it was made
 * for. It goes stale as soon as that array gains, loses or reorders an entry.
 */
package app.resources;

/** Styleable attribute id arrays and the indices of attributes within them. */
public final class ResourceIds {
    /**
     * Every index constant is 0 or more. By the trailing digit of the name, the largest values are
     * 15 with no digit, 41 for 0, 36 for 1, 20 for 2, 10 for 3, 25 for 4 and 64 for 5. A constant
     * must only be used with an array at least one longer than its value. For example, resA0 is
     * 23, so the array it indexes needs 24 or more entries or the lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int resA0 = 23;
    public static final int resA1 = 31;
    public static final int resA2 = 9;
    public static final int resA3 = 3;
    public static final int resA4 = 9;
    public static final int resA5 = 45;
    public static final int resB = 1;
    public static final int resB0 = 24;
    public static final int resB1 = 32;
    public static final int resB3 = 4;
    public static final int resB4 = 10;
    public static final int resB5 = 46;
    public static final int resC = 2;
    public static final int resC0 = 25;
    public static final int resC1 = 35;
    public static final int resC2 = 0;
    public static final int resC3 = 5;
    public static final int resC4 = 12;
    public static final int resC5 = 47;
    public static final int resD = 3;
    public static final int resD0 = 26;
    public static final int resD1 = 36;
    public static final int resD2 = 1;
    public static final int resD3 = 6;
    public static final int resD4 = 14;
    public static final int resD5 = 48;
    public static final int resE = 4;
    public static final int resE0 = 27;
    public static final int resE2 = 2;
    public static final int resE3 = 9;
    public static final int resE5 = 49;
    public static final int resF = 5;
    public static final int resF0 = 28;
    public static final int resF1 = 0;
    public static final int resF2 = 3;
    public static final int resF3 = 10;
    public static final int resF4 = 0;
    public static final int resF5 = 50;
    public static final int resG = 6;
    public static final int resG0 = 29;
    public static final int resG2 = 4;
    public static final int resG5 = 51;
    public static final int resH = 7;
    public static final int resH0 = 30;
    public static final int resH1 = 0;
    public static final int resH2 = 5;
    public static final int resH3 = 0;
    public static final int resH4 = 0;
    public static final int resH5 = 52;
    public static final int resI = 8;
    public static final int resI0 = 31;
    public static final int resI1 = 1;
    public static final int resI2 = 6;
    public static final int resI3 = 1;
    public static final int resI4 = 1;
    public static final int resI5 = 53;
    public static final int resJ0 = 32;
    public static final int resJ2 = 7;
    public static final int resJ3 = 2;
    public static final int resJ4 = 2;
    public static final int resJ5 = 54;
    /**
     * resK is 0, like resLowerB, resT0, resLowerO and many others. Equal values are expected here,
     * because each constant is a position in its own array, so two constants with the same value
     * can still select different ids.
     */
    public static final int resK = 0;
    public static final int resK0 = 33;
    public static final int resK1 = 0;
    public static final int resK2 = 8;
    public static final int resK3 = 3;
    public static final int resK4 = 3;
    public static final int resK5 = 57;
    public static final int resL = 1;
    public static final int resL0 = 34;
    public static final int resL1 = 1;
    public static final int resL2 = 9;
    public static final int resL3 = 4;
    public static final int resL4 = 4;
    public static final int resL5 = 58;
    public static final int resM = 2;
    public static final int resM0 = 35;
    public static final int resM1 = 2;
    public static final int resM3 = 5;
    public static final int resM4 = 5;
    public static final int resM5 = 59;
    public static final int resN = 3;
    public static final int resN0 = 36;
    public static final int resN2 = 0;
    public static final int resN3 = 6;
    public static final int resN4 = 6;
    public static final int resN5 = 60;
    public static final int resO = 4;
    public static final int resO0 = 37;
    public static final int resO1 = 0;
    public static final int resO2 = 1;
    public static final int resO3 = 7;
    public static final int resO4 = 7;
    public static final int resO5 = 61;
    public static final int resP = 5;
    public static final int resP0 = 39;
    public static final int resP1 = 1;
    public static final int resP4 = 8;
    public static final int resP5 = 62;
    public static final int resQ = 6;
    public static final int resQ0 = 40;
    public static final int resQ1 = 2;
    public static final int resQ2 = 0;
    public static final int resQ3 = 0;
    public static final int resQ4 = 9;
    public static final int resQ5 = 63;
    public static final int resR = 7;
    public static final int resR0 = 41;
    public static final int resR1 = 3;
    public static final int resR2 = 1;
    public static final int resR3 = 1;
    public static final int resR4 = 10;
    public static final int resR5 = 64;
    public static final int resS = 8;
    public static final int resS3 = 2;
    public static final int resS4 = 11;
    public static final int resT = 9;
    public static final int resT0 = 0;
    public static final int resT1 = 0;
    public static final int resT2 = 0;
    public static final int resT3 = 3;
    public static final int resT4 = 12;
    /**
     * resT5, resU5 and resV5 are 0, 1 and 2, while resLowerA5 to resLowerZ5 run 19 to 44 and resA5
     * to resR5 run 45 to 64. The value has to be checked against the target array on its own
     * rather than inferred from a neighbouring name.
     */
    public static final int resT5 = 0;
    public static final int resU = 10;
    public static final int resU0 = 1;
    public static final int resU2 = 1;
    public static final int resU3 = 4;
    public static final int resU4 = 13;
    public static final int resU5 = 1;
    public static final int resV = 11;
    public static final int resV0 = 2;
    public static final int resV1 = 0;
    public static final int resV3 = 5;
    public static final int resV4 = 14;
    public static final int resV5 = 2;
    public static final int resW = 12;
    public static final int resW0 = 3;
    public static final int resW1 = 1;
    public static final int resW2 = 0;
    public static final int resW3 = 6;
    public static final int resW4 = 15;
    public static final int resX = 13;
    public static final int resX0 = 4;
    public static final int resX1 = 2;
    public static final int resX2 = 1;
    public static final int resX3 = 7;
    public static final int resX4 = 16;
    public static final int resY = 14;
    public static final int resY0 = 5;
    public static final int resY1 = 3;
    public static final int resY2 = 2;
    public static final int resY3 = 8;
    public static final int resY4 = 17;
    public static final int resZ = 15;
    public static final int resZ0 = 6;
    public static final int resZ1 = 4;
    public static final int resZ3 = 9;
    public static final int resZ4 = 18;
    public static final int resLowerA0 = 16;
    public static final int resLowerA2 = 5;
    public static final int resLowerA3 = 0;
    public static final int resLowerA4 = 10;
    public static final int resLowerA5 = 19;
    public static final int resLowerB = 0;
    public static final int resLowerB0 = 17;
    public static final int resLowerB1 = 0;
    public static final int resLowerB2 = 6;
    public static final int resLowerB3 = 1;
    public static final int resLowerB4 = 11;
    public static final int resLowerB5 = 20;
    public static final int resLowerC = 1;
    public static final int resLowerC1 = 1;
    public static final int resLowerC2 = 7;
    public static final int resLowerC3 = 2;
    public static final int resLowerC4 = 12;
    public static final int resLowerC5 = 21;
    public static final int resLowerD = 2;
    public static final int resLowerD0 = 0;
    public static final int resLowerD1 = 2;
    public static final int resLowerD2 = 8;
    public static final int resLowerD4 = 13;
    public static final int resLowerD5 = 22;
    public static final int resLowerE = 3;
    public static final int resLowerE0 = 1;
    public static final int resLowerE2 = 9;
    public static final int resLowerE3 = 0;
    public static final int resLowerE4 = 14;
    public static final int resLowerE5 = 23;
    public static final int resLowerF = 4;
    public static final int resLowerF0 = 2;
    public static final int resLowerF1 = 0;
    public static final int resLowerF2 = 10;
    public static final int resLowerF3 = 1;
    public static final int resLowerF4 = 15;
    public static final int resLowerF5 = 24;
    public static final int resLowerG = 5;
    public static final int resLowerG0 = 3;
    public static final int resLowerG1 = 1;
    public static final int resLowerG2 = 11;
    public static final int resLowerG3 = 2;
    public static final int resLowerG4 = 16;
    public static final int resLowerG5 = 25;
    public static final int resLowerH = 6;
    public static final int resLowerH0 = 4;
    public static final int resLowerH2 = 12;
    public static final int resLowerH4 = 17;
    public static final int resLowerH5 = 26;
    public static final int resLowerI = 7;
    public static final int resLowerI0 = 5;
    public static final int resLowerI1 = 0;
    public static final int resLowerI2 = 13;
    public static final int resLowerI3 = 0;
    public static final int resLowerI4 = 18;
    public static final int resLowerI5 = 27;
    public static final int resLowerJ0 = 6;
    public static final int resLowerJ1 = 1;
    public static final int resLowerJ2 = 14;
    public static final int resLowerJ4 = 19;
    public static final int resLowerJ5 = 28;
    public static final int resLowerK = 0;
    public static final int resLowerK0 = 7;
    public static final int resLowerK1 = 2;
    public static final int resLowerK2 = 15;
    public static final int resLowerK3 = 0;
    public static final int resLowerK4 = 20;
    public static final int resLowerK5 = 29;
    public static final int resLowerL = 1;
    public static final int resLowerL0 = 8;
    public static final int resLowerL2 = 16;
    public static final int resLowerL4 = 21;
    public static final int resLowerL5 = 30;
    public static final int resLowerM = 2;
    public static final int resLowerM0 = 9;
    public static final int resLowerM1 = 0;
    public static final int resLowerM2 = 19;
    public static final int resLowerM3 = 0;
    public static final int resLowerM4 = 22;
    public static final int resLowerM5 = 31;
    public static final int resLowerN0 = 10;
    public static final int resLowerN1 = 1;
    public static final int resLowerN2 = 20;
    public static final int resLowerN3 = 1;
    public static final int resLowerN4 = 23;
    public static final int resLowerN5 = 32;
    public static final int resLowerO = 0;
    public static final int resLowerO0 = 11;
    public static final int resLowerO3 = 2;
    public static final int resLowerO4 = 24;
    public static final int resLowerO5 = 33;
    public static final int resLowerP = 1;
    public static final int resLowerP0 = 12;
    public static final int resLowerP1 = 0;
    public static final int resLowerP2 = 0;
    public static final int resLowerP3 = 3;
    public static final int resLowerP4 = 25;
    public static final int resLowerP5 = 34;
    public static final int resLowerQ = 2;
    public static final int resLowerQ0 = 13;
    public static final int resLowerQ1 = 1;
    public static final int resLowerQ2 = 1;
    public static final int resLowerQ3 = 4;
    public static final int resLowerQ5 = 35;
    public static final int resLowerR = 3;
    public static final int resLowerR0 = 14;
    public static final int resLowerR1 = 2;
    public static final int resLowerR2 = 2;
    public static final int resLowerR3 = 5;
    public static final int resLowerR4 = 0;
    public static final int resLowerR5 = 36;
    public static final int resLowerS = 4;
    public static final int resLowerS0 = 15;
    public static final int resLowerS1 = 3;
    public static final int resLowerS3 = 6;
    public static final int resLowerS4 = 1;
    public static final int resLowerS5 = 37;
    public static final int resLowerT = 5;
    public static final int resLowerT0 = 16;
    public static final int resLowerT1 = 4;
    public static final int resLowerT2 = 1;
    public static final int resLowerT3 = 7;
    public static final int resLowerT4 = 2;
    public static final int resLowerT5 = 38;
    public static final int resLowerU = 6;
    public static final int resLowerU0 = 17;
    public static final int resLowerU1 = 5;
    public static final int resLowerU2 = 2;
    public static final int resLowerU3 = 8;
    public static final int resLowerU4 = 3;
    public static final int resLowerU5 = 39;
    public static final int resLowerV = 7;
    public static final int resLowerV0 = 18;
    public static final int resLowerV1 = 6;
    public static final int resLowerV2 = 3;
    public static final int resLowerV3 = 9;
    public static final int resLowerV4 = 4;
    public static final int resLowerV5 = 40;
    public static final int resLowerW = 8;
    public static final int resLowerW0 = 19;
    public static final int resLowerW1 = 7;
    public static final int resLowerW2 = 4;
    public static final int resLowerW4 = 5;
    public static final int resLowerW5 = 41;
    public static final int resLowerX = 9;
    public static final int resLowerX0 = 20;
    /**
     * resLowerX1 to resLowerZ1 are 28, 29 and 30, far above resLowerW1 at 7. This is another case
     * where the position is not a continuation of the previous constant.
     */
    public static final int resLowerX1 = 28;
    public static final int resLowerX2 = 6;
    public static final int resLowerX3 = 0;
    public static final int resLowerX4 = 6;
    public static final int resLowerX5 = 42;
    public static final int resLowerY = 10;
    public static final int resLowerY0 = 21;
    public static final int resLowerY1 = 29;
    public static final int resLowerY2 = 7;
    public static final int resLowerY3 = 1;
    public static final int resLowerY4 = 7;
    public static final int resLowerY5 = 43;
    public static final int resLowerZ = 11;
    public static final int resLowerZ0 = 22;
    public static final int resLowerZ1 = 30;
    public static final int resLowerZ2 = 8;
    public static final int resLowerZ3 = 2;
    public static final int resLowerZ4 = 8;
    public static final int resLowerZ5 = 44;
    /**
     * Eight ids at positions 0 to 7: three below 2130000000, then five above it. Every array in
     * this class lists its ids in ascending order. The index constants rely on that order:
     * inserting one id at position 2 would push every later id up by one and leave any constant
     * from 3 to 7 pointing at the wrong entry.
     */
    public static final int[] attrIdsLowerA = {16842964, 16843919, 16844096, 2130969021, 2130969054, 2130969326, 2130969327, 2130969697};
    public static final int[] attrIdsJ = {2130969320, 2130969321, 2130969322};
    /**
     * Twelve entries at positions 0 to 11. The ids are not consecutive, so a position cannot be
     * found by subtracting the first id: 2130968665 sits at position 3, not at 13.
     */
    public static final int[] attrIdsN = {2130968652, 2130968662, 2130968663, 2130968665, 2130968666, 2130968667, 2130969168, 2130969169, 2130969386, 2130969491, 2130969886, 2130969887};
    public static final int[] attrIdsUpperA = {16843065, 2130969157, 2130969192, 2130969439, 2130969626, 2130969628, 2130969860, 2130969863, 2130969865};
    /**
     * Nineteen entries at positions 0 to 18. The ids 2130969619 and 2130969622 close the array at
     * positions 17 and 18.
     */
    public static final int[] attrIdsUpperJ = {16843039, 16843040, 16843840, 2130968660, 2130968676, 2130968677, 2130968678, 2130968679, 2130968680, 2130968682, 2130968683, 2130968684, 2130969146, 2130969505, 2130969507, 2130969508, 2130969511, 2130969619, 2130969622};
    /**
     * Forty-two entries at positions 0 to 41, enough for the largest 0-suffixed constant, 41. The
     * same id lands at different positions in different arrays: 16843039 is at 4 here, at 0 in
     * attrIdsUpperJ and attrIdsG3, and at 2 in attrIdsG4. So an index worked out for one array
     * cannot be reused for another.
     */
    public static final int[] attrIdsC0 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968785, 2130968786, 2130968789, 2130968790, 2130968792, 2130968793, 2130968794, 2130968796, 2130968797, 2130968798, 2130968799, 2130968800, 2130968801, 2130968802, 2130968807, 2130968808, 2130968809, 2130968811, 2130968839, 2130968840, 2130968841, 2130968842, 2130968843, 2130968844, 2130968845, 2130969041, 2130969158, 2130969172, 2130969177, 2130969591, 2130969619, 2130969622, 2130969634, 2130969799, 2130969808};
    /**
     * Seven entries at positions 0 to 6. The first four ids are at the low end and the last three
     * at the high end.
     */
    public static final int[] attrIdsS0 = {2130968784, 2130968803, 2130968804, 2130968805, 2130969613, 2130969641, 2130969643};
    public static final int[] attrIdsA1 = {2130969193, 2130969195, 2130969197};
    public static final int[] attrIdsE1 = {2130968835, 2130968838};
    public static final int[] attrIdsH1 = {2130968836, 2130969376, 2130969614};
    public static final int[] attrIdsL1 = {2130968674, 2130968675};
    /**
     * Thirty-seven entries at positions 0 to 36. Positions 6 to 27 hold the unbroken run
     * 2130969079 to 2130969100. Inside that run only, position equals 6 plus the id minus
     * 2130969079; for example, 2130969090 is at 17.
     */
    public static final int[] attrIdsO1 = {16842766, 2130968660, 2130968661, 2130968691, 2130969021, 2130969041, 2130969079, 2130969080, 2130969081, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969087, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969094, 2130969095, 2130969096, 2130969097, 2130969098, 2130969099, 2130969100, 2130969158, 2130969170, 2130969388, 2130969556, 2130969591, 2130969619, 2130969622, 2130969634, 2130969882};
    /**
     * A single entry, so only index 0 is valid. Its one id equals position 0 of attrIdsL1, but the
     * two remain separate arrays.
     */
    public static final int[] attrIdsUpperE1 = {2130968674};
    public static final int[] attrIdsG1 = {2130969225, 2130969330};
    public static final int[] attrIdsUpperJ1 = {16843017, 16843264, 2130969142};
    public static final int[] attrIdsN1 = {2130968653, 2130968654, 2130968655, 2130968656};
    /**
     * One entry, so any index other than 0 fails.
     */
    public static final int[] attrIdsS1 = {16843296};
    /**
     * Twenty-one entries at positions 0 to 20. The ids 16843191 to 16843194 sit at positions 1 to
     * 4 here, but at 0 to 3 in attrIdsB2.
     */
    public static final int[] attrIdsU1 = {16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968660, 2130968661, 2130968933, 2130969021, 2130969171, 2130969173, 2130969174, 2130969175, 2130969178, 2130969179, 2130969591, 2130969619, 2130969622, 2130969699, 2130969700};
    public static final int[] attrIdsO2 = {2130968783, 2130969613, 2130969643};
    public static final int[] attrIdsS2 = {16843277, 2130968961, 2130968962, 2130968963, 2130968964, 2130969489, 2130969569, 2130969914, 2130969915, 2130969916};
    /**
     * Ten entries at positions 0 to 9. The first four are the four consecutive ids that attrIdsU1
     * holds one position later.
     */
    public static final int[] attrIdsB2 = {16843191, 16843192, 16843193, 16843194, 2130969207, 2130969218, 2130969219, 2130969226, 2130969227, 2130969231};
    /**
     * attrIdsM2 and attrIdsP2 hold the same two ids in the same order, but they are distinct array
     * objects. Comparing them with == gives false, while Arrays.equals gives true.
     */
    public static final int[] attrIdsM2 = {2130968756, 2130969883};
    public static final int[] attrIdsP2 = {2130968756, 2130969883};
    /**
     * Two entries: 2130969619 at 0 and 2130969622 at 1. The same pair sits at 7 and 8 in attrIdsW3
     * and at 17 and 18 in attrIdsUpperJ.
     */
    public static final int[] attrIdsUpperS2 = {2130969619, 2130969622};
    public static final int[] attrIdsV2 = {16843958, 16844159, 2130969329};
    /**
     * attrIdsZ2 differs from attrIdsV2 only at position 0. Positions 1 and 2 hold the same two ids
     * in both arrays, so index 1 or 2 reads the same id from either one.
     */
    public static final int[] attrIdsZ2 = {16842804, 16844159, 2130969329};
    public static final int[] attrIdsD3 = {2130969482, 2130969706, 2130969837};
    /**
     * One entry, the same id found at position 1 of attrIdsH1.
     */
    public static final int[] attrIdsH3 = {2130969376};
    public static final int[] attrIdsJ3 = {2130968681};
    /**
     * Ten entries. Positions 0 to 4 hold 2130968928 to 2130968932, and positions 5 to 9 hold
     * 2130968934 to 2130968938. Because 2130968933 is absent, position equals the id minus
     * 2130968928 only up to position 4.
     */
    public static final int[] attrIdsL3 = {2130968928, 2130968929, 2130968930, 2130968931, 2130968932, 2130968934, 2130968935, 2130968936, 2130968937, 2130968938};
    /**
     * Eleven entries at positions 0 to 10. Seven consecutive ids are followed by four higher ones.
     */
    public static final int[] attrIdsW3 = {2130968917, 2130968918, 2130968919, 2130968920, 2130968921, 2130968922, 2130968923, 2130969619, 2130969622, 2130969699, 2130969700};
    public static final int[] attrIdsG3 = {16843039, 2130968613, 2130968635, 2130968657, 2130968660, 2130968661, 2130969021, 2130969384};
    /**
     * Twenty-six entries at positions 0 to 25. Position equals the id minus 2130969725 only
     * through 2130969747 at 22. After that, 2130969748 is absent, so 2130969750 is at 24, not 25.
     * The largest 4-suffixed constant, 25, fits this array exactly.
     */
    public static final int[] attrIdsP3 = {2130969725, 2130969726, 2130969727, 2130969728, 2130969729, 2130969730, 2130969731, 2130969732, 2130969733, 2130969734, 2130969735, 2130969736, 2130969737, 2130969738, 2130969739, 2130969740, 2130969741, 2130969742, 2130969743, 2130969744, 2130969745, 2130969746, 2130969747, 2130969749, 2130969750, 2130969751};
    /**
     * Sixteen entries: twelve ids below 2130000000 at positions 0 to 11, then four above it at 12
     * to 15.
     */
    public static final int[] attrIdsQ4 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969130, 2130969139, 2130969768, 2130969803};
    public static final int[] attrIdsE4 = {2130969801};
    /**
     * Sixty-five entries at positions 0 to 64. This is the only array here long enough for index
     * 64, the largest index constant (resR5). Every other array would throw on it.
     */
    public static final int[] attrIdsG4 = {16842766, 16842906, 16843039, 16843071, 16843088, 2130968697, 2130968698, 2130968699, 2130968700, 2130968701, 2130968702, 2130968703, 2130968704, 2130968705, 2130968706, 2130968707, 2130968939, 2130968940, 2130968941, 2130968942, 2130968943, 2130968944, 2130969033, 2130969034, 2130969035, 2130969036, 2130969037, 2130969038, 2130969045, 2130969046, 2130969047, 2130969048, 2130969049, 2130969050, 2130969051, 2130969055, 2130969153, 2130969154, 2130969155, 2130969156, 2130969162, 2130969163, 2130969164, 2130969165, 2130969515, 2130969516, 2130969517, 2130969518, 2130969519, 2130969529, 2130969530, 2130969531, 2130969552, 2130969553, 2130969554, 2130969619, 2130969622, 2130969685, 2130969686, 2130969687, 2130969688, 2130969689, 2130969710, 2130969711, 2130969712};
    /**
     * Three entries at positions 0 to 2. Its first id, 16842804, is also position 0 of attrIdsC0
     * and attrIdsZ2.
     */
    public static final int[] attrIdsS5 = {16842804, 2130969039, 2130969040};
}
