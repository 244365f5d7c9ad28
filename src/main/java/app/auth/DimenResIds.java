package app.auth;

/**
 * Fixed dimension resource id.
 */
public abstract class DimenResIds {
    public static int dimenMargin = 2131230721;
}
