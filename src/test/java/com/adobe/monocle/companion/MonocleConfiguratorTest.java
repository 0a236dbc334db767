/*
 * Checks how the configurator restores the chosen machine from the "telemetry" preferences and
 * what it does when the selected machine is removed. Each test starts from a cleared configurator
 * with connecting turned on and a running activity whose preferences it reads.
 */
package com.adobe.monocle.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MonocleConfiguratorTest {
    private MonocleCompanionActivity activity;
    private MonocleConfigurator configurator;

    @Before
    public void setUp() throws Exception {
        MonocleCompanionActivityTest.resetConfigurator();
        activity = Robolectric.buildActivity(MonocleCompanionActivity.class).setup().get();
        configurator = MonocleConfigurator.getConfigurator();
        configurator.setConnect(true);
    }

    private Machine load(String name, String address) {
        activity.getSharedPreferences("telemetry", Context.MODE_PRIVATE).edit()
                .putString("name", name).putString("address", address).commit();
        // Clearing the selection makes each load choose the machine from the preferences alone.
        configurator.setSelectedMachine(null);
        configurator.load(activity);
        return configurator.getSelectedMachine();
    }

    @Test
    public void loadReadsTheSavedAddressAndPort() {
        // A null name selects the other machine, and a port that isn't a number leaves the default
        // port.
        Machine other = load(null, "10.0.0.6:x");
        assertTrue(other instanceof OtherMachine);
        assertEquals("10.0.0.6", other.getAddress());
        assertEquals(MonocleConstants.MONOCLE_DEFAULT_PORT, other.getPort());

        // Loading again reuses the same other-machine object and updates its address and port.
        assertSame(other, load(null, "10.0.0.5:8000"));
        assertEquals("10.0.0.5", other.getAddress());
        assertEquals(8000, other.getPort());

        // A saved name that matches a known machine selects that machine, with the saved address
        // and port.
        configurator.addMachine("Desk");
        Machine desk = load("Desk", "10.0.0.7:9000");
        assertEquals(new Machine("Desk"), desk);
        assertEquals("10.0.0.7", desk.getAddress());
        assertEquals(9000, desk.getPort());

        // A name no longer among the machines falls back to the other machine, which takes the
        // saved address.
        assertSame(other, load("Gone", "10.0.0.8"));
        assertEquals("10.0.0.8", other.getAddress());
    }

    @Test
    public void removingTheSelectedMachineHandsItsAddressToOtherMachine() {
        configurator.addMachine("Desk");
        configurator.addMachine("Laptop");
        Machine desk = configurator.getMachines().get(0);
        desk.setAddress("10.0.0.7");
        desk.setPort(9000);
        configurator.setSelectedMachine(desk);

        // Removing a machine that isn't selected keeps the selection.
        configurator.removeMachine("Laptop");
        assertSame(desk, configurator.getSelectedMachine());

        // Removing the selected machine moves its address and port onto the other machine, and the
        // list is left with one entry.
        configurator.removeMachine("Desk");
        Machine other = configurator.getSelectedMachine();
        assertTrue(other instanceof OtherMachine);
        assertEquals("10.0.0.7", other.getAddress());
        assertEquals(9000, other.getPort());
        assertEquals(1, configurator.getMachines().size());
    }
}
