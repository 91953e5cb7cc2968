package com.galdaro.information.Activities;

import androidx.fragment.app.Fragment;

/**
 * Base of the screens that download and parse content. AppUtils reports back through it.
 */
public abstract class ParserActivity extends Fragment {

    /**
     * A navigation this screen started failed: HTTP error, I/O error or no browser.
     */
    public abstract void onFailedDownload();

    /**
     * A link inside this screen's text was tapped; screens that show a loading state override it.
     */
    public void initLoadingView() {
    }
}
