package app.auth;

/**
 * Fixed view ids (grid cell image, widget image and text); they must match the generated resource table.
 */
public abstract class ColorResIds {
    public static int gridItemImage = 2131034165;
    public static int imageView1 = 2131034200;
    public static int textView1 = 2131034201;
}
