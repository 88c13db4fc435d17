// Stand-in for AppIntro's SlideSelectionListener (com.github.appintro), which is not served here.
package com.github.appintro;

public interface SlideSelectionListener {
    void onSlideSelected();

    void onSlideDeselected();
}
