package html;

import android.text.Html;
import android.text.Spanned;

/**
 * Turns HTML text into styled text for a TextView.
 */
public class HtmlFormatter {
    public static Spanned fromHtml(String source, int flags) {
        return Html.fromHtml(source, flags);
    }
}
