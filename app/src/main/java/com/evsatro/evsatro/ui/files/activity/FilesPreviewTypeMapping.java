/*
 * Maps each PreviewType constant's ordinal to a case number (MEDIA 1, AUDIO 2, DOC 3) so that a
 * switch on a PreviewType can branch on an int. Any constant not set here keeps the array default
 * of 0.
 */
package com.evsatro.evsatro.ui.files.activity;

public final class FilesPreviewTypeMapping {
    public static final int[] $SwitchMap$com$evsatro$evsatro$ui$files$activity$FilesPreviewActivity$PreviewType = new int[FilesPreviewActivity.PreviewType.values().length];

    static {
        $SwitchMap$com$evsatro$evsatro$ui$files$activity$FilesPreviewActivity$PreviewType[FilesPreviewActivity.PreviewType.MEDIA.ordinal()] = 1;
        $SwitchMap$com$evsatro$evsatro$ui$files$activity$FilesPreviewActivity$PreviewType[FilesPreviewActivity.PreviewType.AUDIO.ordinal()] = 2;
        $SwitchMap$com$evsatro$evsatro$ui$files$activity$FilesPreviewActivity$PreviewType[FilesPreviewActivity.PreviewType.DOC.ordinal()] = 3;
    }
}
