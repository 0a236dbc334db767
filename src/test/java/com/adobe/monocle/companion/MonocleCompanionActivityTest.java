/*
 * Drives the companion activity end to end under Robolectric. Each test starts the activity, ticks
 * the Monocle checkbox and talks to MonoclePeer instances or raw sockets on the loopback address.
 * It then checks the list rows, dialogs, toasts and the "telemetry" preferences. Network results
 * are awaited by waitFor, which polls while running the main looper. The configurator singleton is
 * cleared before each test and on each restart, so every start behaves like a new process, and
 * every peer or advertiser opened is closed after the test.
 */
package com.adobe.monocle.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.MonoclePeer;

@RunWith(RobolectricTestRunner.class)
public class MonocleCompanionActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Peers and mDNS advertisers opened by a test; stop closes them after the activity is
     * destroyed.
     */
    private final List<Closeable> closing = new ArrayList<>();
    private ActivityController<MonocleCompanionActivity> controller;
    private MonocleCompanionActivity activity;

    @Before
    public void freshProcess() throws Exception {
        resetConfigurator();
    }

    @After
    public void stop() throws IOException {
        if (controller != null) {
            // The activity goes first, then the peers and advertisers in the order they were
            // opened.
            controller.destroy();
        }
        for (Closeable c : closing) {
            c.close();
        }
    }

    // The configurator is a static singleton: a new process starts without it.
    static void resetConfigurator() throws Exception {
        Field instance = MonocleConfigurator.class.getDeclaredField("INSTANCE");
        // setAccessible lets the write through whatever access the field has, and null is the
        // receiver because the field is static.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void start() {
        // setup runs the activity through create, start and resume and makes it visible, so the
        // list is laid out as soon as start returns.
        controller = Robolectric.buildActivity(MonocleCompanionActivity.class).setup();
        activity = controller.get();
    }

    private void restart() throws Exception {
        // Preferences survive this, while the configurator doesn't, so the new activity has only
        // what was saved to go on.
        controller.destroy();
        resetConfigurator();
        start();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms and fails after 20 seconds; each pass idles the main looper, so that
        // work queued on the main thread runs before the next check.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private ListAdapter list() {
        return ((ListView) activity.findViewById(R.id.listMain)).getAdapter();
    }

    private View row(int position) {
        ListView list = activity.findViewById(R.id.listMain);
        // No view is passed for reuse, so the view returned shows only this position's data.
        return list.getAdapter().getView(position, null, list);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) {
            Object item = list().getItem(i);
            // Machines and settings are given by name and every other item is taken as a string,
            // so one list of strings describes the whole screen.
            rows.add(item instanceof Machine ? ((Machine) item).getName()
                    : item instanceof Setting ? ((Setting) item).getName() : (String) item);
        }
        return rows;
    }

    private void tickMonocle() {
        // Position 1 is the Monocle row, right under the Connection header.
        row(1).findViewById(R.id.checkMonocle).performClick();
    }

    private void tickMachine(String name) {
        // The name must be listed, since indexOf gives -1 otherwise and the lookup fails.
        row(rows().indexOf(name)).findViewById(R.id.radioMachine).performClick();
    }

    private Path settings(String... lines) throws IOException {
        Path file = folder.newFile().toPath();
        Files.write(file, Arrays.asList(lines));
        return file;
    }

    private MonoclePeer peer(String name, String version, Path settings) throws IOException {
        // Port 0 lets the system pick a free port, which getPort then reports.
        MonoclePeer peer = new MonoclePeer(name, 0, version, settings);
        closing.add(peer);
        return peer;
    }

    private static int closedPort() throws IOException {
        // Binds a free port and frees it at once, so nothing is listening there when a test
        // connects to it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private SharedPreferences telemetry() {
        // The activity saves the chosen machine's name, its address and the settings content here;
        // tests read and seed it directly.
        return activity.getSharedPreferences("telemetry", Context.MODE_PRIVATE);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message() {
        // Null while no dialog is showing, so waitForMessage keeps polling until the expected text
        // is up.
        return dialog() != null && dialog().isShowing()
                ? String.valueOf(shadowOf(dialog()).getMessage()) : null;
    }

    private void waitForMessage(String expected) throws InterruptedException {
        waitFor(() -> expected.equals(message()));
    }

    private static void closeMessage() {
        // Message dialogs are closed with their neutral button, and idling then runs what the
        // dismissal queued, such as showing the Other machine dialog again.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog openOtherDialog() {
        // The Other machine row's name is the resource text followed by three dots, as rows()
        // lists it.
        tickMachine(activity.getString(R.string.otherMachine) + "...");
        return dialog();
    }

    private void connectOther(AlertDialog other, int port) {
        ((EditText) other.findViewById(R.id.editTextIPAddress)).setText("127.0.0.1");
        ((EditText) other.findViewById(R.id.editTextPort)).setText(String.valueOf(port));
        // The positive button starts the connection to the typed address and port.
        other.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void waitForSuccess() throws InterruptedException {
        // Counting first keeps an earlier toast from ending the wait, and the newest toast must be
        // the success label.
        int toasts = ShadowToast.shownToastCount();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(activity.getString(R.string.labelSuccess), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensWithOnlyTheConnectionSection() {
        start();
        // A fresh start lists only the Connection header and the Monocle row; the header can't be
        // clicked and uses a view type of its own.
        assertEquals(Arrays.asList("Connection", "Monocle"), rows());
        assertFalse(list().isEnabled(0));
        assertNotEquals(list().getItemViewType(0), list().getItemViewType(1));
        // With no machine connected, the refresh bar stays hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layoutRefresh).getVisibility());
    }

    @Test
    public void checkboxShowsAndHidesTheMachineAndSettingsSections() {
        // "telemetry" is private: apps that target N or later may not open it world-readable
        RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion =
                Build.VERSION_CODES.N;
        start();
        tickMonocle();
        assertTrue(MonocleConfigurator.getConfigurator().isConnect());
        assertEquals(Arrays.asList("Connection", "Monocle", "Machine", "Other machine...", "Settings"),
                rows());

        // Seeded while connected, so the empty preferences at the end show that unticking clears
        // every saved entry.
        telemetry().edit().putString("name", "Desk").putString("address", "10.1.1.1")
                .putString("content", "TelemetryAddress=10.1.1.1").commit();
        tickMonocle();
        assertFalse(MonocleConfigurator.getConfigurator().isConnect());
        assertEquals(Arrays.asList("Connection", "Monocle"), rows());
        assertTrue(telemetry().getAll().isEmpty());
    }

    @Test
    public void foundMachineIsListedUntilItGoes() throws Exception {
        start();
        tickMonocle();
        MonoclePeer peer = peer("Desk", "1", settings());
        // A found peer sits at index 3, between the Machine header and the Other machine row.
        waitFor(() -> rows().indexOf("Desk") == 3);
        assertEquals("Other machine...", rows().get(4));
        // Closing the peer withdraws its mDNS service, and its row must then go away.
        peer.close();
        waitFor(() -> !rows().contains("Desk"));
    }

    @Test
    public void radioButtonConnectsToFoundMachine() throws Exception {
        start();
        tickMonocle();
        int port = peer("Desk", "1", settings("SamplerEnabled=true", "CPURecording=false")).getPort();
        waitFor(() -> rows().contains("Desk"));
        tickMachine("Desk");
        waitForSuccess();

        // The Settings section lists the peer's settings in file order.
        assertEquals(Arrays.asList("SamplerEnabled", "CPURecording"),
                rows().subList(rows().indexOf("Settings") + 1, rows().size()));
        assertEquals("Desk", telemetry().getString("name", null));
        assertEquals("127.0.0.1:" + port, telemetry().getString("address", null));
        assertEquals("TelemetryAddress=127.0.0.1:" + port + "\nSamplerEnabled=true\nCPURecording=false",
                telemetry().getString("content", null));
        // Once connected, the refresh bar shows and names the machine.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutRefresh).getVisibility());
        assertEquals("Refresh with Desk",
                ((TextView) activity.findViewById(R.id.buttonRefresh)).getText().toString());
    }

    @Test
    public void foundMachineThatCannotBeReachedIsNotResolved() throws Exception {
        start();
        tickMonocle();
        // A bare advertiser whose port has no listener, so the service is found but the connection
        // is refused.
        JmDNS advertiser = JmDNS.create(InetAddress.getLoopbackAddress());
        closing.add(advertiser);
        advertiser.registerService(ServiceInfo.create(MonocleConstants.SERVICE_TYPE, "Gone",
                closedPort(), ""));
        waitFor(() -> rows().contains("Gone"));
        tickMachine("Gone");
        waitForMessage(activity.getString(R.string.errorMachineNotResolved));
        // A failed connection leaves no machine selected.
        assertNull(MonocleConfigurator.getConfigurator().getSelectedMachine());
    }

    @Test
    public void otherMachineDialogConnectsByAddressAndPort() throws Exception {
        start();
        tickMonocle();
        int port = peer("Desk", "1", settings("SamplerEnabled=true")).getPort();
        AlertDialog other = openOtherDialog();
        EditText address = other.findViewById(R.id.editTextIPAddress);
        EditText portField = other.findViewById(R.id.editTextPort);
        View ok = other.getButton(DialogInterface.BUTTON_POSITIVE);
        // The port field is filled in before anything is typed.
        assertEquals("7934", portField.getText().toString());
        address.setText("127.0.0.1");
        assertTrue(ok.isEnabled());
        // OK is enabled only while both fields hold more than blanks; a port with a leading space
        // still counts, as the last check shows.
        portField.setText("");
        assertFalse(ok.isEnabled());
        portField.setText(" " + port);
        address.setText(" ");
        assertFalse(ok.isEnabled());
        address.setText("127.0.0.1");
        assertTrue(ok.isEnabled());

        connectOther(other, port);
        waitForSuccess();
        // A machine typed in by hand is listed with its address in its name, and only its address
        // and port are saved, with no name.
        assertTrue(rows().contains("Other machine (127.0.0.1)"));
        assertNull(telemetry().getString("name", null));
        assertEquals("127.0.0.1:" + port, telemetry().getString("address", null));
    }

    @Test
    public void otherMachineFailureNamesTheAddressAndReopensTheDialog() throws Exception {
        start();
        tickMonocle();
        AlertDialog other = openOtherDialog();
        // The connection is refused: the error names the address, the Other machine dialog is
        // hidden meanwhile, and it returns once the message is closed.
        connectOther(other, closedPort());
        waitForMessage(activity.getString(R.string.errorOtherMachineNotResolved, "127.0.0.1"));
        assertFalse(other.isShowing());
        closeMessage();
        assertTrue(other.isShowing());
    }

    @Test
    public void versionCheckRejectsOtherVersionsAndNonVersionReplies() throws Exception {
        start();
        tickMonocle();
        Path settings = settings("SamplerEnabled=true");
        AlertDialog other = openOtherDialog();
        // The peer's reply Version=0 gives the too-old-Monocle message, Version=2 the too-old-app
        // message, and a reply that isn't a number gives the same error as an unreachable address.
        String[][] cases = {
            { "0", activity.getString(R.string.monocleTooOld) },
            { "2", activity.getString(R.string.companionAppTooOld) },
            { "x", activity.getString(R.string.errorOtherMachineNotResolved, "127.0.0.1") },
        };
        for (String[] c : cases) {
            // Each case gets a new peer on its own port, and the same Other machine dialog is used
            // again.
            connectOther(other, peer("V" + c[0], c[0], settings).getPort());
            waitForMessage(c[1]);
            closeMessage();
        }
        assertNull(MonocleConfigurator.getConfigurator().getSelectedMachine());

        // The app closes the connection itself, also when the peer keeps it open
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Makes accept fail after 20 seconds instead of hanging if the app never connects.
            server.setSoTimeout(20000);
            connectOther(other, server.getLocalPort());
            // Runs the click's queued work so the app starts connecting.
            shadowOf(Looper.getMainLooper()).idle();
            try (Socket peer = server.accept()) {
                peer.setSoTimeout(5000);
                BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream()));
                // The app's first line must be the handshake that MonoclePeer also waits for.
                assertEquals("*MC1*", in.readLine());
                // Autoflush sends the reply at once.
                new PrintWriter(peer.getOutputStream(), true).println("Version=0");
                waitForMessage(activity.getString(R.string.monocleTooOld));
                // readLine gives null only at the end of the stream, which shows that the app
                // closed its side after rejecting the version; the 5-second timeout fails the test
                // otherwise.
                assertNull(in.readLine());
            }
        }
    }

    @Test
    public void settingsListShowsDisplayNamesAndFriendlyValuesAndSkipsOtherLines() throws Exception {
        start();
        tickMonocle();
        // Of these nine lines, only four become rows: the commented line, TelemetryAddress, the
        // blank name, the line with two equals signs and the line with none are left out.
        Path settings = settings("# SamplerEnabled=false", "TelemetryAddress=10.0.0.1",
                " =1", "A=B=C", "NoValue", "SamplerEnabled=true", "Stage3DCapture=false",
                "Depth=5,Stack depth", "Mode=fast");
        connectOther(openOtherDialog(), peer("Desk", "1", settings).getPort());
        waitForSuccess();

        int first = rows().indexOf("Settings") + 1;
        assertEquals(first + 4, list().getCount());
        // "Depth=5,Stack depth" shows that text after a comma becomes the display name, and Mode
        // has no label of its own, so it keeps its raw name.
        String[][] expected = {
            { "Sampler", "Yes" }, { "Stage3D capture", "No" }, { "Stack depth", "5" }, { "Mode", "fast" },
        };
        for (int i = 0; i < expected.length; i++) {
            View row = row(first + i);
            assertEquals(expected[i][0],
                    ((TextView) row.findViewById(R.id.textSetting)).getText().toString());
            assertEquals(expected[i][1],
                    ((TextView) row.findViewById(R.id.textSettingValue)).getText().toString());
        }
    }

    @Test
    public void refreshRereadsTheSettings() throws Exception {
        start();
        tickMonocle();
        Path settings = settings("SamplerEnabled=true");
        connectOther(openOtherDialog(), peer("Desk", "1", settings).getPort());
        waitForSuccess();
        TextView lastRefreshed = activity.findViewById(R.id.textLastRefreshed);
        String before = lastRefreshed.getText().toString();

        Files.write(settings, Arrays.asList("SamplerEnabled=false", "CPURecording=true"));
        // Waits more than a second so the last-refreshed text, checked at the end, has time to
        // differ.
        Thread.sleep(1100);
        activity.findViewById(R.id.buttonRefresh).performClick();
        waitForSuccess();
        // The first setting now holds the rewritten value, and the added line is listed.
        assertEquals("false", MonocleConfigurator.getConfigurator().getSettings().get(0).getValue());
        assertEquals(2, MonocleConfigurator.getConfigurator().getSettings().size());
        assertTrue(rows().contains("CPURecording"));
        assertFalse(before.equals(lastRefreshed.getText().toString()));
    }

    @Test
    public void startupReconnectsToTheSavedMachine() throws Exception {
        start();
        tickMonocle();
        MonoclePeer peer = peer("Desk", "1", settings("SamplerEnabled=true"));
        waitFor(() -> rows().contains("Desk"));
        tickMachine("Desk");
        waitForSuccess();

        restart();
        // On restart the saved machine is reconnected behind a progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(activity.getString(R.string.messageStartupProgressDialog),
                shadowOf((AlertDialog) progress).getMessage().toString());
        waitForSuccess();
        assertEquals("Desk", MonocleConfigurator.getConfigurator().getSelectedMachine().getName());
        assertEquals(1, MonocleConfigurator.getConfigurator().getSettings().size());

        peer.close();
        restart();
        // With the peer gone, the startup reconnect fails with the error that names its loopback
        // address.
        waitForMessage(activity.getString(R.string.errorOtherMachineNotResolved, "127.0.0.1"));
    }

    @Test
    public void aboutDialogShowsVersionAndPrivacyLink() {
        start();
        // A PopupMenu supplies a Menu for onCreateOptionsMenu to fill.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.listMain)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.about_menu_item));
        AlertDialog about = dialog();
        assertTrue(about.isShowing());
        assertEquals("Version 1.0",
                ((TextView) about.findViewById(R.id.textVersion)).getText().toString());
        TextView privacy = about.findViewById(R.id.textPrivacyLink);
        // LinkMovementMethod makes the URL span clickable, and exactly one such span is expected.
        assertTrue(privacy.getMovementMethod() instanceof LinkMovementMethod);
        Spanned link = (Spanned) privacy.getText();
        assertEquals(1, link.getSpans(0, link.length(), URLSpan.class).length);
    }
}
