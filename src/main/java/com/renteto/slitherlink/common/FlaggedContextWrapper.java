/*
 * Context wrapper whose openOrCreateDatabase opens with the flags given at construction. It
 * creates the database's parent directory first, so a database in a missing folder can still be
 * opened.
 */
package com.renteto.slitherlink.common;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class FlaggedContextWrapper extends ContextWrapper {
    private int openFlags;

    public FlaggedContextWrapper(Context base, int openFlags) {
        super(base);
        this.openFlags = openFlags;
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        File file = getDatabasePath(name);
        String pathFull = file.getAbsolutePath();
        File dir = new File(pathFull.substring(0, pathFull.lastIndexOf(File.separatorChar)));
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }

        // The mode argument is ignored and only openFlags decide access, so callers must include
        // SQLiteDatabase.CREATE_IF_NECESSARY to create a new file.
        return SQLiteDatabase.openDatabase(file.getPath(), factory, openFlags);
    }
}
