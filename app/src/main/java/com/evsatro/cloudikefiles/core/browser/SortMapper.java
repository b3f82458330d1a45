/*
 * Sorts each listing emitted by FileBrowser.listDirectory with the comparator of the chosen
 * SortOrder. sortedWith returns a new list and leaves the emitted one untouched. The sort is
 * stable, so equal items keep their order.
 */
package com.evsatro.cloudikefiles.core.browser;

import com.evsatro.cloudikefiles.core.dto.FileItem;

import io.reactivex.functions.Function;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

final class SortMapper<T, R> implements Function<List<FileItem>, List<FileItem>> {
    final FileBrowser.SortOrder sort;

    @Override
    public final List<FileItem> apply(List<FileItem> list) {
        Intrinsics.checkParameterIsNotNull(list, "it");
        return CollectionsKt.sortedWith((Iterable) list, this.sort.getComparator());
    }

    SortMapper(FileBrowser.SortOrder sortOrder) {
        this.sort = sortOrder;
    }
}
