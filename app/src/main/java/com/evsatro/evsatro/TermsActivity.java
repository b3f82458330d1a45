/*
 * Web view screen for the legal and privacy page. The URL comes from a string resource, and the
 * action bar title comes from the "title" intent extra, or a default string when that extra is
 * absent. View lookups by id are memoized in a lazily created map.
 */
package com.evsatro.evsatro;

import android.os.Bundle;
import android.view.View;

import com.telkomsel.cloudmax.R;

import java.util.HashMap;

public final class TermsActivity extends WebViewBaseActivity {
    public static final Companion Companion = new Companion();

    @Override
    protected String getUrl() {
        String url = this.getString(R.string.terms__legalAndPrivacy__url);
        return url;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStateHolderInstance();
    }

    private final void setStateHolderInstance() {
        String extraTitle = this.getIntent().getStringExtra("title");
        String title;
        if (extraTitle == null) {
            title = this.getString(R.string.terms__termsAndPolicy__title);
        } else {
            title = extraTitle;
        }

        this.setupActionBar(title);
    }

    // Views already looked up, by id
    private HashMap viewCache;

    /**
     * Lookups are keyed by the boxed id. A null result is stored too, but get still returns null
     * for it, so findViewById runs again on the next call.
     */
    @Override
    public View findViewCached(int id) {
        if(viewCache==null) viewCache = new HashMap();
        View view = (View)viewCache.get(id);
        if(view==null) {
            view = this.findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
