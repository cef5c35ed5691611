/*
 * Keeps a table of controller records (Bluetooth address and name, player number, input device
 * descriptor and input device id) and serves lookups and edits on it. Each public method builds a
 * projection and selection, or a set of ContentValues, and passes it to one of four private
 * methods: query, update, delete or insert. Those send the call either to the content provider at
 * contentUri or to a local database helper, a choice fixed once in the constructor. An
 * input_device_id of -1 marks a record whose device is detached: unassignByDeviceId writes it, and
 * three other methods select on it. Single-row lookups close their cursor in a finally block and
 * return -1 or null when nothing matches.
 */
package tv.zalvetra.console.internal.hardware.controllerdata;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import tv.zalvetra.console.api.OuyaFacade;

public class ControllerServiceContentHelper {
    // The content URI for the controller data
    private static final Uri contentUri = Uri.parse("content://tv.zalvetra.controllerdata/");

    ContentResolver contentResolver;
    /**
     * Set only in the constructor; databaseHelper stays null while this is true, so the private
     * routing methods must test this flag before touching the helper.
     */
    private boolean ouyaFrameworkInstalled;
    private ControllerContentProviderDatabaseHelper databaseHelper;

    public static class AssignedPlayerId {
        public int playerId;
        public int inputDeviceId;
    }

    public static class BluetoothInfoByAddress {
        public int playerId;
        public int inputDeviceId;
        public String bluetoothName;
    }

    /**
     * The backend is chosen once here, and the local helper's init() runs before any query can
     * reach it.
     */
    public ControllerServiceContentHelper(Context ouyaApplicationContext) {
        this.contentResolver = ouyaApplicationContext.getContentResolver();
        if (OuyaFacade.isOuyaFrameworkInstalled(ouyaApplicationContext)) {
            ouyaFrameworkInstalled = true;
            databaseHelper = null;
        } else {
            ouyaFrameworkInstalled = false;
            databaseHelper = new ControllerContentProviderDatabaseHelper(ouyaApplicationContext);
            databaseHelper.init();
        }
    }

    public void clearAllData() {
        // No where clause and no arguments, so nothing narrows the delete to particular rows.
        delete(null, null);
    }

    public List<AssignedPlayerId> getAssignedPlayerIds() {
        List<AssignedPlayerId> playerIds = new ArrayList<AssignedPlayerId>();
        // With no selection, rows whose input_device_id or player_num is -1 are also returned, so
        // callers see unassigned entries too.
        Cursor cursor = query(new String[] {"player_num", "input_device_id"}, null, null, null);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    AssignedPlayerId id = new AssignedPlayerId();
                    id.playerId = cursor.getInt(0);
                    id.inputDeviceId = cursor.getInt(1);
                    playerIds.add(id);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return playerIds;
    }

    public int getPlayerIdByInputDevice(int inputDeviceId) {
        // Stays -1 when the cursor is null or has no rows; a stored player_num of -1, written by
        // clearPlayerIdFromDisconnectedDevice, comes back as the same value.
        int player = -1;
        Cursor cursor = query(
            new String[] {
                "player_num"
            },
            "input_device_id = ?",
            new String[] {
                String.valueOf(inputDeviceId)
            },
            null
        );
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    player = cursor.getInt(0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return player;
    }

    /**
     * Both the descriptor and the device id must match; only the first matching row is read.
     */
    public int getPlayerIdByInputDevice(String inputDeviceDescriptor, int inputDeviceId) {
        int player = -1;
        Cursor cursor = query(
            new String[] {
                "player_num"
            },
            "input_device_descriptor = ? and " +
            "input_device_id = ?",
            new String[] {
                inputDeviceDescriptor,
                String.valueOf(inputDeviceId)
            },
            null
        );
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    player = cursor.getInt(0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return player;
    }

    static class UnassignedBluetoothEntry {
        String bluetoothAddress;
        int playerId;
    }

    /**
     * Matches a row with a non-empty bt_address, a descriptor that is null, empty or equal to the
     * argument, and input_device_id -1. For example, a row given descriptor D and then unassigned
     * by unassignByDeviceId is found for D. Returns null when nothing matches.
     */
    public UnassignedBluetoothEntry getUnassignedBluetoothInfoByDeviceDescriptor(String deviceDescriptor) {
        UnassignedBluetoothEntry unassignedBluetoothEntry = null;
        Cursor cursor = query(
            new String[] {
                "bt_address",
                "player_num"
            },
            "bt_address is not null and " +
            "bt_address != '' and (" +
            "input_device_descriptor is null or " +
            "input_device_descriptor = '' or " +
            "input_device_descriptor = ?) and " +
            "input_device_id = ?",
            new String[] {
                deviceDescriptor,
                String.valueOf(-1)
            },
            null
        );
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    unassignedBluetoothEntry = new UnassignedBluetoothEntry();
                    unassignedBluetoothEntry.bluetoothAddress = cursor.getString(0);
                    unassignedBluetoothEntry.playerId = cursor.getInt(1);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return unassignedBluetoothEntry;
    }

    /**
     * Returns the first non-empty address recorded for the descriptor, whatever its
     * input_device_id, or null.
     */
    public String getBluetoothAddressByDeviceDescriptor(String deviceDescriptor) {
        String bluetoothAddress = null;
        Cursor cursor = query(
            new String[] {
                "bt_address",
            },
            "bt_address is not null and " +
            "bt_address != '' and " +
            "input_device_descriptor = ?",
            new String[] {
                deviceDescriptor
            },
            null
        );
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    bluetoothAddress = cursor.getString(0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return bluetoothAddress;
    }


    /**
     * The while loop with break reads only the first row for the address; the result stays null
     * when there is none.
     */
    public BluetoothInfoByAddress getBluetoothInfoByAddress(String bluetoothAddress) {
        BluetoothInfoByAddress bluetoothInfoByAddress = null;
        Cursor cursor = query(
            new String[] {
                "player_num",
                "input_device_id",
                "bt_name"
            },
            "bt_address = ?",
            new String[] {
                bluetoothAddress
            },
            null
        );
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    bluetoothInfoByAddress = new BluetoothInfoByAddress();
                    bluetoothInfoByAddress.playerId = cursor.getInt(0);
                    bluetoothInfoByAddress.inputDeviceId = cursor.getInt(1);
                    bluetoothInfoByAddress.bluetoothName = cursor.getString(2);
                    break;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return bluetoothInfoByAddress;
    }

    /**
     * Same fields and single-row rule as getBluetoothInfoByAddress, but selected by input device
     * id, so an id of -1 picks the first unassigned row.
     */
    public BluetoothInfoByAddress getBluetoothInfoByInputDevice(int inputDeviceId) {
        BluetoothInfoByAddress bluetoothInfoByAddress = null;
        Cursor cursor = query(
            new String[] {
                "player_num",
                "input_device_id",
                "bt_name"
            },
            "input_device_id = ?",
            new String[] {
                String.valueOf(inputDeviceId)
            },
            null
        );
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    bluetoothInfoByAddress = new BluetoothInfoByAddress();
                    bluetoothInfoByAddress.playerId = cursor.getInt(0);
                    bluetoothInfoByAddress.inputDeviceId = cursor.getInt(1);
                    bluetoothInfoByAddress.bluetoothName = cursor.getString(2);
                    break;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return bluetoothInfoByAddress;
    }

    /**
     * Only address and name are written; the other columns get whatever the table supplies. The
     * insert result is dropped, so a failed local insert is only logged.
     */
    public void insertBluetoothEntry(String bluetoothAddress, String bluetoothName) {
        ContentValues values = new ContentValues();
        values.put("bt_address", bluetoothAddress);
        values.put("bt_name", bluetoothName);
        insert(values);
    }

    /**
     * Returns the number of rows changed; an unknown address gives 0 and, unlike
     * updateOrInsertInputDevice, nothing is inserted.
     */
    public int updateBluetoothEntry(String bluetoothAddress, int playerId, String deviceDescriptor, int deviceId) {
        ContentValues values = new ContentValues();
        values.put("player_num", playerId);
        values.put("input_device_descriptor", deviceDescriptor);
        values.put("input_device_id", deviceId);
        return update(values,
                "bt_address = ?",
                new String[] { bluetoothAddress });
    }


    /**
     * Reattaches a detached record: only a row with the same player and descriptor and
     * input_device_id -1 is updated. For player 2, descriptor D, device 7, a row (2, D, -1)
     * becomes (2, D, 7); if none exists, a new row (2, D, 7) is inserted with no Bluetooth
     * address.
     */
    public void updateOrInsertInputDevice(int playerId, String deviceDescriptor, int deviceId) {
        ContentValues values = new ContentValues();
        values.put("player_num", playerId);
        values.put("input_device_descriptor", deviceDescriptor);
        values.put("input_device_id", deviceId);
        int numberUpdated = update(values,
                "player_num = ? and " +
                "input_device_descriptor = ? and " +
                "input_device_id = ?",
                new String[] { String.valueOf(playerId), deviceDescriptor, String.valueOf(-1) });
        if (numberUpdated == 0) {
            insert(values);
        }
    }

    /**
     * Every row with this device id gets -1 but keeps its player and descriptor, which lets
     * updateOrInsertInputDevice find and reuse it later.
     */
    public int unassignByDeviceId(int deviceId) {
        ContentValues values = new ContentValues();
        values.put("input_device_id", -1);
        return update(values,
                "input_device_id = ?",
                new String[] { String.valueOf(deviceId) });
    }

    /**
     * Returns the first matching row's device id, or -1 when no row exists; the return inside try
     * still runs the finally block that closes the cursor.
     */
    public int getDeviceIdForPlayer(int player) {
        Cursor cursor = query(
                new String[] {
                    "input_device_id"
                },
                "player_num = ?",
                new String[] {
                        Integer.toString(player)
                },
                null
        );
        try {
            if (cursor != null && cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Only rows for this player that are also detached (input_device_id -1) lose their player
     * number; a player whose device is still attached keeps it.
     */
    public int clearPlayerIdFromDisconnectedDevice(int player) {
        ContentValues values = new ContentValues();
        values.put("player_num", -1);
        return update(values,
            "player_num = ? and " +
            "input_device_id = ?",
            new String[] { String.valueOf(player), String.valueOf(-1) });
    }

    /**
     * Routes to the provider or the local helper using the flag fixed in the constructor; the
     * provider branch may return a null cursor, which every caller checks.
     */
    private Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (ouyaFrameworkInstalled) {
            return contentResolver.query(contentUri, projection, selection, selectionArgs, sortOrder);
        }
        else {
            return databaseHelper.query(projection, selection, selectionArgs, sortOrder);
        }
    }

    /**
     * Returns the count of changed rows from whichever backend is active;
     * updateOrInsertInputDevice relies on a 0 here to decide whether to insert.
     */
    private int update(ContentValues values, String where, String[] selectionArgs) {
        if (ouyaFrameworkInstalled) {
            return contentResolver.update(contentUri, values, where, selectionArgs);
        }
        else {
            return databaseHelper.update(values, where, selectionArgs);
        }
    }

    /**
     * Routes deletes the same way; clearAllData is the only caller and passes null for both
     * arguments.
     */
    private int delete(String where, String[] selectionArgs) {
        if (ouyaFrameworkInstalled) {
            return contentResolver.delete(contentUri, where, selectionArgs);
        }
        else {
            return databaseHelper.delete(where, selectionArgs);
        }
    }

    private Uri insert(ContentValues values) {
        Uri result = null;
        if (ouyaFrameworkInstalled) {
            result = contentResolver.insert(contentUri, values);
        }
        else {
            long id = databaseHelper.insert(values);
            if (id == -1L) {
                Log.e("ControllerServiceHelper", "Failed to insert row!");
                return null;
            }
            result = Uri.withAppendedPath(contentUri, Long.toString(id));
        }
        return result;
    }
}
