package app.auth;

/**
 * Fixed view id resource values.
 */
public abstract class IdResIds {
    public static int idFirst = 2131296256;
    public static int idSecond = 2131296266;
    public static int idThird = 2131296267;
}
