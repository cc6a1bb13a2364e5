/*
 * Builds a WebView whose context is replaced, on API levels 21 and 22 only, by one created from an
 * empty Configuration. On every other level the caller's context passes through unchanged.
 */
package net.elrenor.gobrowserkiosklockdown.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public class LollipopFixedWebView extends WebView {
    @SuppressWarnings("UnusedDeclaration")
    public LollipopFixedWebView(Context context, AttributeSet attrs) {
        super(createFixedContext(context), attrs);
    }

    @SuppressLint("NewApi")
    private static Context createFixedContext(Context context) {
        if((Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP)
                || (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1))
            return context.createConfigurationContext(new Configuration());
        else
            return context;
    }
}
