package app.auth;

/**
 * Fixed drawable ids, consecutive from iconSlot1 to iconSlot9.
 */
public abstract class DrawableResIds {
    public static int iconSlot1 = 2131165194;
    public static int iconSlot2 = 2131165195;
    public static int iconSlot3 = 2131165196;
    public static int iconSlot4 = 2131165197;
    public static int iconSlot5 = 2131165198;
    public static int iconSlot6 = 2131165199;
    public static int iconSlot7 = 2131165200;
    public static int iconSlot8 = 2131165201;
    public static int iconSlot9 = 2131165202;
}
