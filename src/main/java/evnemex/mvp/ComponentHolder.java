/*
 * Builds and wires one component from a factory. The constructor inflates the view with the
 * context's LayoutInflater, then creates the controller, then attaches the view to it. The order
 * matters because attachView needs the controller to exist. A null result from either factory
 * method raises a NullPointerException whose message starts with the calling class's name.
 */
package evnemex.mvp;

import android.content.Context;
import android.view.LayoutInflater;

public class ComponentHolder<VC extends ViewHolder, CC extends BaseController<VC>> implements ComponentFactory<VC, CC>
{
    private final ComponentFactory<VC, CC> factory;
    private CC controller;
    private VC view;
    
    private ComponentHolder(final ComponentFactory<VC, CC> factory, final Context context) {
        this.factory = factory;
        this.view = this.createView(LayoutInflater.from(context));
        this.controller = this.createController();
        this.attachView(this.view);
    }
    
    private void requireNonNull(final Object obj, String message) {
        if (obj == null) {
            // The prefix names the class that triggered the failure, making the message more
            // useful than a frame inside this package.
            final String findCallerClassName = findCallerClassName();
            final StringBuilder sb = new StringBuilder();
            sb.append(findCallerClassName);
            sb.append(message);
            message = sb.toString();
            throw new NullPointerException(message);
        }
    }
    
    public static <VC extends ViewHolder, CC extends BaseController<VC>> ComponentHolder<VC, CC> create(final ComponentFactory<VC, CC> componentFactory, final Context context) {
        return new ComponentHolder<VC, CC>(componentFactory, context);
    }
    
    // Name of the first class on the stack outside this package, for error messages
    private String findCallerClassName() {
        final StackTraceElement[] stackTrace = new Exception().getStackTrace();
        final String name = this.getClass().getPackage().getName();
        for (final StackTraceElement stackTraceElement : stackTrace) {
            // The frames belonging to this package are passed over by matching the package name
            // inside the class name. The first other frame gives the prefix, and an empty string
            // is used if none is found.
            if (!stackTraceElement.getClassName().contains(name)) {
                final StringBuilder sb = new StringBuilder();
                sb.append(stackTraceElement.getClassName());
                sb.append(":");
                return sb.toString();
            }
        }
        return "";
    }
    
    @Override
    public VC createView(final LayoutInflater layoutInflater) {
        final VC view = this.factory.createView(layoutInflater);
        this.requireNonNull(view, "createViewComponent method can't return null");
        return view;
    }
    
    @Override
    public CC createController() {
        final CC controller = this.factory.createController();
        this.requireNonNull(controller, "createControllerComponent method can't return null");
        return controller;
    }
    
    public CC getController() {
        return this.controller;
    }
    
    public VC getView() {
        return this.view;
    }
    
    /**
     * It replaces whatever view the controller held, but the holder's own view field is not
     * changed.
     */
    public void attachView(final VC vc) {
        this.controller.setView(vc);
    }
}
