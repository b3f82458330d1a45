package com.evsatro.evsatro.ui.photos.albums.create;

import com.evsatro.cloudikephotos.core.data.dto.PhotoItem;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

// Default click handler that ignores the clicked item
final class DeletePhotoAdapter$1 extends Lambda implements Function1 {
    /**
     * One shared instance is enough because the handler holds no state.
     */
    public static final DeletePhotoAdapter$1 INSTANCE;

    @Override
    public Object invoke(Object o) {
        onItemClick((PhotoItem) o);
        return Unit.INSTANCE;
    }

    DeletePhotoAdapter$1() {
        super(1);
    }

    public final void onItemClick(PhotoItem it) {
        // The handler does nothing, but passing it a null item still throws.
        Intrinsics.checkNotNullParameter(it, "it");
    }

    static {
        INSTANCE = new DeletePhotoAdapter$1();
    }
}
