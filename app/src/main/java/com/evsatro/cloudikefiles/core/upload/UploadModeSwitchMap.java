/*
 * Holds two identical tables indexed by OverwriteMode ordinal that map NOT_OVERWRITE to 1,
 * OVERWRITE to 2 and UPDATE to 3. A switch over a mode can then use fixed case numbers that do not
 * depend on the enum's declaration order.
 */
package com.evsatro.cloudikefiles.core.upload;

public final class UploadModeSwitchMap {
    /**
     * Sized from values(), so any mode other than the three set below reads as 0.
     */
    public static final int[] $SwitchMap$com$evsatro$cloudikefiles$core$upload$FileUploader$OverwriteMode = new int[FileUploader.OverwriteMode.values().length];
    public static final int[] $SwitchMap$com$evsatro$cloudikefiles$core$upload$FileUploader$OverwriteMode$;

    static {
        $SwitchMap$com$evsatro$cloudikefiles$core$upload$FileUploader$OverwriteMode[FileUploader.OverwriteMode.NOT_OVERWRITE.ordinal()] = 1;
        $SwitchMap$com$evsatro$cloudikefiles$core$upload$FileUploader$OverwriteMode[FileUploader.OverwriteMode.OVERWRITE.ordinal()] = 2;
        $SwitchMap$com$evsatro$cloudikefiles$core$upload$FileUploader$OverwriteMode[FileUploader.OverwriteMode.UPDATE.ordinal()] = 3;
        // This second table is filled with exactly the same numbers as the first.
        $SwitchMap$com$evsatro$cloudikefiles$core$upload$FileUploader$OverwriteMode$ = new int[FileUploader.OverwriteMode.values().length];
        $SwitchMap$com$evsatro$cloudikefiles$core$upload$FileUploader$OverwriteMode$[FileUploader.OverwriteMode.NOT_OVERWRITE.ordinal()] = 1;
        $SwitchMap$com$evsatro$cloudikefiles$core$upload$FileUploader$OverwriteMode$[FileUploader.OverwriteMode.OVERWRITE.ordinal()] = 2;
        $SwitchMap$com$evsatro$cloudikefiles$core$upload$FileUploader$OverwriteMode$[FileUploader.OverwriteMode.UPDATE.ordinal()] = 3;
    }
}
