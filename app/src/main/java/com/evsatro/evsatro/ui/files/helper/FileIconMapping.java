/*
 * Maps each FileItem.IconType constant to a case number, from FOLDER as 1 through APPLICATION as
 * 15, so that a switch on an icon type can branch on a dense int. The table is filled once in the
 * static block. A constant left out keeps 0, which matches no numbered case.
 */
package com.evsatro.evsatro.ui.files.helper;

import com.evsatro.cloudikefiles.core.dto.FileItem;

public final class FileIconMapping {
    public static final int[] $SwitchMap$com$evsatro$cloudikefiles$core$dto$FileItem$IconType = new int[FileItem.IconType.values().length];

    static {
        // Slots are indexed by ordinal, so reordering IconType changes which slot each line fills
        // but not the number each constant gets.
        $SwitchMap$com$evsatro$cloudikefiles$core$dto$FileItem$IconType[FileItem.IconType.FOLDER.ordinal()] = 1;
        $SwitchMap$com$evsatro$cloudikefiles$core$dto$FileItem$IconType[FileItem.IconType.IMAGE.ordinal()] = 2;
        $SwitchMap$com$evsatro$cloudikefiles$core$dto$FileItem$IconType[FileItem.IconType.VIDEO.ordinal()] = 3;
        $SwitchMap$com$evsatro$cloudikefiles$core$dto$FileItem$IconType[FileItem.IconType.AUDIO.ordinal()] = 4;
        $SwitchMap$com$evsatro$cloudikefiles$core$dto$FileItem$IconType[FileItem.IconType.ARCHIVE.ordinal()] = 5;
        $SwitchMap$com$evsatro$cloudikefiles$core$dto$FileItem$IconType[FileItem.IconType.DOCUMENT.ordinal()] = 6;
        $SwitchMap$com$evsatro$cloudikefiles$core$dto$FileItem$IconType[FileItem.IconType.DOCUMENT_TEXT.ordinal()] = 7;
        $SwitchMap$com$evsatro$cloudikefiles$core$dto$FileItem$IconType[FileItem.IconType.DOCUMENT_OFFICE.ordinal()] = 8;
        $SwitchMap$com$evsatro$cloudikefiles$core$dto$FileItem$IconType[FileItem.IconType.EBOOK.ordinal()] = 9;
        $SwitchMap$com$evsatro$cloudikefiles$core$dto$FileItem$IconType[FileItem.IconType.EBOOK_ADOBE.ordinal()] = 10;
        $SwitchMap$com$evsatro$cloudikefiles$core$dto$FileItem$IconType[FileItem.IconType.SPREADSHEET.ordinal()] = 11;
        $SwitchMap$com$evsatro$cloudikefiles$core$dto$FileItem$IconType[FileItem.IconType.SPREADSHEET_OFFICE.ordinal()] = 12;
        $SwitchMap$com$evsatro$cloudikefiles$core$dto$FileItem$IconType[FileItem.IconType.PRESENTATION.ordinal()] = 13;
        $SwitchMap$com$evsatro$cloudikefiles$core$dto$FileItem$IconType[FileItem.IconType.PRESENTATION_OFFICE.ordinal()] = 14;
        $SwitchMap$com$evsatro$cloudikefiles$core$dto$FileItem$IconType[FileItem.IconType.APPLICATION.ordinal()] = 15;
    }
}
