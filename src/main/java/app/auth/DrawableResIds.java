/*
 * Holds layout resource ids as plain static ints, one per screen, list item or widget layout. The
 * fields are not final, so callers read their values at run time instead of constants copied in at
 * compile time.
 */
package app.auth;

/**
 * Fixed layout ids, consecutive from screenScroll to widgetLite02.
 */
public abstract class DrawableResIds {
    public static int screenScroll = 2131165194;
    public static int spinnerItem = 2131165195;
    public static int gridItem = 2131165196;
    public static int widget = 2131165197;
    public static int widgetErr = 2131165198;
    public static int widgetErrLite01 = 2131165199;
    public static int widgetErrLite02 = 2131165200;
    public static int widgetLite01 = 2131165201;
    public static int widgetLite02 = 2131165202;
}
