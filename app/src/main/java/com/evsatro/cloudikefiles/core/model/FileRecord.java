/*
 * Stores, for one remote entry, its path, parent path, name, MIME type, folder flag, hash, ETag,
 * owner, three URLs, size, timestamps, remote id, revision and server name. Each field has a
 * getter and a setter accessor named by a letter, and the named getters and setters wrap them. A
 * RealmObjectProxy subclass gets its Realm context in the constructor before any field is read.
 */
package com.evsatro.cloudikefiles.core.model;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.w;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Realm model for one remote file or folder. path, parentPath, mimeType and name are public, and
 * the other fields are private.
 */
public class FileRecord extends RealmObject implements w {
    public static final Companion Companion = new Companion(null);
    public String path;
    public String parentPath;
    public String mimeType;
    public String name;
    private boolean folder;
    private String hash;
    private String etag;
    private String ownerId;
    private String previewUrl;
    private String thumbnailUrl;
    private String downloadUrl;
    private long size;
    private long createdAt;
    private long modifiedAt;
    private long syncedAt;
    private String remoteId;
    private long revision;
    private String serverName;

    /**
     * The uppercase accessors A() to H() read the later fields, from downloadUrl to serverName,
     * and have no setter overloads.
     */
    @Override
    public String A() {
        return this.downloadUrl;
    }

    @Override
    public long B() {
        return this.size;
    }

    @Override
    public long C() {
        return this.createdAt;
    }

    @Override
    public long D() {
        return this.modifiedAt;
    }

    @Override
    public long E() {
        return this.syncedAt;
    }

    @Override
    public String F() {
        return this.remoteId;
    }

    @Override
    public long G() {
        return this.revision;
    }

    @Override
    public String H() {
        return this.serverName;
    }

    /**
     * The lowercase setters are overloaded by argument type. b(boolean) sets folder; f to j with a
     * long set size, createdAt, modifiedAt, syncedAt and revision in that order; m to x with a
     * String set path through serverName.
     */
    @Override
    public void b(boolean z) {
        this.folder = z;
    }

    @Override
    public void f(long j) {
        this.size = j;
    }

    @Override
    public void g(long j) {
        this.createdAt = j;
    }

    @Override
    public void h(long j) {
        this.modifiedAt = j;
    }

    @Override
    public void i(long j) {
        this.syncedAt = j;
    }

    @Override
    public void j(long j) {
        this.revision = j;
    }

    @Override
    public void m(String str) {
        this.path = str;
    }

    @Override
    public void n(String str) {
        this.parentPath = str;
    }

    @Override
    public void o(String str) {
        this.mimeType = str;
    }

    @Override
    public void p(String str) {
        this.name = str;
    }

    /**
     * q() reads path, while q(String) writes hash. The same shift holds for r, s, t, u, v, w and
     * x, so a getter and setter sharing a letter never name the same field.
     */
    @Override
    public String q() {
        return this.path;
    }

    @Override
    public void q(String str) {
        this.hash = str;
    }

    @Override
    public String r() {
        return this.parentPath;
    }

    @Override
    public void r(String str) {
        this.etag = str;
    }

    @Override
    public String s() {
        return this.mimeType;
    }

    @Override
    public void s(String str) {
        this.ownerId = str;
    }

    @Override
    public String t() {
        return this.name;
    }

    @Override
    public void t(String str) {
        this.previewUrl = str;
    }

    @Override
    public void u(String str) {
        this.thumbnailUrl = str;
    }

    /**
     * Returns the folder flag as a boolean, while u(String) sets thumbnailUrl.
     */
    @Override
    public boolean u() {
        return this.folder;
    }

    @Override
    public String v() {
        return this.hash;
    }

    @Override
    public void v(String str) {
        this.downloadUrl = str;
    }

    @Override
    public String w() {
        return this.etag;
    }

    @Override
    public void w(String str) {
        this.remoteId = str;
    }

    @Override
    public String x() {
        return this.ownerId;
    }

    @Override
    public void x(String str) {
        this.serverName = str;
    }

    @Override
    public String y() {
        return this.previewUrl;
    }

    @Override
    public String z() {
        return this.thumbnailUrl;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker gVar) {
            this();
        }
    }

    /**
     * A managed proxy receives its Realm context here, and a record built with new stays
     * unmanaged.
     */
    public FileRecord() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Only path and name have null-checked getters. parentPath and mimeType have setters only and
     * are read through r() and s().
     */
    public final String getPath() {
        String value = q();
        if (value == null) {
            Intrinsics.throwUninitializedPropertyAccessException("path");
        }
        return value;
    }

    public final void setPath(String path2) {
        Intrinsics.checkNotNullParameter(path2, "<set-?>");
        m(path2);
    }

    /**
     * Like setPath and setName, these reject null. parentPath and mimeType can be set to null only
     * through n(String) and o(String).
     */
    public final void setParentPath(String parentPath2) {
        Intrinsics.checkNotNullParameter(parentPath2, "<set-?>");
        n(parentPath2);
    }

    public final void setMimeType(String mimeType2) {
        Intrinsics.checkNotNullParameter(mimeType2, "<set-?>");
        o(mimeType2);
    }

    public final String getName() {
        String value = t();
        if (value == null) {
            Intrinsics.throwUninitializedPropertyAccessException("name");
        }
        return value;
    }

    public final void setName(String name2) {
        Intrinsics.checkNotNullParameter(name2, "<set-?>");
        p(name2);
    }

    public final void setFolder(boolean folder2) {
        b(folder2);
    }

    public final boolean isFolder() {
        return u();
    }

    /**
     * hash, etag, ownerId and the three URLs have plain getters and setters with no null check, so
     * a record can hold and return null for any of them.
     */
    public final String getHash() {
        return v();
    }

    public final void setHash(String hash2) {
        q(hash2);
    }

    public final String getEtag() {
        return w();
    }

    public final void setEtag(String etag2) {
        r(etag2);
    }

    public final String getOwnerId() {
        return x();
    }

    public final void setOwnerId(String ownerId2) {
        s(ownerId2);
    }

    public final String getPreviewUrl() {
        return y();
    }

    public final void setPreviewUrl(String previewUrl2) {
        t(previewUrl2);
    }

    public final String getThumbnailUrl() {
        return z();
    }

    public final void setThumbnailUrl(String thumbnailUrl2) {
        u(thumbnailUrl2);
    }

    public final String getDownloadUrl() {
        return A();
    }

    public final void setDownloadUrl(String downloadUrl2) {
        v(downloadUrl2);
    }

    /**
     * The long fields start at 0 until set, so 0 from getSize or a timestamp getter stands both
     * for an unset value and a real zero.
     */
    public final long getSize() {
        return B();
    }

    public final void setSize(long size2) {
        f(size2);
    }

    public final void setCreatedAt(long createdAt2) {
        g(createdAt2);
    }

    public final long getCreatedAt() {
        return C();
    }

    public final void setModifiedAt(long modifiedAt2) {
        h(modifiedAt2);
    }

    public final long getModifiedAt() {
        return D();
    }

    public final void setSyncedAt(long syncedAt2) {
        i(syncedAt2);
    }

    public final long getSyncedAt() {
        return E();
    }

    /**
     * remoteId and serverName are nullable in the same way as hash, and revision starts at 0 like
     * the other long fields.
     */
    public final void setRemoteId(String remoteId2) {
        w(remoteId2);
    }

    public final String getRemoteId() {
        return F();
    }

    public final void setRevision(long revision2) {
        j(revision2);
    }

    public final long getRevision() {
        return G();
    }

    public final void setServerName(String serverName2) {
        x(serverName2);
    }

    public final String getServerName() {
        return H();
    }

    /**
     * Returns null for a record whose parentPath was never set, and getMimeType does the same for
     * mimeType, even though their setters refuse null.
     */
    public final String getParentPath() {
        return r();
    }

    public final String getMimeType() {
        return s();
    }
}
