/*
 * Tracks the browser's current directory and whether root view, the list of storage roots, is
 * showing. It starts at the external storage directory in root view. setRoots installs the roots
 * and resets to the first one in root view, and navigateTo enters any existing directory.
 * navigateUp climbs to the parent until the current path equals a root's path, then switches to
 * root view instead of climbing further. setRoots must be called before navigateUp, because the
 * root check throws while no list is set.
 */
package com.evsatro.files;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

public final class PathNavigator {
    private File currentDir;
    /**
     * True while root view is showing; currentDir still holds a directory then, which callers may
     * list or check.
     */
    private boolean atRoot;
    private ArrayList<File> rootList;

    public final boolean isAtRoot() {
        return this.atRoot;
    }

    public final void navigateTo(File dirPath) {
        Intrinsics.checkParameterIsNotNull(dirPath, "dirPath");
        if(dirPath.exists()) {
            this.atRoot = false;
            // Existence is the only check, so a plain file can become the current directory.
            this.currentDir = dirPath;
        }
    }

    public final void navigateUp() {
        // Roots are matched by path string: with current "/storage/emulated/0" and that root set,
        // the flag turns true and currentDir stays put.
        if(this.isRoot(this.currentDir)) {
            this.atRoot = true;
        } else {
            File parent = this.currentDir.getParentFile();
            if(parent == null) {
                // The file system root has no parent: switch to root view as from a root.
                this.atRoot = true;
            } else if(parent.exists()) {
                Intrinsics.checkExpressionValueIsNotNull(parent, "parent");
                // A parent that does not exist leaves the state unchanged.
                this.currentDir = parent;
            }
        }

    }

    public final void setRoots(ArrayList<File> rootList) {
        File dir;
        Intrinsics.checkParameterIsNotNull(rootList, "rootList");
        this.rootList = rootList;
        this.atRoot = true;

        // With no roots, the external storage directory becomes the current directory, yet isRoot
        // can then match nothing.
        if(rootList.isEmpty()) {
            dir = Environment.getExternalStorageDirectory();
            Intrinsics.checkExpressionValueIsNotNull(dir, "Environment.getExternalStorageDirectory()");
        } else {
            Object first = rootList.get(0);
            Intrinsics.checkExpressionValueIsNotNull(first, "rootList[0]");
            dir = (File)first;
        }

        this.currentDir = dir;
    }

    public final File getCurrentDir() {
        return this.currentDir;
    }

    private final boolean isRoot(File dir) {
        ArrayList<File> roots = this.rootList;
        if (roots == null) {
            // Throws a NullPointerException when setRoots has not yet been called.
            Intrinsics.throwNpe();
        }

        Iterator<File> iterator = roots.iterator();

        while(iterator.hasNext()) {
            File r = (File)iterator.next();
            if(Intrinsics.areEqual(r.getPath(), dir.getPath())) {
                return true;
            }
        }

        return false;
    }

    public PathNavigator() {
        File dir = Environment.getExternalStorageDirectory();
        Intrinsics.checkExpressionValueIsNotNull(dir, "Environment.getExternalStorageDirectory()");
        this.currentDir = dir;
        this.atRoot = true;
    }
}
