/*
 * Groups numeric identifiers into nested holder classes by kind: attributes, colors, dimensions,
 * drawables, ids, one integer, layouts, strings, styles and styleables. Each holder is a final
 * class with a private constructor, so it serves only as a namespace for static constants. The int
 * fields are compile-time constants, so classes that read them get the value copied in when they
 * are compiled, and changing a value here means recompiling those readers. Styleable ties the
 * kinds together: its int arrays list attribute identifiers, several of them the same numbers as
 * Attr fields, and its int fields give positions within those arrays.
 */
package welderex.hub;

/**
 * Holds no state of its own; code reads values through the nested holders, for example
 * AppResources2.Id.ID_a, and none of the holders can be instantiated.
 */
public final class AppResources2 {

  private AppResources2() {
    // Empty constructor to prevent any instances.
  }

  /**
   * Attribute identifiers. Several reappear in the Styleable arrays as repeated literal numbers
   * rather than as references to these fields, so changing a value here leaves those arrays
   * unchanged; both places have to be kept in step by hand.
   */
  public static final class Attr {
    /**
     * ATTR_A has the same value as the entry at index 3 of Styleable.ARRAY_D, and ATTR_M has the
     * same value as the entry at index 4.
     */
    public static final int ATTR_A = 2130968631;
    /**
     * ATTR_B has the same value as the entry at index 5 of Styleable.ARRAY_R.
     */
    public static final int ATTR_B = 2130969140;
    /**
     * ATTR_C through ATTR_I (2130969142 up to 2130969148, each one above the last) are the seven
     * entries of Styleable.ARRAY_J, in the same order.
     */
    public static final int ATTR_C = 2130969142;
    public static final int ATTR_D = 2130969143;
    public static final int ATTR_E = 2130969144;
    public static final int ATTR_F = 2130969145;
    public static final int ATTR_G = 2130969146;
    public static final int ATTR_H = 2130969147;
    public static final int ATTR_I = 2130969148;
    /**
     * ATTR_J, ATTR_K and ATTR_L have the same values as the entries at indices 6 to 8 of
     * Styleable.ARRAY_R.
     */
    public static final int ATTR_J = 2130969149;
    public static final int ATTR_K = 2130969150;
    public static final int ATTR_L = 2130969151;
    public static final int ATTR_M = 2130969279;
    public static final int ATTR_N = 2130969549;
    /**
     * ATTR_O and ATTR_P are the two entries of Styleable.ARRAY_A, read through STYLEABLE_A and
     * STYLEABLE_B respectively.
     */
    public static final int ATTR_O = 2130969620;
    public static final int ATTR_P = 2130969682;
    /**
     * ATTR_Q has the same value as the last entry of Styleable.ARRAY_R, at index 9.
     */
    public static final int ATTR_Q = 2130969955;

    private Attr() {
      // Empty constructor to prevent any instances.
    }
  }

  /**
   * Color identifiers in two consecutive pairs: COLOR2_A and COLOR2_B, then COLOR2_C and COLOR2_D.
   */
  public static final class Color2 {
    public static final int COLOR2_A = 2131099689;
    public static final int COLOR2_B = 2131099690;
    public static final int COLOR2_C = 2131100542;
    public static final int COLOR2_D = 2131100543;

    private Color2() {
      // Empty constructor to prevent any instances.
    }
  }

  /**
   * Dimension identifiers in two consecutive runs, DIMEN_A to DIMEN_G and DIMEN_H to DIMEN_V, each
   * field one above the one before it.
   */
  public static final class Dimen {
    public static final int DIMEN_A = 2131165282;
    public static final int DIMEN_B = 2131165283;
    public static final int DIMEN_C = 2131165284;
    public static final int DIMEN_D = 2131165285;
    public static final int DIMEN_E = 2131165286;
    public static final int DIMEN_F = 2131165287;
    public static final int DIMEN_G = 2131165288;
    public static final int DIMEN_H = 2131166076;
    public static final int DIMEN_I = 2131166077;
    public static final int DIMEN_J = 2131166078;
    public static final int DIMEN_K = 2131166079;
    public static final int DIMEN_L = 2131166080;
    public static final int DIMEN_M = 2131166081;
    public static final int DIMEN_N = 2131166082;
    public static final int DIMEN_O = 2131166083;
    public static final int DIMEN_P = 2131166084;
    public static final int DIMEN_Q = 2131166085;
    public static final int DIMEN_R = 2131166086;
    public static final int DIMEN_S = 2131166087;
    public static final int DIMEN_T = 2131166088;
    public static final int DIMEN_U = 2131166089;
    public static final int DIMEN_V = 2131166090;

    private Dimen() {
      // Empty constructor to prevent any instances.
    }
  }

  /**
   * Drawable identifiers forming one unbroken run, from DRAWABLE2_A at 2131231331 to DRAWABLE2_L
   * at 2131231342.
   */
  public static final class Drawable2 {
    public static final int DRAWABLE2_A = 2131231331;
    public static final int DRAWABLE2_B = 2131231332;
    public static final int DRAWABLE2_C = 2131231333;
    public static final int DRAWABLE2_D = 2131231334;
    public static final int DRAWABLE2_E = 2131231335;
    public static final int DRAWABLE2_F = 2131231336;
    public static final int DRAWABLE2_G = 2131231337;
    public static final int DRAWABLE2_H = 2131231338;
    public static final int DRAWABLE2_I = 2131231339;
    public static final int DRAWABLE2_J = 2131231340;
    public static final int DRAWABLE2_K = 2131231341;
    public static final int DRAWABLE2_L = 2131231342;

    private Drawable2() {
      // Empty constructor to prevent any instances.
    }
  }

  /**
   * Identifier constants whose names differ only in letter case or a trailing 0, so ID_a, ID_A and
   * ID_a0 are three distinct fields with different values; edit by exact name.
   */
  public static final class Id {
    /**
     * ID_a through ID_z and then ID_A through ID_G form one consecutive run, from 2131296304 to
     * 2131296336. From ID_H onward the values jump with gaps.
     */
    public static final int ID_a = 2131296304;
    public static final int ID_b = 2131296305;
    public static final int ID_c = 2131296306;
    public static final int ID_d = 2131296307;
    public static final int ID_e = 2131296308;
    public static final int ID_f = 2131296309;
    public static final int ID_g = 2131296310;
    public static final int ID_h = 2131296311;
    public static final int ID_i = 2131296312;
    public static final int ID_j = 2131296313;
    public static final int ID_k = 2131296314;
    public static final int ID_l = 2131296315;
    public static final int ID_m = 2131296316;
    public static final int ID_n = 2131296317;
    public static final int ID_o = 2131296318;
    public static final int ID_p = 2131296319;
    public static final int ID_q = 2131296320;
    public static final int ID_r = 2131296321;
    public static final int ID_s = 2131296322;
    public static final int ID_t = 2131296323;
    public static final int ID_u = 2131296324;
    public static final int ID_v = 2131296325;
    public static final int ID_w = 2131296326;
    public static final int ID_x = 2131296327;
    public static final int ID_y = 2131296328;
    public static final int ID_z = 2131296329;
    public static final int ID_A = 2131296330;
    public static final int ID_B = 2131296331;
    public static final int ID_C = 2131296332;
    public static final int ID_D = 2131296333;
    public static final int ID_E = 2131296334;
    public static final int ID_F = 2131296335;
    public static final int ID_G = 2131296336;
    public static final int ID_H = 2131296359;
    public static final int ID_I = 2131296364;
    public static final int ID_J = 2131296365;
    public static final int ID_K = 2131296371;
    public static final int ID_L = 2131296372;
    public static final int ID_M = 2131296411;
    public static final int ID_N = 2131296449;
    public static final int ID_O = 2131296539;
    public static final int ID_P = 2131296647;
    public static final int ID_Q = 2131296768;
    public static final int ID_R = 2131296852;
    public static final int ID_S = 2131296853;
    public static final int ID_T = 2131296877;
    public static final int ID_U = 2131296916;
    public static final int ID_V = 2131297024;
    public static final int ID_W = 2131297025;
    public static final int ID_X = 2131297222;
    public static final int ID_Y = 2131297227;
    public static final int ID_Z = 2131297231;
    public static final int ID_a0 = 2131297232;
    public static final int ID_b0 = 2131297440;
    public static final int ID_c0 = 2131297443;
    /**
     * ID_d0 through ID_r0 form another consecutive run, from 2131297666 to 2131297680.
     */
    public static final int ID_d0 = 2131297666;
    public static final int ID_e0 = 2131297667;
    public static final int ID_f0 = 2131297668;
    public static final int ID_g0 = 2131297669;
    public static final int ID_h0 = 2131297670;
    public static final int ID_i0 = 2131297671;
    public static final int ID_j0 = 2131297672;
    public static final int ID_k0 = 2131297673;
    public static final int ID_l0 = 2131297674;
    public static final int ID_m0 = 2131297675;
    public static final int ID_n0 = 2131297676;
    public static final int ID_o0 = 2131297677;
    public static final int ID_p0 = 2131297678;
    public static final int ID_q0 = 2131297679;
    public static final int ID_r0 = 2131297680;
    public static final int ID_s0 = 2131297706;
    public static final int ID_t0 = 2131297712;
    public static final int ID_u0 = 2131297914;

    private Id() {
      // Empty constructor to prevent any instances.
    }
  }

  /**
   * Because this nested class is named Integer, the simple name Integer inside AppResources2
   * resolves to it and not to java.lang.Integer. Code added in this file that needs the boxed type
   * must write java.lang.Integer.
   */
  public static final class Integer {
    public static final int INTEGER_A = 2131361866;

    private Integer() {
      // Empty constructor to prevent any instances.
    }
  }

  /**
   * Layout identifiers; only LAYOUT_B and LAYOUT_C, and LAYOUT_D and LAYOUT_E, and LAYOUT_F and
   * LAYOUT_G, are adjacent values.
   */
  public static final class Layout {
    public static final int LAYOUT_A = 2131492991;
    public static final int LAYOUT_B = 2131493183;
    public static final int LAYOUT_C = 2131493184;
    public static final int LAYOUT_D = 2131493192;
    public static final int LAYOUT_E = 2131493193;
    public static final int LAYOUT_F = 2131493197;
    public static final int LAYOUT_G = 2131493198;

    private Layout() {
      // Empty constructor to prevent any instances.
    }
  }

  /**
   * String identifiers, one per field.
   */
  public static final class StringRes {
    public static final int STRINGRES_A = 2131820681;
    public static final int STRINGRES_B = 2131820823;
    public static final int STRINGRES_C = 2131822575;

    private StringRes() {
      // Empty constructor to prevent any instances.
    }
  }

  /**
   * Style identifiers; STYLE_A and STYLE_B are adjacent, as are STYLE_F and STYLE_G.
   */
  public static final class Style {
    public static final int STYLE_A = 2131886613;
    public static final int STYLE_B = 2131886614;
    public static final int STYLE_C = 2131886616;
    public static final int STYLE_D = 2131886619;
    public static final int STYLE_E = 2131886621;
    public static final int STYLE_F = 2131886984;
    public static final int STYLE_G = 2131886985;

    private Style() {
      // Empty constructor to prevent any instances.
    }
  }

  /**
   * Pairs each int array of attribute identifiers with int fields giving positions in it. A lookup
   * reads array[index], so every index constant must stay below its array's length and must be
   * shifted whenever an entry is inserted or removed ahead of it.
   */
  public static final class Styleable {
    /**
     * Holds the values of Attr.ATTR_O and Attr.ATTR_P as literals, so STYLEABLE_A (0) selects
     * ATTR_O and STYLEABLE_B (1) selects ATTR_P.
     */
    public static final int[] ARRAY_A = new int[] {
        2130969620,
        2130969682,
    };
    // Indices into ARRAY_A.
    public static final int STYLEABLE_A = 0x00000000;
    public static final int STYLEABLE_B = 0x00000001;
    // Indices into ARRAY_C.
    public static final int STYLEABLE_D = 0;
    public static final int STYLEABLE_E = 1;
    public static final int STYLEABLE_F = 2;
    public static final int STYLEABLE_G = 3;
    public static final int STYLEABLE_H = 4;
    public static final int STYLEABLE_I = 5;
    public static final int STYLEABLE_J = 6;
    public static final int STYLEABLE_K = 7;
    public static final int STYLEABLE_L = 8;
    public static final int STYLEABLE_M = 9;
    public static final int STYLEABLE_N = 10;
    public static final int STYLEABLE_O = 11;
    /**
     * Twelve entries, so STYLEABLE_D (0) through STYLEABLE_O (11) cover every position. The index
     * fields are declared above the array, which is harmless because neither refers to the other;
     * look both above and below when editing.
     */
    public static final int[] ARRAY_C = new int[] {
        16843165,
        16843166,
        16843169,
        16843170,
        16843171,
        16843172,
        16843265,
        16843275,
        16844048,
        16844049,
        16844050,
        16844051,
    };
    /**
     * Five entries: three values that no Attr field holds, then ATTR_A's value at index 3 and
     * ATTR_M's value at index 4.
     */
    public static final int[] ARRAY_D = new int[] {
        16843173,
        16843551,
        16844359,
        2130968631,
        2130969279,
    };
    /**
     * Each ARRAY_D_INDEX_n equals n. For example, reading ARRAY_D at ARRAY_D_INDEX_3 yields
     * 2130968631, the same value as Attr.ATTR_A.
     */
    public static final int ARRAY_D_INDEX_0 = 0;
    public static final int ARRAY_D_INDEX_1 = 1;
    public static final int ARRAY_D_INDEX_2 = 2;
    public static final int ARRAY_D_INDEX_3 = 3;
    public static final int ARRAY_D_INDEX_4 = 4;
    /**
     * Seven entries, all equal to Attr values from ATTR_C to ATTR_I in declaration order.
     */
    public static final int[] ARRAY_J = new int[] {
        2130969142,
        2130969143,
        2130969144,
        2130969145,
        2130969146,
        2130969147,
        2130969148,
    };
    /**
     * ARRAY_J_INDEX_n equals n for n from 0 to 6: ARRAY_J_INDEX_0 selects ATTR_C's value and
     * ARRAY_J_INDEX_6 selects ATTR_I's value.
     */
    public static final int ARRAY_J_INDEX_0 = 0;
    public static final int ARRAY_J_INDEX_1 = 1;
    public static final int ARRAY_J_INDEX_2 = 2;
    public static final int ARRAY_J_INDEX_3 = 3;
    public static final int ARRAY_J_INDEX_4 = 4;
    public static final int ARRAY_J_INDEX_5 = 5;
    public static final int ARRAY_J_INDEX_6 = 6;
    /**
     * Its first entry, 16843173, is also the first entry of ARRAY_D. A number can sit in several
     * arrays at different or equal positions, each array with its own index constants.
     */
    public static final int[] ARRAY_P = new int[] {
        16843173,
        16844052,
    };
    // Indices into ARRAY_P.
    public static final int STYLEABLE_Q = 0;
    public static final int STYLEABLE_R = 1;
    /**
     * Ten entries: five at indices 0 to 4 that no Attr field holds, then the values of ATTR_B,
     * ATTR_J, ATTR_K, ATTR_L and ATTR_Q at indices 5 to 9.
     */
    public static final int[] ARRAY_R = new int[] {
        16844082,
        16844083,
        16844095,
        16844143,
        16844144,
        2130969140,
        2130969149,
        2130969150,
        2130969151,
        2130969955,
    };
    /**
     * ARRAY_R_INDEX_n equals n. For example, ARRAY_R_INDEX_9 reads the last entry, 2130969955
     * (Attr.ATTR_Q); an index of 10 or more would throw ArrayIndexOutOfBoundsException.
     */
    public static final int ARRAY_R_INDEX_0 = 0;
    public static final int ARRAY_R_INDEX_1 = 1;
    public static final int ARRAY_R_INDEX_2 = 2;
    public static final int ARRAY_R_INDEX_3 = 3;
    public static final int ARRAY_R_INDEX_4 = 4;
    public static final int ARRAY_R_INDEX_5 = 5;
    public static final int ARRAY_R_INDEX_6 = 6;
    public static final int ARRAY_R_INDEX_7 = 7;
    public static final int ARRAY_R_INDEX_8 = 8;
    public static final int ARRAY_R_INDEX_9 = 9;

    private Styleable() {
      // Empty constructor to prevent any instances.
    }
  }
}
