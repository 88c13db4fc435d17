// Stand-in for AppIntro's SlidePolicy (com.github.appintro), which is not served here: a slide that
// may refuse to let the user move on.
package com.github.appintro;

public interface SlidePolicy {
    /** Whether the user may leave this slide forward. */
    boolean isPolicyRespected();

    /** Called when the user asked for the next slide while the policy was not respected. */
    void onUserIllegallyRequestedNextPage();
}
