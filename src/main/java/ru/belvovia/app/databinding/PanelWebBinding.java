/*
 * Wraps a layout whose root view is itself a WebView, so getRoot and the webview field return the
 * same object.
 */
package ru.belvovia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewbinding.ViewBinding;

import ru.belvovia.app.R;

public final class PanelWebBinding implements ViewBinding {

    private final WebView rootView;
    public final WebView webview;

    private PanelWebBinding(WebView rootView, WebView webview) {
        this.rootView = rootView;
        this.webview = webview;
    }

    @Override
    public WebView getRoot() {
        return rootView;
    }

    public static PanelWebBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static PanelWebBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.panel_web, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static PanelWebBinding bind(View rootView) {
        // No child lookup happens here, so a null root is rejected up front; a root that is not a
        // WebView throws ClassCastException in the casts below.
        if (rootView == null) throw new NullPointerException("rootView");
        // root tag сам является WebView (см. panel_web.xml)
        return new PanelWebBinding((WebView) rootView, (WebView) rootView);
    }
}
