package app.auth;

/**
 * Fixed color resource ids; they must match the generated resource table.
 */
public abstract class ColorResIds {
    public static int colorPrimary = 2131034165;
    public static int colorAccent = 2131034200;
    public static int colorText = 2131034201;
}
