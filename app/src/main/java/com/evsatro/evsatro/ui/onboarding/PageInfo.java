/*
 * Immutable value holding an onboarding page's title, subtitle and image resource id, with equals,
 * hashCode and toString computed over all three fields.
 */
package com.evsatro.evsatro.ui.onboarding;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PageInfo {

    private final int imgResId;

    private final String subtitle;

    private final String title;

    public final String getTitle() {
        return this.title;
    }

    public final String getSubtitle() {
        return this.subtitle;
    }

    public final int getImgResId() {
        return this.imgResId;
    }

    /**
     * Mask 7 sets all three bits, so every field takes its default: null title, null subtitle and
     * image id 0.
     */
    public PageInfo() {
        this(null, null, 0, 7, null);
    }

    public PageInfo(String str, String str2, int i) {
        this.title = str;
        this.subtitle = str2;
        this.imgResId = i;
    }

    // Bits of the mask mark arguments that take their default value.
    public PageInfo(String str, String str2, int i, int i2, DefaultConstructorMarker marker) {
        // Bit 1 defaults the title, bit 2 the subtitle and bit 4 the image id; for example, mask 6
        // keeps str but uses a null subtitle and id 0.
        this((i2 & 1) != 0 ? null : str, (i2 & 2) != 0 ? null : str2, (i2 & 4) != 0 ? 0 : i);
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof PageInfo) {
                PageInfo pageInfo = (PageInfo) obj;
                // Intrinsics.areEqual treats two null strings as equal, so two default pages are
                // equal.
                if (Intrinsics.areEqual((Object) this.title, (Object) pageInfo.title) && Intrinsics.areEqual((Object) this.subtitle, (Object) pageInfo.subtitle)) {
                    if (this.imgResId == pageInfo.imgResId) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    public int hashCode() {
        String str = this.title;
        int i = 0;
        // Combines the fields with multiplier 31, counting a null string as 0; with both strings
        // null and id 5, the result is ((0*31)+0)*31+5 = 5.
        int hashCode = (str != null ? str.hashCode() : 0) * 31;
        String str2 = this.subtitle;
        if (str2 != null) {
            i = str2.hashCode();
        }
        return ((hashCode + i) * 31) + this.imgResId;
    }

    public String toString() {
        return "PageInfo(title=" + this.title + ", subtitle=" + this.subtitle + ", imgResId=" + this.imgResId + ")";
    }
}
