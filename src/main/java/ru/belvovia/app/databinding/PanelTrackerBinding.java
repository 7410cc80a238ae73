/*
 * Wraps the tracker panel layout, whose root is a ScrollView, and gives typed access to its views:
 * two LinearLayout sections, email, password and destination fields, a status text and four
 * buttons. inflate builds the view tree and passes it to bind. bind resolves every view by id
 * before it calls the constructor, so each public field is non-null once a binding exists. The
 * binding only holds references and attaches no listeners or state of its own.
 */
package ru.belvovia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.belvovia.app.R;

public final class PanelTrackerBinding implements ViewBinding {

    private final ScrollView rootView;

    /**
     * The two sections share one root, and nothing in this class changes their visibility.
     */
    public final LinearLayout loginPanel;
    public final LinearLayout mainPanel;
    public final EditText etEmail;
    public final EditText etPassword;
    public final Button btnLogin;
    public final EditText etDestination;
    public final TextView tvStatus;
    public final Button btnToggle;
    public final Button btnLogout;
    public final Button btnExitApp;

    /**
     * Private, so instances come only from bind, after every lookup has succeeded.
     */
    private PanelTrackerBinding(ScrollView rootView,
                                LinearLayout loginPanel,
                                LinearLayout mainPanel,
                                EditText etEmail,
                                EditText etPassword,
                                Button btnLogin,
                                EditText etDestination,
                                TextView tvStatus,
                                Button btnToggle,
                                Button btnLogout,
                                Button btnExitApp) {
        this.rootView = rootView;
        this.loginPanel = loginPanel;
        this.mainPanel = mainPanel;
        this.etEmail = etEmail;
        this.etPassword = etPassword;
        this.btnLogin = btnLogin;
        this.etDestination = etDestination;
        this.tvStatus = tvStatus;
        this.btnToggle = btnToggle;
        this.btnLogout = btnLogout;
        this.btnExitApp = btnExitApp;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    public static PanelTrackerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static PanelTrackerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated detached, so parent only provides layout params; with attachToParent true and a
        // null parent, addView throws.
        View root = inflater.inflate(R.layout.panel_tracker, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static PanelTrackerBinding bind(View rootView) {
        // Lookups run in alphabetical order of id name, not layout order. The first missing id
        // throws NullPointerException with its resource name from getResourceName, and ids after
        // it are not checked.
        Button btnExitApp = ViewBindings.findChildViewById(rootView, R.id.btn_exit_app);
        if (btnExitApp == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.btn_exit_app));

        Button btnLogin = ViewBindings.findChildViewById(rootView, R.id.btn_login);
        if (btnLogin == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.btn_login));

        Button btnLogout = ViewBindings.findChildViewById(rootView, R.id.btn_logout);
        if (btnLogout == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.btn_logout));

        Button btnToggle = ViewBindings.findChildViewById(rootView, R.id.btn_toggle);
        if (btnToggle == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.btn_toggle));

        EditText etDestination = ViewBindings.findChildViewById(rootView, R.id.et_destination);
        if (etDestination == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.et_destination));

        EditText etEmail = ViewBindings.findChildViewById(rootView, R.id.et_email);
        if (etEmail == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.et_email));

        EditText etPassword = ViewBindings.findChildViewById(rootView, R.id.et_password);
        if (etPassword == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.et_password));

        // findChildViewById searches the descendants of rootView, so these ids must sit below the
        // ScrollView; an id on the root itself would not match.
        LinearLayout loginPanel = ViewBindings.findChildViewById(rootView, R.id.login_panel);
        if (loginPanel == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.login_panel));

        LinearLayout mainPanel = ViewBindings.findChildViewById(rootView, R.id.main_panel);
        if (mainPanel == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.main_panel));

        TextView tvStatus = ViewBindings.findChildViewById(rootView, R.id.tv_status);
        if (tvStatus == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.tv_status));

        // Arguments follow the constructor's field order, not the lookup order above. Swapping two
        // arguments of the same type, such as etEmail and etPassword or two buttons, would still
        // compile but bind the wrong views.
        return new PanelTrackerBinding((ScrollView) rootView, loginPanel, mainPanel, etEmail, etPassword, btnLogin, etDestination, tvStatus, btnToggle, btnLogout, btnExitApp);
    }
}
