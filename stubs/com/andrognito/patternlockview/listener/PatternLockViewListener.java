/*
 * Stand-in for the PatternLockView library, which no registry here serves: written from this
 * app's calls. Told as a pattern is drawn on a PatternLockView.
 */
package com.andrognito.patternlockview.listener;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public interface PatternLockViewListener {

    void onStarted();

    void onProgress(List<PatternLockView.Dot> progressPattern);

    /**
     * The list is the view's own and is emptied when the pattern is cleared.
     */
    void onComplete(List<PatternLockView.Dot> pattern);

    void onCleared();
}
