package app.auth;

/**
 * Widget view id resource values.
 */
public abstract class ViewIds {
    public static int textView1 = waon.app.R.id.textView1;
    public static int imageView1 = waon.app.R.id.imageView1;
}
