/*
 * Supplier behind PhotosHelper's lazy item spacing. It reads the albums list spacing dimension in
 * pixels from the app resources when it is first needed.
 */
package com.evsatro.evsatro.ui.photos.helper;

import com.evsatro.evsatro.App;
import com.telkomsel.cloudmax.R;

import kotlin.jvm.functions.Function0;

final class ItemSpacingProvider implements Function0<Integer> {
    public static final ItemSpacingProvider INSTANCE = new ItemSpacingProvider();

    ItemSpacingProvider() {
    }

    @Override
    public Integer invoke() {
        return Integer.valueOf(getSpacing());
    }

    public final int getSpacing() {
        return App.getInstance().getResources().getDimensionPixelSize(R.dimen.albums_photo_items_list_space);
    }
}
