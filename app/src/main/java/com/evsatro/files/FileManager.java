/*
 * Keeps a Context and a FileListProvider in static fields and exposes them through the Companion
 * facade. initialize stores the context and installs a new provider. Every listing and state query
 * on the facade then checks that the provider exists and delegates to it. The facade holds no
 * state of its own, so all callers share the one provider and its position.
 */
package com.evsatro.files;

import android.content.Context;

import java.io.File;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Static holder for one context and one provider. Companion is the entry point, and initialize
 * must run before any listing call.
 */
public final class FileManager {

    /**
     * Written through setContext; read by FileListProvider whenever it needs a Context.
     */
    public static Context appContext;

    /**
     * Null until initialize or setProvider runs; the facade's calls throw while it is null.
     */
    private static FileListProvider provider;

    /**
     * The only Facade instance callers reach, created through the private constructor.
     */
    public static final Facade Companion = new FileManager.Facade();

    public static final Context getAppContext() {
        return appContext;
    }

    /**
     * Accepts null, unlike Facade.setContext, so this route can clear the context.
     */
    public static final void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * Replacing the provider drops whatever navigation state the old one held.
     */
    public static final void setProvider(FileListProvider listProvider) {
        provider = listProvider;
    }

    public static final FileListProvider getProvider() {
        // Returns null before initialize; the facade methods turn that into an exception, but this
        // getter does not.
        return provider;
    }

    public static final class Facade {
        /**
         * Throws UninitializedPropertyAccessException until setContext or initialize has stored a
         * context.
         */
        public final Context getContext() {
            // The check is needed because appContext is a public field that setAppContext or a
            // direct write can leave null.
            Context context = getAppContext();
            if(context == null) {
                Intrinsics.throwUninitializedPropertyAccessException("context");
            }

            return context;
        }

        public final void setContext(Context context) {
            // Rejects a null context with an exception, so this route never stores null.
            Intrinsics.checkParameterIsNotNull(context, "<set-?>");
            setAppContext(context);
        }

        /**
         * Each call replaces the provider, so navigation state from earlier calls is discarded.
         */
        public final void initialize(Context ctx) {
            Intrinsics.checkParameterIsNotNull(ctx, "ctx");
            // The context is stored before the provider is created, so a provider that reads
            // FileManager.appContext finds it already set.
            this.setContext(ctx);
            FileManager.setProvider(new FileListProvider());
        }

        /**
         * Like the delegates below, this throws UninitializedPropertyAccessException
         * ("fsContentProvider") before initialize. All of them share one provider, so navigation
         * persists between calls.
         */
        public final List<FileEntry> listRoots() {
            FileListProvider listProvider = FileManager.getProvider();
            if(listProvider == null) {
                Intrinsics.throwUninitializedPropertyAccessException("fsContentProvider");
            }

            return listProvider.listRoots();
        }

        public final List<FileEntry> listDirectory(File target) {
            // A null target is rejected before the provider is checked.
            Intrinsics.checkParameterIsNotNull(target, "target");
            FileListProvider listProvider = FileManager.getProvider();
            if(listProvider == null) {
                Intrinsics.throwUninitializedPropertyAccessException("fsContentProvider");
            }

            return listProvider.listDirectory(target);
        }

        public final List<FileEntry> navigateUpAndList() {
            FileListProvider listProvider = FileManager.getProvider();
            if(listProvider == null) {
                Intrinsics.throwUninitializedPropertyAccessException("fsContentProvider");
            }

            return listProvider.navigateUpAndList();
        }

        public final List<FileEntry> listCurrentDir() {
            FileListProvider listProvider = FileManager.getProvider();
            if(listProvider == null) {
                Intrinsics.throwUninitializedPropertyAccessException("fsContentProvider");
            }

            return listProvider.listCurrentDir();
        }

        public final List<FileEntry> listMediaFiles() {
            FileListProvider listProvider = FileManager.getProvider();
            if(listProvider == null) {
                Intrinsics.throwUninitializedPropertyAccessException("fsContentProvider");
            }

            return listProvider.listMediaFiles();
        }

        public final boolean canWriteCurrentDir() {
            FileListProvider listProvider = FileManager.getProvider();
            if(listProvider == null) {
                Intrinsics.throwUninitializedPropertyAccessException("fsContentProvider");
            }

            return listProvider.canWriteCurrentDir();
        }

        public final boolean isAtRoot() {
            FileListProvider listProvider = FileManager.getProvider();
            if(listProvider == null) {
                Intrinsics.throwUninitializedPropertyAccessException("fsContentProvider");
            }

            return listProvider.isAtRoot();
        }

        public final File currentFolder() {
            FileListProvider listProvider = FileManager.getProvider();
            if(listProvider == null) {
                Intrinsics.throwUninitializedPropertyAccessException("fsContentProvider");
            }

            return listProvider.currentFolder();
        }

        private Facade() {
        }

        /**
         * Public constructor taking a marker argument it ignores; it only runs the private
         * constructor.
         */
        public Facade(DefaultConstructorMarker marker) {
            this();
        }
    }
}
