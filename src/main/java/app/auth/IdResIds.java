/*
 * Holds three string resource ids as non-final statics, so every read sees the value at run time.
 */
package app.auth;

/**
 * Fixed string resource ids.
 */
public abstract class IdResIds {
    public static int serverUrl = 2131296256;
    public static int passwordHidden = 2131296266;
    public static int passwordShown = 2131296267;
}
