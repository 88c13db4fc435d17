/*
 * Holds typed references to every view of the gallery layout, with a CoordinatorLayout as its
 * root. Both inflate and bind end in one lookup pass, which searches rootView's descendants for 25
 * required IDs in a fixed order. The pass stops at the first one missing and throws, so a returned
 * binding never has a null field. The public fields are final and are set once in the private
 * constructor, so a binding always describes exactly the view tree it was built from. To use
 * another tree, call bind again on that tree.
 */
package app.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.evnemex.photoguard.R;
import com.evnemex.views.IrrLayout;

public final class GalleryBinding {
    /**
     * Root of the inflated layout. bind obtains it by casting the passed view, so a root that is
     * not a CoordinatorLayout fails with ClassCastException.
     */
    private final CoordinatorLayout rootView;

    public final FrameLayout adViewContainer;

    public final TextView filesStoredDeviceTxt;

    public final LinearLayout galleryContent;

    public final AppBarLayout appBarLayout;

    public final TextView backUpFilesTxtView;

    public final LinearLayout cloudLayout;

    public final TextView currentProgressItemTxt;

    public final TextView decryptFilesTxt;

    public final TextView deleteFilesTxt;

    public final TextView deletingTxt;

    public final Toolbar editToolbar;

    public final TextView encryptFilesTxt;

    public final TextView exportingTxt;

    public final TextView importingTxt;

    /**
     * IrrLayout is an app-defined view type. It is found by ID like the framework views, and the
     * assignment relies on the view at that ID being of this type.
     */
    public final IrrLayout irrLayout;

    public final RelativeLayout noPicsVidsLayout;

    public final Toolbar normalToolbar;

    public final LinearLayout progressLayout;

    public final RecyclerView recyclerView;

    public final TextView shareFilesTxt;

    public final TextView sharingTxt;

    public final TextView totalProgressItemTxt;

    public final TextView noPicsVids;

    public final ProgressBar progressBar;

    /**
     * This is the same object as rootView, not a child view. bind fills it by casting the root, so
     * it needs no lookup and can never be reported missing.
     */
    public final CoordinatorLayout coordinatorLayout;

    public final LinearLayout tapToImport;

    /**
     * Only bind calls this constructor, and only after every lookup has returned non-null. The
     * constructor itself does no checks, so its parameter order must match the argument order in
     * bind.
     */
    private GalleryBinding(CoordinatorLayout rootView, FrameLayout adViewContainer,
            TextView filesStoredDeviceTxt, LinearLayout galleryContent, AppBarLayout appBarLayout,
            TextView backUpFilesTxtView, LinearLayout cloudLayout, TextView currentProgressItemTxt,
            TextView decryptFilesTxt, TextView deleteFilesTxt, TextView deletingTxt,
            Toolbar editToolbar, TextView encryptFilesTxt, TextView exportingTxt,
            TextView importingTxt, IrrLayout irrLayout, RelativeLayout noPicsVidsLayout,
            Toolbar normalToolbar, LinearLayout progressLayout, RecyclerView recyclerView,
            TextView shareFilesTxt, TextView sharingTxt, TextView totalProgressItemTxt,
            TextView noPicsVids, ProgressBar progressBar, CoordinatorLayout coordinatorLayout,
            LinearLayout tapToImport) {
        this.rootView = rootView;
        this.adViewContainer = adViewContainer;
        this.filesStoredDeviceTxt = filesStoredDeviceTxt;
        this.galleryContent = galleryContent;
        this.appBarLayout = appBarLayout;
        this.backUpFilesTxtView = backUpFilesTxtView;
        this.cloudLayout = cloudLayout;
        this.currentProgressItemTxt = currentProgressItemTxt;
        this.decryptFilesTxt = decryptFilesTxt;
        this.deleteFilesTxt = deleteFilesTxt;
        this.deletingTxt = deletingTxt;
        this.editToolbar = editToolbar;
        this.encryptFilesTxt = encryptFilesTxt;
        this.exportingTxt = exportingTxt;
        this.importingTxt = importingTxt;
        this.irrLayout = irrLayout;
        this.noPicsVidsLayout = noPicsVidsLayout;
        this.normalToolbar = normalToolbar;
        this.progressLayout = progressLayout;
        this.recyclerView = recyclerView;
        this.shareFilesTxt = shareFilesTxt;
        this.sharingTxt = sharingTxt;
        this.totalProgressItemTxt = totalProgressItemTxt;
        this.noPicsVids = noPicsVids;
        this.progressBar = progressBar;
        this.coordinatorLayout = coordinatorLayout;
        this.tapToImport = tapToImport;
    }

    /**
     * Returns the root, which callers typically hand to the fragment or activity as its content
     * view.
     */
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    /**
     * The parent is passed to inflate only so the new view receives layout params. The view is
     * attached by addView only when attachToParent is true, which then needs a non-null parent.
     */
    public static GalleryBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.fragment_gallery, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * Throws NullPointerException naming the first missing ID. For example, if only mEditToolbar
     * and tap_to_import are absent, the message names mEditToolbar, because the pass stops there
     * and never reaches tap_to_import.
     */
    public static GalleryBinding bind(View rootView) {
        // Reassigned before each lookup so that, after a break, it holds the ID that returned
        // null.
        int id;
        missingId:
        {
            id = R.id.ad_view_container;
            // findChildViewById searches only among rootView's descendants. An ID that exists
            // elsewhere in the app but not under this root therefore counts as missing.
            FrameLayout adViewContainer = ViewBindings.findChildViewById(rootView, id);
            if (adViewContainer == null) {
                break missingId;
            }

            id = R.id.files_stored_device_txt;
            TextView filesStoredDeviceTxt = ViewBindings.findChildViewById(rootView, id);
            if (filesStoredDeviceTxt == null) {
                break missingId;
            }

            id = R.id.gallery_content;
            LinearLayout galleryContent = ViewBindings.findChildViewById(rootView, id);
            if (galleryContent == null) {
                break missingId;
            }

            id = R.id.mAppBarLayout;
            AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
            if (appBarLayout == null) {
                break missingId;
            }

            id = R.id.mBackUpFilesTxtView;
            TextView backUpFilesTxtView = ViewBindings.findChildViewById(rootView, id);
            if (backUpFilesTxtView == null) {
                break missingId;
            }

            id = R.id.mCloudLayout;
            LinearLayout cloudLayout = ViewBindings.findChildViewById(rootView, id);
            if (cloudLayout == null) {
                break missingId;
            }

            id = R.id.mCurrentProgressItemTxt;
            TextView currentProgressItemTxt = ViewBindings.findChildViewById(rootView, id);
            if (currentProgressItemTxt == null) {
                break missingId;
            }

            id = R.id.mDecryptFilesTxt;
            TextView decryptFilesTxt = ViewBindings.findChildViewById(rootView, id);
            if (decryptFilesTxt == null) {
                break missingId;
            }

            id = R.id.mDeleteFilesTxt;
            TextView deleteFilesTxt = ViewBindings.findChildViewById(rootView, id);
            if (deleteFilesTxt == null) {
                break missingId;
            }

            id = R.id.mDeletingTxt;
            TextView deletingTxt = ViewBindings.findChildViewById(rootView, id);
            if (deletingTxt == null) {
                break missingId;
            }

            id = R.id.mEditToolbar;
            Toolbar editToolbar = ViewBindings.findChildViewById(rootView, id);
            if (editToolbar == null) {
                break missingId;
            }

            id = R.id.mEncryptFilesTxt;
            TextView encryptFilesTxt = ViewBindings.findChildViewById(rootView, id);
            if (encryptFilesTxt == null) {
                break missingId;
            }

            id = R.id.mExportingTxt;
            TextView exportingTxt = ViewBindings.findChildViewById(rootView, id);
            if (exportingTxt == null) {
                break missingId;
            }

            id = R.id.mImportingTxt;
            TextView importingTxt = ViewBindings.findChildViewById(rootView, id);
            if (importingTxt == null) {
                break missingId;
            }

            id = R.id.mIrrLayout;
            IrrLayout irrLayout = ViewBindings.findChildViewById(rootView, id);
            if (irrLayout == null) {
                break missingId;
            }

            id = R.id.mNoPicsVidsLayout;
            RelativeLayout noPicsVidsLayout = ViewBindings.findChildViewById(rootView, id);
            if (noPicsVidsLayout == null) {
                break missingId;
            }

            id = R.id.mNormalToolbar;
            Toolbar normalToolbar = ViewBindings.findChildViewById(rootView, id);
            if (normalToolbar == null) {
                break missingId;
            }

            id = R.id.mProgressLayout;
            LinearLayout progressLayout = ViewBindings.findChildViewById(rootView, id);
            if (progressLayout == null) {
                break missingId;
            }

            id = R.id.mRecyclerView;
            RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }

            id = R.id.mShareFilesTxt;
            TextView shareFilesTxt = ViewBindings.findChildViewById(rootView, id);
            if (shareFilesTxt == null) {
                break missingId;
            }

            id = R.id.mSharingTxt;
            TextView sharingTxt = ViewBindings.findChildViewById(rootView, id);
            if (sharingTxt == null) {
                break missingId;
            }

            id = R.id.mTotalProgressItemTxt;
            TextView totalProgressItemTxt = ViewBindings.findChildViewById(rootView, id);
            if (totalProgressItemTxt == null) {
                break missingId;
            }

            id = R.id.no_pics_vids;
            TextView noPicsVids = ViewBindings.findChildViewById(rootView, id);
            if (noPicsVids == null) {
                break missingId;
            }

            id = R.id.progressbar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            // The cast runs before the tap_to_import check. With a root of the wrong type,
            // ClassCastException is thrown here even if tap_to_import is also missing.
            CoordinatorLayout coordinatorLayout = (CoordinatorLayout) rootView;

            id = R.id.tap_to_import;
            LinearLayout tapToImport = ViewBindings.findChildViewById(rootView, id);
            if (tapToImport == null) {
                break missingId;
            }

            return new GalleryBinding((CoordinatorLayout) rootView, adViewContainer,
                    filesStoredDeviceTxt, galleryContent, appBarLayout, backUpFilesTxtView,
                    cloudLayout, currentProgressItemTxt, decryptFilesTxt, deleteFilesTxt,
                    deletingTxt, editToolbar, encryptFilesTxt, exportingTxt, importingTxt,
                    irrLayout, noPicsVidsLayout, normalToolbar, progressLayout, recyclerView,
                    shareFilesTxt, sharingTxt, totalProgressItemTxt, noPicsVids, progressBar,
                    coordinatorLayout, tapToImport);
        }
        // getResourceName turns the numeric ID into its full package:type/entry name for the
        // message. An ID with no resource name would throw Resources.NotFoundException instead.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
