/*
 * Configures the shared cloud picker for choosing files: the button and title text come from
 * string resources, and folder mode is off.
 */
package com.evsatro.evsatro.ui.files.activity;

import android.view.View;

import com.telkomsel.cloudmax.R;

import java.util.HashMap;

public final class SelectCloudFilesActivity extends BaseSelectCloudActivity {
    private HashMap viewCache9;

    @Override
    public String getDefaultButtonText() {
        return getString(R.string.files__action__addFiles);
    }

    @Override
    public String getDefaultTitle() {
        return getString(R.string.common__action__selectFiles);
    }

    @Override
    public boolean isFolderMode() {
        return false;
    }

    @Override
    public View findCachedView(int i) {
        // The map is created on the first lookup, and each view id is then searched once and
        // served from the map. A null result is searched again on the next call, because get
        // cannot tell it apart from a miss.
        if (this.viewCache9 == null) {
            this.viewCache9 = new HashMap();
        }
        View view = (View) this.viewCache9.get(Integer.valueOf(i));
        if (view != null) {
            return view;
        }
        View findViewById = findViewById(i);
        this.viewCache9.put(Integer.valueOf(i), findViewById);
        return findViewById;
    }
}
