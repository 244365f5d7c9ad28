package app.auth;

/**
 * Fixed mipmap id of the splash image.
 */
public abstract class DimenResIds {
    public static int splash = 2131230721;
}
