/*
 * Provides shared sort orders for FileItem lists. Each public method returns a singleton
 * Comparator whose compare delegates to a private helper on INSTANCE. Every order except the
 * unsorted one first places directories before files and only then compares the chosen key. Name
 * and icon type sort ascending, while modification time and size sort descending, so the newest or
 * largest item comes first.
 */
package com.evsatro.cloudikefiles.core.browser;

import com.evsatro.cloudikefiles.core.dto.FileItem;

import java.util.Comparator;

public final class FileComparators {
    public static final FileComparators INSTANCE = new FileComparators();

    private FileComparators() {
    }

    /**
     * Does not compare items at all
     */
    public final Comparator<FileItem> unsortedComparator() { return UnsortedComparator.INSTANCE; }

    /**
     * Compare about item name
     */
    public final Comparator<FileItem> nameComparator() { return NameComparator.INSTANCE; }

    /**
     * Compare about item icon type
     */
    public final Comparator<FileItem> iconTypeComparator() { return IconTypeComparator.INSTANCE; }

    /**
     * Compare by item modification time (see {@link FileItem#getModifiedAt})
     */
    public final Comparator<FileItem> modifiedAtComparator() { return ModifiedAtComparator.INSTANCE; }

    /**
     * Compare item size
     */
    public final Comparator<FileItem> sizeComparator() { return SizeComparator.INSTANCE; }

    /**
     * Returns -1 when only o1 is a directory, 1 when only o2 is, and 0 when both or neither are;
     * e.g. a folder against a file gives -1, so the folder sorts first.
     */
    private final int compareFoldersFirst(FileItem o1, FileItem o2) {
        if ((o1.isDirectory() && o2.isDirectory()) || (!o1.isDirectory() && !o2.isDirectory())) {
            return 0;
        } else if (o1.isDirectory() && !o2.isDirectory()) {
            return -1;
        } else {
            return 1;
        }
    }

    /**
     * Always 0, so a stable sort such as List.sort leaves the input order unchanged.
     */
    private final int compareAsEqual(FileItem o1, FileItem o2) {
        return 0;
    }

    private final int compareByName(FileItem o1, FileItem o2) {
        int diff = compareFoldersFirst(o1, o2);
        if (diff != 0) {
            return diff;
        }
        // String.compareTo compares UTF-16 code units and is case-sensitive, so "Zeta" sorts
        // before "alpha".
        return o1.getName().compareTo(o2.getName());
    }

    private final int compareByIconType(FileItem o1, FileItem o2) {
        int diff = compareFoldersFirst(o1, o2);
        if (diff != 0) {
            return diff;
        }
        return o1.getIconType().compareTo(o2.getIconType());
    }

    private final int compareModifiedAt(FileItem o1, FileItem o2) {
        int diff = compareFoldersFirst(o1, o2);
        if (diff != 0) {
            return diff;
        }
        // The arguments are swapped to put the newest first: with o1 at 100 and o2 at 200,
        // Long.compare(200, 100) is positive, so o2 comes first.
        return Long.compare(o2.getModifiedAt(), o1.getModifiedAt());
    }

    private final int compareBySize(FileItem o1, FileItem o2) {
        int diff = compareFoldersFirst(o1, o2);
        if (diff != 0) {
            return diff;
        }
        // Swapped like modification time, so larger items come first; Long.compare returns -1, 0
        // or 1 with no subtraction that could overflow.
        return Long.compare(o2.getSize(), o1.getSize());
    }

    /**
     * Stateless singletons; each compare goes through FileComparators.INSTANCE, so the
     * folder-first rule lives in one place.
     */
    private static final class UnsortedComparator<T> implements Comparator<FileItem> {
        public static final UnsortedComparator INSTANCE = new UnsortedComparator();

        UnsortedComparator() {}

        @Override
        public final int compare(FileItem o, FileItem o2) {
            return FileComparators.INSTANCE.compareAsEqual(o, o2);
        }
    }

    private static final class NameComparator<T> implements Comparator<FileItem> {
        public static final NameComparator INSTANCE = new NameComparator();

        NameComparator() {}

        @Override
        public final int compare(FileItem o, FileItem o2) {
            return FileComparators.INSTANCE.compareByName(o, o2);
        }
    }

    private static final class IconTypeComparator<T> implements Comparator<FileItem> {
        public static final IconTypeComparator INSTANCE = new IconTypeComparator();

        IconTypeComparator() {}

        @Override
        public final int compare(FileItem o, FileItem o2) {
            return FileComparators.INSTANCE.compareByIconType(o, o2);
        }
    }

    private static final class ModifiedAtComparator<T> implements Comparator<FileItem> {
        public static final ModifiedAtComparator INSTANCE = new ModifiedAtComparator();

        ModifiedAtComparator() {}

        @Override
        public final int compare(FileItem o, FileItem o2) {
            return FileComparators.INSTANCE.compareModifiedAt(o, o2);
        }
    }

    private static final class SizeComparator<T> implements Comparator<FileItem> {
        public static final SizeComparator INSTANCE = new SizeComparator();

        SizeComparator() {}

        @Override
        public final int compare(FileItem o, FileItem o2) {
            return FileComparators.INSTANCE.compareBySize(o, o2);
        }
    }
}
