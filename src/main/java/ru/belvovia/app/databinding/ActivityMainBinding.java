/*
 * Wraps the main activity layout and gives typed access to its bottom navigation bar and its frame
 * content container. Both inflate overloads end in bind. bind looks each view up by id and throws
 * NullPointerException naming any missing id, so a binding is never built with a null field.
 */
package ru.belvovia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import ru.belvovia.app.R;

public final class ActivityMainBinding implements ViewBinding {

    private final LinearLayout rootView;

    public final BottomNavigationView bottomNav;
    public final FrameLayout contentContainer;

    private ActivityMainBinding(LinearLayout rootView,
                                BottomNavigationView bottomNav,
                                FrameLayout contentContainer) {
        this.rootView = rootView;
        this.bottomNav = bottomNav;
        this.contentContainer = contentContainer;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The layout is always inflated with attach false, so parent only supplies layout params;
        // when attachToParent is true the root is added by hand, and a null parent then fails at
        // addView.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, R.id.bottom_nav);
        if (bottomNav == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.bottom_nav));

        FrameLayout contentContainer = ViewBindings.findChildViewById(rootView, R.id.content_container);
        if (contentContainer == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.content_container));

        // The cast requires the layout root to be a LinearLayout; any other root type throws
        // ClassCastException here.
        return new ActivityMainBinding((LinearLayout) rootView, bottomNav, contentContainer);
    }
}
