/*
 * Pairs a media type with the content Uri that items of that type come from, as an immutable value
 * with null-safe equality and hashing over both fields.
 */
package com.evsatro.cloudikephotos.core.timeline.bucket;

import android.net.Uri;

import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity;

import kotlin.jvm.internal.Intrinsics;

public final class MediaCollection {

    private final PhotoAttrEntity.MediaType mediaType;

    private final Uri mediaUri;

    public MediaCollection(PhotoAttrEntity.MediaType mediaType, Uri mediaUri) {
        this.mediaType = mediaType;
        this.mediaUri = mediaUri;
    }

    public final PhotoAttrEntity.MediaType getMediaType() {
        return this.mediaType;
    }

    public final Uri getMediaUri() {
        return this.mediaUri;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof MediaCollection) {
                MediaCollection collection = (MediaCollection) other;
                if (Intrinsics.areEqual(this.mediaType, collection.mediaType) && Intrinsics.areEqual(this.mediaUri, collection.mediaUri)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Computes 31 * hash(mediaType) + hash(mediaUri), using 0 for a null part; e.g. both parts
     * null gives 0.
     */
    @Override
    public int hashCode() {
        PhotoAttrEntity.MediaType type = this.mediaType;
        int uriHash = 0;
        int result;
        if (type != null) {
            result = type.hashCode();
        } else {
            result = 0;
        }

        result *= 31;
        Uri uri = this.mediaUri;
        if (uri != null) {
            uriHash = uri.hashCode();
        }

        return result + uriHash;
    }

    /**
     * The printed label is MediaTypeContainer rather than the class name, so log searches must use
     * that prefix.
     */
    @Override
    public String toString() {
        return "MediaTypeContainer(mediaType=" + this.mediaType + ", mediaUri=" + this.mediaUri + ")";
    }


}
