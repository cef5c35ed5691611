/*
 * Each call opens the rows lazily through rows() and passes values and selection on unchanged; the
 * uri only builds the inserted row's uri, and an insert id of -1 gives null.
 */
package tv.zalvetra.console.service.controllerdata;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import tv.zalvetra.FrameworkStandIn;
import tv.zalvetra.console.internal.hardware.controllerdata.ControllerContentProviderDatabaseHelper;

/**
 * Stand-in for the console framework's controller-data provider (authority
 * tv.zalvetra.controllerdata), not the framework's own. It keeps the rows in the framework
 * package's own data folder, apart from the game's local database.
 */
public class ControllerDataProvider extends ContentProvider {
    private ControllerContentProviderDatabaseHelper rows;

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Opened on first use, when the framework package is installed.
     */
    private ControllerContentProviderDatabaseHelper rows() {
        if (rows == null) {
            try {
                rows = new ControllerContentProviderDatabaseHelper(
                        getContext().createPackageContext(FrameworkStandIn.PACKAGE, 0));
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException("The framework package is not installed", e);
            }
            rows.init();
        }
        return rows;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return rows().query(projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = rows().insert(values);
        return id == -1L ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return rows().update(values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return rows().delete(selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
