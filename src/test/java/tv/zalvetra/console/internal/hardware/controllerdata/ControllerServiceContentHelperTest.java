package tv.zalvetra.console.internal.hardware.controllerdata;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.zalvetra.FrameworkStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ControllerServiceContentHelperTest {
    private Application application;
    private FrameworkStandIn framework;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        framework = FrameworkStandIn.serve(application);
    }

    /**
     * Binds pad one to player 1 and input device 7 under descriptor desc-one, leaves pad two
     * without a player, and then checks that every lookup, whether by address, device id,
     * descriptor or player, reaches the same row.
     */
    private static void bindAndLookUp(ControllerServiceContentHelper helper) {
        helper.insertBluetoothEntry("00:11", "pad one");
        helper.insertBluetoothEntry("00:22", "pad two");
        // The update is matched by address, so exactly one row changes; an unknown address changes
        // none, as the last test shows.
        assertEquals(1, helper.updateBluetoothEntry("00:11", 1, "desc-one", 7));

        ControllerServiceContentHelper.BluetoothInfoByAddress byAddress = helper.getBluetoothInfoByAddress("00:11");
        assertEquals(1, byAddress.playerId);
        assertEquals(7, byAddress.inputDeviceId);
        assertEquals("pad one", byAddress.bluetoothName);
        assertEquals("pad one", helper.getBluetoothInfoByInputDevice(7).bluetoothName);
        assertEquals(1, helper.getPlayerIdByInputDevice(7));
        assertEquals(1, helper.getPlayerIdByInputDevice("desc-one", 7));
        assertEquals(7, helper.getDeviceIdForPlayer(1));
        assertEquals("00:11", helper.getBluetoothAddressByDeviceDescriptor("desc-one"));

        // desc-two is never stored, yet this lookup returns pad two's row, the only entry without
        // a player, with playerId -1.
        ControllerServiceContentHelper.UnassignedBluetoothEntry unassigned =
                helper.getUnassignedBluetoothInfoByDeviceDescriptor("desc-two");
        assertEquals("00:22", unassigned.bluetoothAddress);
        assertEquals(-1, unassigned.playerId);
    }

    @Test
    public void assignmentsGoToTheFrameworkProviderWhenInstalled() {
        framework.install(2);
        bindAndLookUp(new ControllerServiceContentHelper(application));
        // The absence of a local database file shows that every write went to the provider.
        assertFalse(application.getDatabasePath("controllerdata.db").exists());
    }

    @Test
    public void assignmentsGoToTheLocalDatabaseWithoutTheFramework() {
        bindAndLookUp(new ControllerServiceContentHelper(application));
        // Without the framework package, the same calls create and fill the local database
        // instead.
        assertTrue(application.getDatabasePath("controllerdata.db").exists());
    }

    @Test
    public void updatesTouchOnlyTheRowsTheyShould() {
        ControllerServiceContentHelper helper = new ControllerServiceContentHelper(application);
        helper.updateOrInsertInputDevice(2, "desc", 5);
        assertEquals(1, helper.unassignByDeviceId(5));
        // Device 5 was bound to player 2 and then unassigned; binding device 6 under the same
        // descriptor leaves exactly one assigned player id.
        helper.updateOrInsertInputDevice(2, "desc", 6);
        assertEquals(1, helper.getAssignedPlayerIds().size());
        // A second device under the same player and descriptor adds an assigned row rather than
        // replacing device 6's, and getAssignedPlayerIds lists player 2 once per row, giving 2.
        helper.updateOrInsertInputDevice(2, "desc", 8);
        assertEquals(2, helper.getAssignedPlayerIds().size());

        // The call returns 0 while both of player 2's devices are still bound, and 1 once device 8
        // is unassigned; device 6 keeps player 2, so only the unassigned row loses its player.
        assertEquals(0, helper.clearPlayerIdFromDisconnectedDevice(2));
        assertEquals(1, helper.unassignByDeviceId(8));
        assertEquals(1, helper.clearPlayerIdFromDisconnectedDevice(2));
        assertEquals(2, helper.getPlayerIdByInputDevice(6));

        // Misses give null, -1 and 0 changed rows rather than throwing.
        assertNull(helper.getBluetoothInfoByAddress("00:99"));
        assertEquals(-1, helper.getPlayerIdByInputDevice(99));
        assertEquals(0, helper.updateBluetoothEntry("00:99", 1, "desc", 1));
        helper.clearAllData();
        assertTrue(helper.getAssignedPlayerIds().isEmpty());
    }
}
