package app.auth;

/**
 * Widget layout resource values.
 */
public abstract class LayoutIds {
    public static int widget = waon.app.R.layout.widget;
    public static int widget_err = waon.app.R.layout.widget_err;
    public static int widget_lite_01 = waon.app.R.layout.widget_lite_01;
    public static int widget_lite_02 = waon.app.R.layout.widget_lite_02;
    public static int widget_err_lite_01 = waon.app.R.layout.widget_err_lite_01;
    public static int widget_err_lite_02 = waon.app.R.layout.widget_err_lite_02;
}
