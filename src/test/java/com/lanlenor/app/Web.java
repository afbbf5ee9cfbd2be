package com.lanlenor.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** The system web view that the X5 web view falls back to under Robolectric. */
final class Web {
    static android.webkit.WebView inner(Activity activity) {
        return find(activity.findViewById(R.id.webview));
    }

    private static android.webkit.WebView find(View view) {
        if (view instanceof android.webkit.WebView) {
            return (android.webkit.WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.webkit.WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
