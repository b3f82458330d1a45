/*
 * Realm record mapping one remote path to the folder that holds its cached copy, plus a version
 * string. Fields are reached through overridable accessors, so a RealmObjectProxy subclass can
 * supply stored values. The named getters throw when a value was never set, and the setters reject
 * null.
 */
package com.evsatro.cloudikefiles.core.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.internal.RealmObjectProxy;
import io.realm.s;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Rows are stored under the name FileCacheModel, not under the Java class name.
 */
@RealmClass(name = "FileCacheModel")
public class CacheInfo extends RealmObject implements s {
    public static final Companion Companion = new Companion(null);
    /**
     * The primary key allows at most one record per remote path, which lets invalidate rely on
     * findFirst.
     */
    @PrimaryKey
    public String path;
    public String cachePath;
    public String version;

    @Override
    public String K_() {
        return this.cachePath;
    }

    @Override
    public String d() {
        return this.path;
    }

    public CacheInfo() {
        // A managed proxy gets its Realm context before any field is touched. A plain new
        // CacheInfo() stays unmanaged.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public final String getPath() {
        String value = d();
        // A null here means the value was never set, so this throws
        // UninitializedPropertyAccessException instead of returning null. getCachePath and
        // getVersion do the same.
        if (value == null) {
            Intrinsics.throwUninitializedPropertyAccessException("path");
        }
        return value;
    }

    public final void setPath(String path2) {
        Intrinsics.checkNotNullParameter(path2, "<set-?>");
        d(path2);
    }

    public final String getCachePath() {
        String value = K_();
        if (value == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cachePath");
        }
        return value;
    }

    public final void setCachePath(String cachePath2) {
        Intrinsics.checkNotNullParameter(cachePath2, "<set-?>");
        e(cachePath2);
    }

    public final String getVersion() {
        String value = f();
        if (value == null) {
            Intrinsics.throwUninitializedPropertyAccessException("version");
        }
        return value;
    }

    public final void setVersion(String version2) {
        Intrinsics.checkNotNullParameter(version2, "<set-?>");
        f(version2);
    }

    @Override
    public void d(String str) {
        this.path = str;
    }

    @Override
    public void e(String str) {
        this.cachePath = str;
    }

    @Override
    public String f() {
        return this.version;
    }

    @Override
    public void f(String str) {
        this.version = str;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker gVar) {
            this();
        }
    }
}
