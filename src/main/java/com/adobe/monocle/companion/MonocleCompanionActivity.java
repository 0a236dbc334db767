/*
 * Runs the companion app's single screen: a list with a connection toggle, the machines found on
 * the network and the settings fetched from the selected machine. Machines are discovered with
 * JmDNS, and their settings are read over a plain TCP socket. onCreate loads the saved
 * configuration, starts JmDNS on a background thread and builds the list. On a fresh launch with
 * connecting enabled, it waits two seconds and then reconnects to the saved machine. JmDNS
 * callbacks and the connection thread post their results through runOnUiThread, and while
 * progressDialog shows, resolveMachine ignores new requests and notifyDataChanged skips rebuilding
 * the list.
 */
package com.adobe.monocle.companion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adobe.monocle.companion.adapters.ConnectListAdapter;
import com.adobe.monocle.companion.adapters.MachineListAdapter;
import com.adobe.monocle.companion.adapters.SeparatedListAdapter;
import com.adobe.monocle.companion.adapters.SettingListAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Implements ServiceListener so startJmDNS can register it for machine discovery. Implements
 * OnCheckedChangeListener so onCheckedChanged can handle the connect checkbox and the machine
 * radio buttons.
 */
public class MonocleCompanionActivity extends Activity implements ServiceListener,
        CompoundButton.OnCheckedChangeListener {
    /**
     * Assigned on every onCreate, so it refers to the most recently created instance of this
     * activity.
     */
    public static MonocleCompanionActivity INSTANCE;

    /**
     * Created in startJmDNS and closed in stopJmDNS; resolveMachine also uses it to look up a
     * machine's host and port when none is given.
     */
    private JmDNS jmdns;
    /**
     * Tracks whether JmDNS is running, so repeated start or stop calls do nothing; both methods
     * are synchronized on the activity because background threads call them.
     */
    private boolean jmdnsOn = false;
    /**
     * Shared busy indicator for both the startup wait and a connection attempt; while it is
     * showing, resolveMachine and notifyDataChanged return early.
     */
    private ProgressDialog progressDialog;
    /**
     * Address and port dialog for an OtherMachine, kept so a later connection error can reopen it;
     * set back to null on cancel or on success.
     */
    private AlertDialog otherDialog = null;

    // Call this method to ensure jmdns is started only once.
    private synchronized void startJmDNS() {
        try {
            // Discovery only starts while connecting is enabled; with connect off the call does
            // nothing and jmdnsOn stays false, so a later call can still start it.
            if (MonocleConfigurator.getConfigurator().isConnect()) {
                if (!jmdnsOn) {
                    jmdnsOn = true;
                    // Both callers run this on a background thread rather than the UI thread,
                    // since creating JmDNS does network setup.
                    jmdns = JmDNS.create();
                    // Registering this activity makes JmDNS call serviceAdded and serviceRemoved
                    // as services of SERVICE_TYPE appear and disappear.
                    jmdns.addServiceListener(MonocleConstants.SERVICE_TYPE,
                            MonocleCompanionActivity.this);
                }
            }
        } catch (IOException e) {
            // The failure is only logged; no error is shown to the user.
            e.printStackTrace();
        }
    }

    // Stops jmdns if it is currently running.
    private synchronized void stopJmDNS() {
        // jmdns is still null if discovery was never started, for example when connecting was off
        // at launch.
        if (jmdns != null) {
            try {
                if (jmdnsOn) {
                    // The flag is cleared and the listener removed before close, so no more
                    // callbacks reach this activity and a later startJmDNS builds a fresh
                    // instance.
                    jmdnsOn = false;
                    jmdns.removeServiceListener(MonocleConstants.SERVICE_TYPE,
                            MonocleCompanionActivity.this);
                    jmdns.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so the static reference is available as soon as the activity is
        // created.
        INSTANCE = this;
        setContentView(R.layout.main);

        // Initial load of the configuration
        try {
            // The connect flag is loaded before the list and the JmDNS thread are set up, because
            // both branch on isConnect(); the full load(this) happens later in loadSelectedDevice.
            MonocleConfigurator.getConfigurator().loadConnect(this);

            // JmDNS is started off the UI thread so network setup does not block the screen from
            // appearing.
            Thread jmdnsThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    startJmDNS();
                }
            });
            jmdnsThread.start();

        } catch (Exception e) {
            e.printStackTrace();
            // A load failure shows an error dialog whose Close button only dismisses it; setup
            // continues with whatever configuration is in memory.
            AlertDialog aDialog = new AlertDialog.Builder(MonocleCompanionActivity.this)
                    .setMessage(getString(R.string.errorFileNotLoaded))
                    .setTitle(getString(R.string.labelError))
                    .setNeutralButton(getString(R.string.labelClose),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }
                    ).create();
            aDialog.show();
        }

        // The list is built after loading, so its sections reflect the loaded connect flag.
        ListView mainListView = (ListView) findViewById(R.id.listMain);
        mainListView.setAdapter(createListAdapter());

        // Initize and add listener to refresh button
        Button buttonRefresh = (Button) findViewById(R.id.buttonRefresh);
        // Refresh passes the stored address and port, so resolveMachine connects directly; if the
        // stored address is null it falls back to a JmDNS lookup by name.
        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Machine machine = MonocleConfigurator.getConfigurator().getSelectedMachine();
                if (machine != null) {
                    resolveMachine(machine, machine.getAddress(), machine.getPort());
                }
            }
        });

        // Show loading dialog if app is freshly launched and connecting is
        // enabled
        if (!(MonocleConfigurator.getConfigurator().isAppLoaded())
                && MonocleConfigurator.getConfigurator().isConnect()) {
            // This spinner cannot be cancelled. While it shows, resolveMachine and
            // notifyDataChanged return early, so machines found during the wait are added to the
            // configuration but are not drawn yet.
            progressDialog = ProgressDialog.show(MonocleCompanionActivity.this, "",
                    getString(R.string.messageStartupProgressDialog), true, false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The saved machine is resolved only after this two-second pause, while
                        // JmDNS, started above, can already be reporting machines.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        // Posted from finally so the device still loads if the sleep is
                        // interrupted; runOnUiThread is required because it dismisses dialogs and
                        // touches views.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadSelectedDevice();
                                MonocleConfigurator.getConfigurator().setAppLoaded(true);
                            }
                        });
                    }
                }
            }).start();
        } else {
            // Just set the app to be loaded
            MonocleConfigurator.getConfigurator().setAppLoaded(true);
        }

        // Update the refresh section with appropriate text
        updateRefreshComponents();
    }

    private void loadSelectedDevice() {
        // The startup spinner must be dismissed first, because resolveMachine returns early while
        // any progress dialog is showing.
        progressDialog.dismiss();

        // Initial load of the configuration
        try {
            // The full load supplies the selected machine, together with its stored address and
            // port, that is reconnected below.
            MonocleConfigurator.getConfigurator().load(this);

            Machine machine = MonocleConfigurator.getConfigurator().getSelectedMachine();
            if (machine != null) {
                resolveMachine(machine, machine.getAddress(), machine.getPort());
            }

        } catch (Exception e) {
            e.printStackTrace();
            AlertDialog aDialog = new AlertDialog.Builder(MonocleCompanionActivity.this)
                    .setMessage(getString(R.string.errorFileNotLoaded))
                    .setTitle(getString(R.string.labelError))
                    .setNeutralButton(getString(R.string.labelClose),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).create();
            aDialog.show();
        }
    }

    private void updateRefreshComponents() {
        Machine machine = MonocleConfigurator.getConfigurator().getSelectedMachine();
        RelativeLayout refreshLayout = (RelativeLayout) findViewById(R.id.layoutRefresh);

        // The refresh bar is shown only when connecting is on and a machine is selected; INVISIBLE
        // hides it but keeps its space in the layout.
        boolean enable = MonocleConfigurator.getConfigurator().isConnect() && machine != null;
        if (enable) {
            refreshLayout.setVisibility(View.VISIBLE);
            TextView textLastRefreshed = (TextView) findViewById(R.id.textLastRefreshed);
            Button buttonRefresh = (Button) findViewById(R.id.buttonRefresh);
            textLastRefreshed.setText(getString(R.string.labelLastRefreshed) + " "
                    + MonocleConfigurator.getConfigurator().getSettingLastRefreshedDate());
            // An OtherMachine is labelled by its address, and any other machine by its name.
            buttonRefresh.setText(getString(R.string.labelRefreshWith,
                    machine instanceof OtherMachine ? machine.getAddress() : machine.getName()));
        } else {
            refreshLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops discovery here on the UI thread, so the listener does not outlive the activity.
        stopJmDNS();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.layout.main_menu, menu);
        return true;
    }

    /**
     * Built again on every list refresh, so each section reads the configurator's current machines
     * and settings. The Connection section is always present, while the Machine and Settings
     * sections appear only when connecting is enabled.
     */
    public ListAdapter createListAdapter() {
        SeparatedListAdapter adapter = new SeparatedListAdapter(this);

        // Add section for Monocle headset
        adapter.addSection(getString(R.string.headerConnection), new ConnectListAdapter(this,
                R.layout.monocle_item, getString(R.string.labelMonocle)));

        if (MonocleConfigurator.getConfigurator().isConnect()) {
            // Add section for Machines
            adapter.addSection(getString(R.string.headerMachine), new MachineListAdapter(this,
                    R.layout.machine_item, MonocleConfigurator.getConfigurator().getMachines()));

            // Add section for Settings
            adapter.addSection(getString(R.string.headerSettings), new SettingListAdapter(this,
                    R.layout.setting_item, MonocleConfigurator.getConfigurator().getSettings()));
        }
        return adapter;
    }

    /**
     * JmDNS calls this on its own thread, so the change is posted to the UI thread. The machine is
     * recorded by service name even when connecting is off, but the list is redrawn only when it
     * is on.
     */
    @Override
    public void serviceAdded(final ServiceEvent event) {
        MonocleCompanionActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MonocleConfigurator.getConfigurator().addMachine(event.getName());
                if (MonocleConfigurator.getConfigurator().isConnect()) {
                    MonocleCompanionActivity.this.notifyDataChanged();

                    // Update the refresh section each time a machine is
                    // discovered
                    updateRefreshComponents();
                }
            }
        });
    }

    /**
     * Mirrors serviceAdded: the machine is removed by service name on the UI thread, and the list
     * is redrawn only when connecting is enabled.
     */
    @Override
    public void serviceRemoved(final ServiceEvent event) {
        MonocleCompanionActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MonocleConfigurator.getConfigurator().removeMachine(event.getName());
                if (MonocleConfigurator.getConfigurator().isConnect()) {
                    MonocleCompanionActivity.this.notifyDataChanged();

                    // Update the refresh section each time a machine is
                    // removed
                    updateRefreshComponents();
                }
            }
        });
    }

    /**
     * Resolution instead happens on demand in resolveMachine through getServiceInfo.
     */
    @Override
    public void serviceResolved(ServiceEvent event) {
        // Not used. Do nothing.
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A CheckBox here is the connect toggle, and a RadioButton is a machine row.
        if (buttonView instanceof CheckBox) {
            boolean oldValue = MonocleConfigurator.getConfigurator().isConnect();
            // The new value is applied before saving, so the save writes it; on failure the old
            // value is restored below.
            MonocleConfigurator.getConfigurator().setConnect(isChecked);

            try {
                MonocleConfigurator.getConfigurator().save(this);
            } catch (Exception ex) {
                ex.printStackTrace();
                AlertDialog aDialog = new AlertDialog.Builder(this).setMessage(
                        R.string.errorFileNotSaved).setTitle(R.string.labelError).setNeutralButton(
                        getString(R.string.labelClose), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create();
                aDialog.show();
                // Reverting keeps the in-memory flag equal to the last saved value, and the code
                // below then acts on the restored value.
                MonocleConfigurator.getConfigurator().setConnect(oldValue);
            }

            // Turning connecting off drops all discovered machines; they come back through
            // serviceAdded once JmDNS is running again.
            if (!(MonocleConfigurator.getConfigurator().isConnect())) {
                MonocleConfigurator.getConfigurator().removeAllMachines();
            }

            // Update the refresh section each time the checkbox is checked
            updateRefreshComponents();

            notifyDataChanged();

            // Spawns a thread to start or stop JmDNS in the background.
            Thread jmdnsThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (MonocleConfigurator.getConfigurator().isConnect()) {
                        startJmDNS();
                    } else {
                        stopJmDNS();
                    }
                }
            });
            jmdnsThread.setPriority(Thread.MIN_PRIORITY);
            jmdnsThread.start();
        } else if ((buttonView instanceof RadioButton) && isChecked) {
            RadioButton radio = (RadioButton) buttonView;
            // The Machine for the row is read from the radio button's tag.
            Machine machine = (Machine) radio.getTag();
            // Only react to a change if machines differ
            if (!machine.equals(MonocleConfigurator.getConfigurator().getSelectedMachine())) {
                if (machine instanceof OtherMachine) {
                    // Show previously specified IP address and Port
                    showOtherDialog((OtherMachine) machine);
                } else {
                    // Connect to machine and retrieve settings.
                    resolveMachine(machine, null, 0);
                }
            }
        }
    }

    /**
     * Shows the address and port dialog filled with the machine's last values. OK resolves the
     * machine with the typed values, and Cancel rebuilds the list so the radio buttons show the
     * previous selection again.
     */
    public void showOtherDialog(final OtherMachine machine) {

        LayoutInflater factory = LayoutInflater.from(MonocleCompanionActivity.this);
        final View textEntryView = factory.inflate(R.layout.other_machine, null);

        AlertDialog.Builder alert = new AlertDialog.Builder(MonocleCompanionActivity.this);
        alert.setTitle("");
        alert.setMessage(getString(R.string.messageOtherDialog));
        alert.setView(textEntryView);

        final EditText inputIPAddress = (EditText) textEntryView.findViewById(R.id.editTextIPAddress);
        final EditText inputPort = (EditText) textEntryView.findViewById(R.id.editTextPort);

        String hostname = machine.getAddress();
        if (hostname != null) {
            inputIPAddress.setText(hostname);
        }
        // The port field is always filled, even when no address is stored.
        inputPort.setText(String.valueOf(machine.getPort()));

        alert.setPositiveButton(getString(R.string.labelOK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // Read IP address
                String ipAddress = inputIPAddress.getText().toString();

                // Read port
                String portStr = inputPort.getText().toString();
                // A port that fails to parse, for example "80a", is only logged; port stays 0, and
                // resolveMachine is still called with it.
                int port = 0;

                // Validate input
                if (portStr.trim().length() > 0) {
                    try {
                        port = Integer.parseInt(portStr);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Resolve with input parameters
                resolveMachine(machine, ipAddress, port);
            }
        });

        alert.setNegativeButton(getString(R.string.labelCancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cleared so that a later error dialog will not reopen a dialog the user
                        // cancelled.
                        otherDialog = null;
                        // Refresh the list to display the correct selected
                        // radio button
                        notifyDataChanged();
                    }
                });

        // show() creates the dialog. getButton only returns the OK button after that, which is why
        // the watcher is built afterwards.
        otherDialog = alert.show();
        final AlertDialog dialog = otherDialog;
        // Enable the OK button only when both address and port are filled in
        TextWatcher watcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher runs only on edits, so OK starts enabled with whatever was
                // prefilled. For example, a port of "8080" with a blank address disables OK until
                // an address is typed.
                boolean enable = (inputPort.getText().toString().trim().length() > 0)
                        && (inputIPAddress.getText().toString().trim().length() > 0);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enable);
            }
        };

        inputPort.addTextChangedListener(watcher);
        inputIPAddress.addTextChangedListener(watcher);
    }

    // If null is passed in as hostAddress then the jmdns is used to get the
    // servce info
    public synchronized void resolveMachine(final Machine machine, final String hostAddress,
            final int portNumber) {
        // Only one connection runs at a time: while the startup or connection spinner shows, the
        // call is ignored.
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }

        // The name is used in the progress and error messages: a regular machine uses its name,
        // and an OtherMachine uses the address passed in, or its stored address when none was
        // passed.
        final String name;
        if (!(machine instanceof OtherMachine)) {
            name = machine.getName();
        } else if (hostAddress != null) {
            name = hostAddress;
        } else {
            name = machine.getAddress();
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Socket socket = null;
                try {
                    String host = hostAddress;
                    int port = portNumber;
                    if (host == null) {
                        // With no host given, the service is looked up by the machine's name
                        // through JmDNS, waiting up to 5000 ms.
                        ServiceInfo info = jmdns.getServiceInfo(MonocleConstants.SERVICE_TYPE,
                                machine.getName(), 5000L);
                        if (info == null) {
                            // Don't allow connection to machine if the service
                            // cannot be resolved
                            throw new Exception();
                        } else {
                            host = info.getHostAddress();
                            port = info.getPort();
                        }
                    }

                    socket = new Socket();
                    // Connects with CONNECTION_TIMEOUT as the limit, so an unreachable host ends
                    // in an exception instead of hanging.
                    socket.connect(new InetSocketAddress(host, port),
                            MonocleConstants.CONNECTION_TIMEOUT);
                    if (!socket.isConnected()) {
                        throw new Exception();
                    }

                    // autoFlush is true, so println sends the signature line at once.
                    PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                    BufferedReader in = new BufferedReader(new InputStreamReader(
                            socket.getInputStream()));

                    // Handshake: send the signature line, then expect one line of the form KEY=N,
                    // where KEY matches VERSION_STRING ignoring case and surrounding spaces.
                    out.println(MonocleConstants.MONOCLE_COMPANION_APP_SIGNATURE);

                    String inputLine;
                    String[] result;
                    int version = -1;

                    inputLine = in.readLine();
                    if (inputLine != null) {
                        result = inputLine.trim().split("=");
                        if (result.length == 2) {
                            if (result[0].trim()
                                    .equalsIgnoreCase(MonocleConstants.VERSION_STRING)) {
                                // For example, a reply made of VERSION_STRING followed by "= 3"
                                // gives version 3. A non-numeric value throws
                                // NumberFormatException, which is reported as not resolved.
                                version = Integer.valueOf(result[1].trim());
                            }
                        }
                    }

                    // A version below the supported ones means Monocle on the machine is too old,
                    // and one above them means this app is too old.
                    if (version < 0) {
                        // A missing, empty or malformed first line leaves version at -1 and is
                        // treated as a failed connection.
                        throw new Exception();
                    } else if (version < MonocleConstants.MINIMUM_SUPPORTED_MONOCLE_VERSION) {
                        connectionEnded(machine, getString(R.string.monocleTooOld));
                    } else if (version <= MonocleConstants.MAXIMUM_SUPPORTED_MONOCLE_VERSION) {
                        // Settings are read until the machine closes the stream. For example,
                        // "Brightness = 5, Screen brightness" gives the name Brightness, the value
                        // 5 and the display name Screen brightness. A line with no '=' or with
                        // more than one '=' is dropped, and with three or more comma parts the
                        // display name stays empty.
                        List<Setting> settings = new ArrayList<Setting>();
                        while ((inputLine = in.readLine()) != null) {
                            result = inputLine.split("=");
                            if (result.length == 2) {
                                // SettingName = SettingValue [, Setting user
                                // friendly textual description
                                // Has both setting name and value
                                String settingName = result[0].trim();
                                String[] values = result[1].trim().split(",");
                                String settingValue = values[0].trim();
                                String settingDisplayName = "";
                                if (values.length == 2) {
                                    settingDisplayName = values[1].trim();
                                }

                                // Skip comments and special TelemetryAddress
                                // setting and blank setting names
                                if (settingName.length() > 0 && settingName.charAt(0) != '#'
                                        && !settingName.equalsIgnoreCase(
                                                MonocleConstants.TELEMETRY_ADDRESS)) {
                                    Setting s = new Setting(settingName, settingValue);
                                    s.setDisplayName(settingDisplayName);
                                    settings.add(s);
                                }
                            }
                        }
                        // Replace settings with newly discovered or loaded
                        // settings
                        MonocleConfigurator.getConfigurator().setSettings(settings);
                        // Update machine's ip address and port number
                        machine.setAddress(host);
                        // The address and port that actually worked are stored on the machine, so
                        // Refresh and the next launch connect directly without a JmDNS lookup.
                        machine.setPort(port);
                        MonocleConfigurator.getConfigurator().setSelectedMachine(machine);

                        // Attempt to store this value to persistence layer.
                        try {
                            // A save failure is reported as errorFileNotSaved, and the return
                            // skips the success report below.
                            MonocleConfigurator.getConfigurator().save(MonocleCompanionActivity.this);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            connectionEnded(machine, getString(R.string.errorFileNotSaved));
                            return;
                        }

                        // A null message tells connectionEnded that the connection succeeded.
                        connectionEnded(machine, null);
                    } else {
                        connectionEnded(machine, getString(R.string.companionAppTooOld));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure in lookup, connect, handshake or reading ends up here; an
                    // OtherMachine message includes the name, and other machines get a generic
                    // message.
                    connectionEnded(
                            machine,
                            (machine instanceof OtherMachine) ? getString(
                                    R.string.errorOtherMachineNotResolved, name)
                                    : getString(R.string.errorMachineNotResolved));
                } finally {
                    // Closing the socket closes its streams too, on every path.
                    if (socket != null) {
                        try {
                            // Closing the socket in finally covers the success, version-mismatch
                            // and failure paths alike.
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };

        // The spinner is shown before the thread starts, so the guard at the top of this method
        // and notifyDataChanged already see it as showing.
        progressDialog = ProgressDialog.show(MonocleCompanionActivity.this, "",
                getString(R.string.messageProgressDialog, name), true, false);
        Thread connectionThread = new Thread(runnable, "Connection Checker");
        connectionThread.start();
    }

    // Callback from connection thread
    public synchronized void connectionEnded(final Machine machine, final String errorMessage) {
        // Called from the connection thread, so all UI work is posted to the UI thread.
        MonocleCompanionActivity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // Dismissed first because notifyDataChanged, called at the end, skips the rebuild
                // while the dialog is still showing.
                progressDialog.dismiss();

                if (errorMessage == null) {
                    Toast.makeText(MonocleCompanionActivity.this, getString(R.string.labelSuccess),
                            Toast.LENGTH_SHORT).show();
                    // On success the address dialog is forgotten, so it is not reopened later.
                    otherDialog = null;
                } else {
                    // After launch, an error gets a dialog whose Close button reopens the address
                    // dialog for an OtherMachine, unless that dialog was cancelled. During
                    // startup, the saved selection is cleared and saved instead, and any save
                    // error is only logged.
                    if (MonocleConfigurator.getConfigurator().isAppLoaded()) {
                        AlertDialog aDialog = new AlertDialog.Builder(MonocleCompanionActivity.this)
                                .setMessage(errorMessage)
                                .setTitle("")
                                .setNeutralButton(getString(R.string.labelClose),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                    int whichButton) {

                                                // Reopen the other machine
                                                // dialog after an error
                                                if (machine instanceof OtherMachine
                                                        && otherDialog != null) {
                                                    otherDialog.show();
                                                }
                                            }
                                        }).create();
                        aDialog.show();

                    } else {
                        // Reconnecting with the last selected machine at
                        // startup failed, so unselect the machine
                        MonocleConfigurator.getConfigurator().setSelectedMachine(null);

                        // Attempt to store this value to persistence layer.
                        try {
                            MonocleConfigurator.getConfigurator().save(MonocleCompanionActivity.this);
                        } catch (Exception ex) {
                            ex.printStackTrace();

                        }
                    }
                }

                // Update the refresh section
                updateRefreshComponents();

                // Rebuilding the list makes the radio buttons show the new selection on success,
                // or the previous one on failure.
                notifyDataChanged();
            }
        });
    }

    // Rebuilds the list unless a progress dialog is showing
    public synchronized void notifyDataChanged() {
        // While a progress dialog is showing, the rebuild is skipped; connectionEnded rebuilds the
        // list after dismissing the dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        ListView mainListView = (ListView) findViewById(R.id.listMain);
        mainListView.setAdapter(createListAdapter());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the About item has an action, but the method returns true for every item.
        switch (item.getItemId()) {
            case R.id.about_menu_item:
                showAboutDialog();
                break;
        }
        return true;
    }

    public void showAboutDialog() {
        LayoutInflater factory = LayoutInflater.from(MonocleCompanionActivity.this);
        final View textEntryView = factory.inflate(R.layout.about_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(MonocleCompanionActivity.this);
        builder.setTitle(getString(R.string.menuAbout));
        builder.setView(textEntryView);

        TextView textVersion = (TextView) textEntryView.findViewById(R.id.textVersion);
        // The version string resource is inserted into the labelVersion format.
        textVersion.setText(getString(R.string.labelVersion, getString(R.string.version)));

        TextView textPrivacyLink = (TextView) textEntryView.findViewById(R.id.textPrivacyLink);
        // LinkMovementMethod makes links in the privacy text respond to taps.
        textPrivacyLink.setMovementMethod(LinkMovementMethod.getInstance());

        builder.show();
    }
}
