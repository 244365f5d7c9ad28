package app.auth;

/**
 * Fixed dimension resource id.
 */
public abstract class DimenResIds {
    public static int splash = 2131230721;
}
