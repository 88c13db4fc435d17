/*
 * Holds typed references to the incognito browser layout, whose root is a ConstraintLayout. Its
 * views include a WebView, an EditText for URLs, a RecyclerView and a ConstraintLayout Group.
 * inflate builds the layout and calls bind, which looks up 11 required views in order. bind throws
 * on the first ID that is absent, so callers get either a complete binding or an exception.
 */
package app.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.evnemex.photoguard.R;

public final class IncognitoBrowserBinding {
    private final ConstraintLayout rootView;

    public final AppBarLayout appBarLayout;

    public final TextView descriptionBrowser;

    public final RecyclerView homepages;

    /**
     * Group is a ConstraintLayout helper that applies its visibility to the views it references.
     * It sits in the tree like any other view, so it is found by ID the same way.
     */
    public final Group homepagesLayout;

    public final LinearLayout layoutTitleBrowser;

    public final TextView longTapToDownloadTxt;

    /**
     * Found under the mToolbar ID, which the gallery pager layout also uses. The lookup searches
     * only this root, so the two toolbars stay separate.
     */
    public final Toolbar toolbar;

    public final TextView titleBrowser;

    public final EditText urlEditText;

    public final LinearLayout urlLayout;

    public final WebView webView;

    /**
     * bind calls this constructor only after all 11 lookups succeed, so no parameter is null. The
     * argument order in bind must track this parameter list.
     */
    private IncognitoBrowserBinding(ConstraintLayout rootView, AppBarLayout appBarLayout,
            TextView descriptionBrowser, RecyclerView homepages, Group homepagesLayout,
            LinearLayout layoutTitleBrowser, TextView longTapToDownloadTxt, Toolbar toolbar,
            TextView titleBrowser, EditText urlEditText, LinearLayout urlLayout, WebView webView) {
        this.rootView = rootView;
        this.appBarLayout = appBarLayout;
        this.descriptionBrowser = descriptionBrowser;
        this.homepages = homepages;
        this.homepagesLayout = homepagesLayout;
        this.layoutTitleBrowser = layoutTitleBrowser;
        this.longTapToDownloadTxt = longTapToDownloadTxt;
        this.toolbar = toolbar;
        this.titleBrowser = titleBrowser;
        this.urlEditText = urlEditText;
        this.urlLayout = urlLayout;
        this.webView = webView;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * The parent is used only for layout params at inflate time. It is attached by addView when
     * requested, which needs parent to be non-null.
     */
    public static IncognitoBrowserBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.fragment_incognito_browser, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * Each lookup reassigns id before searching, so the break lands at the throw with the ID that
     * failed. The ConstraintLayout cast at the return is the last check made.
     */
    public static IncognitoBrowserBinding bind(View rootView) {
        int id;
        missingId:
        {
            id = R.id.appbar_layout;
            AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
            if (appBarLayout == null) {
                break missingId;
            }

            id = R.id.descriptionBrowser;
            TextView descriptionBrowser = ViewBindings.findChildViewById(rootView, id);
            if (descriptionBrowser == null) {
                break missingId;
            }

            id = R.id.homepages;
            RecyclerView homepages = ViewBindings.findChildViewById(rootView, id);
            if (homepages == null) {
                break missingId;
            }

            id = R.id.homepagesLayout;
            Group homepagesLayout = ViewBindings.findChildViewById(rootView, id);
            if (homepagesLayout == null) {
                break missingId;
            }

            id = R.id.layoutTitleBrowser;
            LinearLayout layoutTitleBrowser = ViewBindings.findChildViewById(rootView, id);
            if (layoutTitleBrowser == null) {
                break missingId;
            }

            id = R.id.longTapToDownloadTxt;
            TextView longTapToDownloadTxt = ViewBindings.findChildViewById(rootView, id);
            if (longTapToDownloadTxt == null) {
                break missingId;
            }

            id = R.id.mToolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.titleBrowser;
            TextView titleBrowser = ViewBindings.findChildViewById(rootView, id);
            if (titleBrowser == null) {
                break missingId;
            }

            id = R.id.urlEditText;
            EditText urlEditText = ViewBindings.findChildViewById(rootView, id);
            if (urlEditText == null) {
                break missingId;
            }

            id = R.id.urlLayout;
            LinearLayout urlLayout = ViewBindings.findChildViewById(rootView, id);
            if (urlLayout == null) {
                break missingId;
            }

            id = R.id.webView;
            WebView webView = ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }

            return new IncognitoBrowserBinding((ConstraintLayout) rootView, appBarLayout, descriptionBrowser, homepages, homepagesLayout, layoutTitleBrowser, longTapToDownloadTxt, toolbar, titleBrowser, urlEditText, urlLayout, webView);
        }
        // Builds the exception message from the resource name of the missing ID rather than its
        // raw number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
