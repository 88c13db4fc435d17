package callback;

/**
 * Run by evnemex.mvp.BaseController.withView with the controller's view, only while the view is there.
 */
public interface ViewCallback<VC> {
    void onView(VC view);
}
