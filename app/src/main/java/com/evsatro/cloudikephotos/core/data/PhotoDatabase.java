package com.evsatro.cloudikephotos.core.data;

import androidx.room.RoomDatabase;

import com.evsatro.cloudikephotos.core.data.dao.AlbumDao;
import com.evsatro.cloudikephotos.core.data.dao.AlbumPhotoDao;
import com.evsatro.cloudikephotos.core.data.dao.FamilyDao;
import com.evsatro.cloudikephotos.core.data.dao.ItemDao;
import com.evsatro.cloudikephotos.core.data.dao.PhUploadDao;
import com.evsatro.cloudikephotos.core.data.dao.TimelineDao;
import com.evsatro.cloudikephotos.core.data.deletedphotos.DeletedPhotoDao;

/**
 * The photo database, schema version 35 (the tables PhotoMgrMigration34To35 leaves). One file for
 * the personal photos and one for the family's; PhotoDatabase_Impl is its implementation.
 */
public abstract class PhotoDatabase extends RoomDatabase {
    public static final int VERSION = 35;

    public abstract AlbumDao albumDao();

    public abstract AlbumPhotoDao albumContentDao();

    public abstract FamilyDao familyDao();

    public abstract TimelineDao timelineDao();

    public abstract ItemDao itemDao();

    public abstract PhUploadDao phUploadDao();

    public abstract DeletedPhotoDao deletedPhotoDao();
}
