/*
 * Drives a firmware update of a paired BLE band from one screen. A button press asks the band for
 * its firmware version, a background HTTP POST asks the server for the newest build, and a
 * comparison decides whether to offer a download. From there control moves by broadcast: the
 * finished download starts BluetoothLeService, the upgrade-start broadcast triggers a scan for a
 * device named "DfuTarg", and finding it hands the downloaded file to the Nordic DFU library
 * through DfuServiceInitiator. mUpdateReceiver handles the app's broadcasts and mDfuUpdateReceiver
 * handles the library's local ones, and both share the static progress dialog and the retry
 * counters. An "otaState" entry in the SQLite running data marks an update as in flight, so a
 * later launch can resume or abandon it.
 */
package com.lanratra.ibraceletplus.zebfit;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanratra.ibraceletplus.zebfit.ota.DfuService;
import com.lanratra.ibraceletplus.zebfit.theme.premier.PremierMainActivity;
import com.lanratra.ibraceletplus.zebfit.utils.DownloadFile;
import com.lanratra.ibraceletplus.zebfit.utils.SysUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuServiceInitiator;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class OtaActivity extends BleFragmentActivity implements View.OnClickListener {
    /**
     * Intent extra keys exposed for other classes; nothing in this class reads them.
     */
    public static final String EXTRA_DATA = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_DATA";

    public static final String EXTRA_DEVICE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_DEVICE_NAME";
    public static final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_DEVICE_ADDRESS";
    public static final String EXTRA_FILE_PATH = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_FILE_PATH";
    public static final String EXTRA_FILE_URI = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_FILE_URI";
	public static final String EXTRA_LOG_URI = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_LOG_URI";

    /**
     * Keys under which startOtaService records the DFU target name, file name, file type and file
     * size in the "walknote" preferences.
     */
    private static final String PREFS_DEVICE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_DEVICE_NAME";
    private static final String PREFS_FILE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_NAME";
    private static final String PREFS_FILE_TYPE = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_TYPE";
    private static final String PREFS_FILE_SIZE = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_SIZE";

    private TextView tv_fw, tv_msg, tv_hw, tv_usable_fw;
    private Button but_sle_firmware;
    private LinearLayout re_return;
    /**
     * Opened in init() and written through by startOtaService, so init() must run before any DFU
     * start.
     */
    private SharedPreferences share = null;
    private ProgressBar mProgressBar;
    /**
     * Static, so every instance and the nested callbacks share one helper; initDb replaces it on
     * each onCreate.
     */
    public static IBraceletplusSQLiteHelper iBraceletplusHelper;

    /**
     * Set to 1 in onActivityResult when the bundled asset is newer than the stored version.
     */
    private int otabut = 0;

    private String TAG = "OtaActivity";

    private Handler mHandler = new Handler();
    protected int deviceVerion = 0;

    /**
     * Set only when the DFU library reports completion with a dialog present; while it is false,
     * scan timeouts and DFU errors keep retrying.
     */
    protected boolean bOtaSuccess = false;
    /**
     * Rescan retries since the last upgrade start; both retry paths stop once it reaches 10.
     */
    protected int otaTryTimes = 0;
    /**
     * Gate for the device-version broadcast: the button press sets it and the first reply clears
     * it, so unrequested version reports are ignored.
     */
    private boolean bCheckFw = false;
    /**
     * True while a scan is looking for the "DfuTarg" device; cleared when it is found or when
     * retries stop, so later scan hits don't start a second DFU.
     */
    protected boolean bStartOtaScaning = false;

    /**
     * Destination of copyFile, a file at the root of external storage.
     */
    private final static String UPDATE_FILE_PATH = Environment.getExternalStorageDirectory() + "/updatehex.hex";

    /**
     * Keyed by the four-character project code cut from the firmware version, and each getter
     * falls back to a default for unknown codes. The maps are static and persist across instances;
     * refilling them in onCreate overwrites the same keys.
     */
    public static HashMap<String, Integer> projectCodeTypeOtaMap = new HashMap<>();
    public static HashMap<String, String> projectCodeTypeOtaFileTypeMap = new HashMap<>();
    public static HashMap<String, Integer> projectCodeTypeOtaFileTypeValueMap = new HashMap<>();

    /**
     * Stays 0 until 500 ms after the first DISCONNECTING progress report; DFU error text is shown
     * only once it is 1.
     */
    private int startcount;
    /**
     * Created in init() on the UI thread, so messages the worker thread sends to it are handled on
     * the UI thread.
     */
    Handler firmwareUpgradeHandler;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static and shared by both receivers. startDownloadFwFile or the resume dialog creates it,
     * and onDestroy dismisses and clears it.
     */
    private static ProgressDialog progressDialog;
    private String filename;
    /**
     * Time of the last accepted click; onClick drops clicks that arrive within 1000 ms of it.
     */
    private long lastClick = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature has to be requested before setContentView, so it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ota);
        // The helper has to exist before init() and IsShowOtaDetection, which read running data
        // through it.
        initDb();
        initProjectCodeTypeOtaMap();
        initProjectCodeTypeOtaFileTypeMap();
        initProjectCodeTypeOtaFileTypeValueMap();
        init();

        bStopService = false;

        Bundle extras = getIntent().getExtras();
        // A caller can skip the version check by passing forceUpdate along with the version,
        // project code and URL; the download then starts at once.
        if (extras != null && extras.getBoolean("forceUpdate")) {
            newServerFwVer = extras.getString("newServerFwVer");
            fwProjectCode = extras.getString("fwProjectCode");
            String url = extras.getString("url");
            startDownloadFwFile(newServerFwVer, fwProjectCode, url);
        }

        // Checks for an update an earlier session left unfinished and offers to resume it.
        IsShowOtaDetection();
    }

    /**
     * Opens "zebfit.db" with schema version 2 through the helper.
     */
    private void initDb() {
        iBraceletplusHelper=new IBraceletplusSQLiteHelper(OtaActivity.this,"zebfit.db",null,2);
    }

    private void scanDevices(boolean enable) {
        scanLeDevice(enable);
    }

    /**
     * Copies the first file listed in the "fw" asset folder to UPDATE_FILE_PATH, deleting any
     * earlier copy first. Any IOException is swallowed, which leaves whatever was written so far.
     */
    private void copyFile() {
        try {
            InputStream lInFile = getAssets().open("fw/" + getAssets().list("fw")[0]);
            File lOutFile = new File(UPDATE_FILE_PATH);
            if (lOutFile.exists()) lOutFile.delete();
            lOutFile.createNewFile();
            inputstreamtofile(lInFile,lOutFile);
            lInFile.close();
            // Prints the length of the copied file to standard output.
            System.out.println("\u5347\u7ea7\u6587\u4ef6\u5927\u5c0f \uff1a " +  lOutFile.length());
        } catch (IOException lE) {
        }
    }

    /**
     * Copies in 8192-byte chunks until read returns -1, then closes both the output and the input
     * stream, so the caller's stream is already closed when this returns.
     */
    private void inputstreamtofile(InputStream ins,File file) throws IOException {
        OutputStream os = new FileOutputStream(file);
        int bytesRead;
        byte[] buffer = new byte[8192];
        while ((bytesRead = ins.read(buffer, 0, 8192)) != -1) {
            os.write(buffer, 0, bytesRead);
        }
        os.close();
        ins.close();
    }

    /**
     * Wires the views, registers both receivers and builds the handler for the server reply.
     * Passing BROADCAST_PERMISSION means only senders that hold that permission reach
     * mUpdateReceiver.
     */
    private void init() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("zebfit.BLESTATECHANGED_BROADCAST");
        intentFilter.addAction("zebfit.SCANDEVICEDATA_BROADCAST");
        intentFilter.addAction("zebfit.ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT");
        intentFilter.addAction("walknote.service.ota.updateiii");
        intentFilter.addAction("zebfit.ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION");
        intentFilter.addAction("zebfit.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION");
        intentFilter.addAction("zebfit.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS");
        intentFilter.addAction("zebfit.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR");
        intentFilter.addAction("zebfit.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_START");
        intentFilter.addAction("zebfit.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_PROCEEDING");
        intentFilter.addAction("zebfit.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_SUCCESS");
        intentFilter.addAction("zebfit.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_ERROR");

        registerReceiver(mUpdateReceiver, intentFilter, BROADCAST_PERMISSION, null);

        // hexStr2Str turns the hex version string held by PremierMainActivity into the text shown
        // before the band is queried.
        String fwVersion = SysUtils.hexStr2Str(PremierMainActivity.getdeviceVersion());
        share = super.getSharedPreferences("walknote", Context.MODE_PRIVATE);
        re_return = (LinearLayout) findViewById(R.id.return_back);
        re_return.setOnClickListener(this);
        tv_fw = (TextView) findViewById(R.id.tv_fw);
        tv_msg = (TextView) findViewById(R.id.tv_msg);
        tv_hw = (TextView) findViewById(R.id.tv_hw);
        but_sle_firmware = (Button) findViewById(R.id.but_sle_firmware);
        but_sle_firmware.setOnClickListener(this);
        tv_usable_fw = (TextView) findViewById(R.id.tv_usable_fw);
        mProgressBar = (ProgressBar) findViewById(R.id.progressbar_file);
        share.getString("fw", "");
        tv_fw.setText(getResources().getString(R.string.firmware_version)+ "\n" + fwVersion);
        tv_hw.setText(getResources().getString(R.string.hardware_version) + "\n");
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The DFU library reports through LocalBroadcastManager, so its receiver is registered
        // there rather than with the system.
        broadcastManager.registerReceiver(mDfuUpdateReceiver, makeDfuUpdateIntentFilter());

        // The Handler is built here on the UI thread, so this callback runs there and can show
        // dialogs even though the result comes from the worker thread.
        firmwareUpgradeHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                String result = msg.getData().getString("result");
                Log.i(TAG, "upgrade result:" + result);

                try {
                    // The reply is expected to hold updateInfo with string versionCode and fwUrl,
                    // plus updateTips.default. A missing key, a non-string value, or the empty
                    // string returned on network failure throws instead, and the no-update dialog
                    // is shown.
                    JSONObject jsonObject = new JSONObject(result);

                    JSONObject updateInfo = jsonObject.getJSONObject("updateInfo");
                    String versionCode = (String)updateInfo.get("versionCode");
                    String fwUrl = (String)updateInfo.get("fwUrl");
                    JSONObject updateTips = updateInfo.getJSONObject("updateTips");
                    String updateTip = updateTips.getString("default");

                    // errorCode is fixed at 0 here, so the version broadcast is decided by the
                    // version numbers alone.
                    int errorCode = 0;
                    Log.w(TAG, "ble auth result : " + errorCode);
                    Intent newIntent = new Intent("zebfit.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION");
                    newIntent.putExtra("errorCode", errorCode);
                    newIntent.putExtra("firmwareVer", versionCode);
                    newIntent.putExtra("url", fwUrl);
                    newIntent.putExtra("updateTip", updateTip);
                    // The comparison with the band's version happens in mUpdateReceiver when this
                    // broadcast comes back.
                    sendBroadcast(newIntent);
                } catch (JSONException e) {
                    e.printStackTrace();

                    new AlertDialog.Builder(OtaActivity.this).
                            setMessage(R.string.no_update_firmware).
                            setPositiveButton(R.string.action_ok,null).show();
                }catch (Exception e){
                    e.printStackTrace();

                    new AlertDialog.Builder(OtaActivity.this).
                            setMessage(R.string.no_update_firmware).
                            setPositiveButton(R.string.action_ok,null).show();
                }

                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Both receivers are unregistered before super.onDestroy, so no broadcast reaches a
        // destroyed activity. The scan is stopped, and the static dialog is dismissed and cleared
        // so the next instance does not inherit it.
        broadcastManager.unregisterReceiver(mDfuUpdateReceiver);
        unregisterReceiver(mUpdateReceiver);
        scanDevices(false);

        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Registered without a handler, so it runs on the main thread; each branch advances one stage
     * of the update.
     */
    private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("zebfit.SCANDEVICEDATA_BROADCAST")) {
                String name = intent.getStringExtra("device_name");
                if(name == null) {
                    return;
                }

                Log.i("ota", "name=" + name);
                // Scan hits are acted on only during an OTA scan. The first device named
                // "DfuTarg", in any letter case, stops the scan, and the flag is cleared before
                // startOtaService so that further hits don't start DFU again.
                if(bStartOtaScaning) {
                    if (name.equalsIgnoreCase("DfuTarg")) {
                        scanDevices(false);
                        bStartOtaScaning = false;
                        share = getSharedPreferences("walknote", Context.MODE_PRIVATE);
                        startOtaService(newServerFwVer);
                    }
                }
            } else if (action.equals("zebfit.ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT")) {
                // Allows at most 10 retries, as otaTryTimes goes from 0 to 10. Each retry stops
                // and then starts the scan so it begins afresh; once bOtaSuccess is set or the
                // count reaches 10, the OTA scan flag is dropped.
                if(!bOtaSuccess && otaTryTimes < 10) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Log.e(TAG, "start ota service");
                            otaTryTimes++;
                            Log.i(TAG, String.format("retry [%1$d] startOtaService", otaTryTimes));
                            bStartOtaScaning = true;
                            scanDevices(false);
                            scanDevices(true);
                        }
                    });
                }else{
                    bStartOtaScaning = false;
                }
            } else if (action.equals("zebfit.ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION")) {
                // Version reports are ignored unless the button asked for one; clearing the flag
                // at once keeps a second report from starting a second server query.
                if(!bCheckFw)
                    return;

                bCheckFw = false;
                // The fwVer extra must be present. hwVer may be missing, and then its null is kept
                // rather than trimmed.
                fwVer = intent.getStringExtra("fwVer").trim();
                if (intent.getStringExtra("hwVer") == null)
                    hwVer = intent.getStringExtra("hwVer");
                else
                    hwVer = intent.getStringExtra("hwVer").trim();

                fwVer = SysUtils.hexStr2Str(fwVer);

                tv_fw.setText(getResources().getString(R.string.firmware_version) + "\n" + fwVer);
                tv_hw.setText(getResources().getString(R.string.hardware_version) + "\n" + hwVer);

                // The decoded version must be at least 8 characters long; characters 4 to 7 form
                // the project code. For example, "CCHN" in those positions is sent to the server
                // and selects that code's map entries.
                fwProjectCode = fwVer.substring(4, 8);
                startGetFirmwareUpgradeInfoThread(fwProjectCode);

            }else if (action.equals("zebfit.BLESTATECHANGED_BROADCAST")) {
                int state = intent.getIntExtra("state", 0);
                onNotifyBleState(state);
            }else if (action.equals("zebfit.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION")) {

                String cur_firmware_version_is_newest;
                int errorCode;
                String newFwVerStr = "";
                String curFwVerStr = "";
                int newFwVerInt = 0;
                int curFwVerInt = 0;
                char[] chars;

                errorCode = intent.getIntExtra("errorCode", 0);
                newServerFwVer = intent.getStringExtra("firmwareVer");
                // versions are compared by the concatenated character codes after index 9
                chars = newServerFwVer.toCharArray();
                // For "ABCDEFGHI12", characters '1' and '2' give "49" and "50", so newFwVerStr
                // becomes "4950"; a version of 9 characters or fewer leaves it empty.
                for (int i = 9; i < chars.length; i++) {
                    newFwVerStr = newFwVerStr + String.valueOf((int) chars[i]);
                }

                final String url = intent.getStringExtra("url");

                // fwVer must already be set by the device-version branch. A current version
                // "ABCDEFGHI09" gives "4857", so the server build above counts as newer.
                chars = fwVer.toCharArray();
                for (int i = 9; i < chars.length; i++) {
                    curFwVerStr = curFwVerStr + String.valueOf((int) chars[i]);
                }

                // Every character adds two or three digits. Five digit characters already give ten
                // digits, such as "4848484848", which is beyond int range; that case, or an empty
                // string, throws and leaves the value 0.
                try {
                    newFwVerInt = Integer.valueOf(newFwVerStr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                try {
                    curFwVerInt = Integer.valueOf(curFwVerStr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // A non-zero error, or a server number no larger than the current one, shows the
                // "already newest" message. A server value that failed to parse stays 0 and always
                // lands here.
                if (errorCode != 0 || newFwVerInt <= curFwVerInt) {
                    cur_firmware_version_is_newest = String.format(OtaActivity.this.getString(R.string.cur_firmware_version_is_newest), newServerFwVer);
                    new AlertDialog.Builder(OtaActivity.this).
                            setTitle(R.string.app_info).
                            setMessage(cur_firmware_version_is_newest).
                            setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).
                            show();
                } else {
                    new AlertDialog.Builder(OtaActivity.this).
                            setTitle(R.string.app_info).
                            setMessage(String.format(getResources().getString(R.string.action_new_firmware_message_fmt), newServerFwVer)).
                            setPositiveButton(R.string.action_upgrade, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The download uses the project code from the last version
                                    // check and the URL carried by this broadcast.
                                    startDownloadFwFile(newServerFwVer, fwProjectCode, url);
                                }
                            }).
                            setNegativeButton(R.string.action_cancel, null).
                            show();
                }
            } else if (action.equals("zebfit.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS")) {

                // Waits 5 s, then asks BluetoothLeService to start the upgrade with the
                // "startUpgradeFirmware" command; the Handler is made on the main thread, so the
                // runnable runs there.
                new Handler().postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        Intent serviceIntent = new Intent(OtaActivity.this, BluetoothLeService.class);
                        Bundle cmdBundle = new Bundle();
                        cmdBundle.putString("cmd", "startUpgradeFirmware");
                        serviceIntent.putExtras(cmdBundle);
                        serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startService(serviceIntent);

                        if (progressDialog != null) {
                            progressDialog.setMessage(getResources().getString(R.string.download_new_firmware_version_file_success));
						}

                        startUpgradeFirmwareBool = true;
                    }
                }, 5000);
            } else if (action.equals("zebfit.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR")) {
                // Relies on the download dialog from startDownloadFwFile still existing.
                progressDialog.hide();
                Toast.makeText(getApplicationContext(), R.string.download_new_firmware_version_file_error, Toast.LENGTH_SHORT).show();
            } else if (action.equals("zebfit.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_START")) {
                String message = intent.getStringExtra("message");
                if (progressDialog != null) {
                    progressDialog.setMessage(message);
                }
                // A new upgrade attempt resets the success flag and the retry count and arms the
                // OTA scan. The scan is stopped now and restarted 5 s later, so the "DfuTarg"
                // search starts from a fresh scan.
                bOtaSuccess = false;
                otaTryTimes = 0;
                bStartOtaScaning = true;

                scanDevices(false);

                new Handler().postDelayed(new Runnable(){
                    @Override
                    public void run() {

                        scanDevices(true);
                    }
                }, 5000);
            } else if (action.equals("zebfit.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_PROCEEDING")) {
                // percent is expected to be 0..100, matching the dialog's maximum of 100.
                int percent = intent.getIntExtra("percent", 0);
                intent.getIntExtra("byteRate", 0);
                intent.getIntExtra("elapsedTime", 0);
                if (progressDialog != null) {
                    progressDialog.setProgress(percent);
                    progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_proceeding));
                }
            } else if (action.equals("zebfit.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_SUCCESS")) {
                // Clears the flag in SysUtils that marks a pending firmware update.
                SysUtils.isNeedUpdateFw = false;

                int percent = intent.getIntExtra("percent", 0);
                intent.getIntExtra("byteRate", 0);
                intent.getIntExtra("elapsedTime", 0);
                if (progressDialog != null) {
                    progressDialog.setProgress(percent);
                    progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_success));
                    progressDialog.hide();
                }
            } else if (action.equals("zebfit.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_ERROR")) {
                int percent = intent.getIntExtra("percent", 0);
                int byteRate = intent.getIntExtra("byteRate", 0);
                int elapsedTime = intent.getIntExtra("elapsedTime", 0);
                String errStr = intent.getStringExtra("errStr");
                if (progressDialog != null) {
                    progressDialog.setProgress(percent);
                    // The dialog shows the error text, then the seconds, then the bytes per
                    // second, as built by generateDisplayMsg.
                    progressDialog.setMessage(generateDisplayMsg(errStr, elapsedTime, byteRate));
                    progressDialog.hide();
                }
            }
        }
    };

    /**
     * Set once the upgrade command has been sent and cleared when DFU completes.
     */
    private Boolean startUpgradeFirmwareBool = false;

    /**
     * Receives the "state" extra of the BLE state broadcast, or 0 if it is absent; the body is
     * empty here.
     */
    public void onNotifyBleState(int state) {
    }

    @Override
    public void onClick(View v) {
        // Drops any click that arrives within one second of the last accepted one, so a double tap
        // doesn't query the band twice.
        if(System.currentTimeMillis() - lastClick < 1000){
            return;
        }
        lastClick = System.currentTimeMillis();

        switch (v.getId()) {
            case R.id.return_back:
                finish();
                break;

            case R.id.but_sle_firmware:

                // The stored BLE state defaults to "0". States 0 and 1, or no stored address,
                // count as no usable device.
                int curState = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "cur_ble_state", String.valueOf(0)));
                BleDeviceItem bleDevice = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
                String address = bleDevice.getBleDeviceAddress();
                if(address == null || curState == 0 || curState == 1) {
                    new AlertDialog.Builder(OtaActivity.this).
                            setTitle(R.string.app_info).
                            setMessage(getResources().getString(R.string.app_device_error_not_available)).
                            setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            }).
                            show();
                    return;
                }

                // Setting bCheckFw after the request still works, because the reply arrives as a
                // broadcast on this same thread only after onClick returns.
                readDeviceInfo();
                bCheckFw = true;

                break;
        }

    }

    /**
     * Finds the downloaded file, records what is being flashed and hands the file to the DFU
     * library. It also writes the running-data entries that let IsShowOtaDetection resume after a
     * restart.
     */
    public void startOtaService(String newServerFwVer) {
        String filePath = getExternalFilesDir("").getAbsolutePath();
        filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The file is looked up in zebfit/firmware under the external storage root, named as the
        // version plus the project code's extension, e.g. "ABCDEFGHI12.zip".
        String firmwareFilename = filePath + "/zebfit/firmware/"+ newServerFwVer + getProjectCodeTypeOtaFileType(fwProjectCode);
        File file = new File(firmwareFilename);
        // Rejects a name that resolves outside the firmware folder, such as a version containing
        // "../", and also a file that was never downloaded.
        if(!isInsideDir(new File(filePath + "/zebfit/firmware"), file) || !file.exists()) {
            Toast.makeText(getApplicationContext(), getResources().getText(R.string.otaFileError), Toast.LENGTH_SHORT).show();
            return;
        }
        SharedPreferences.Editor editor = share.edit();
        editor.putString(PREFS_DEVICE_NAME, "DfuTarg");
        editor.putString(PREFS_FILE_NAME, file.getName());
        editor.putString(PREFS_FILE_TYPE, "4");
        editor.putString(PREFS_FILE_SIZE, "" + file.length());
        // commit writes synchronously, so the preferences are stored before DFU starts.
        editor.commit();

        BleDeviceItem device = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
        String bleDeviceAddress = device.getBleDeviceAddress();
        // As the map is filled here, every code and the default give 2, so DFU targets
        // SysUtils.calcNewDeviceAddress of the stored address with 1.
        int projectCodeTypeOta = getProjectCodeTypeOta(fwProjectCode);
        if(projectCodeTypeOta == 2) {
            bleDeviceAddress = SysUtils.calcNewDeviceAddress(device.getBleDeviceAddress(), 1);
        }
        // Kept so the address DFU actually targets can be stored as "otaMac_1" below, next to the
        // band's normal address.
        EnterOtaMac = bleDeviceAddress;

        // Saved so a resume after restart can rebuild the file name and project code without
        // another server query.
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "newServerFwVer", newServerFwVer);
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "fwProjectCode", fwProjectCode);

        // The library gets the upper-cased address, runs without a foreground service or
        // notification, and does not keep the bond after the update.
        final DfuServiceInitiator starter = new DfuServiceInitiator(bleDeviceAddress.toUpperCase())
                .setForeground(false)
                .setDisableNotification(true)
                .setKeepBond(false);

        int otaFileType = getProjectCodeTypeOtaFileTypeValue(fwProjectCode);
        starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        // Every stored value is 0, which is DfuBaseService.TYPE_AUTO, so these codes take the zip
        // path; any other type is sent as a bin or hex file with no init file.
        if(otaFileType == DfuBaseService.TYPE_AUTO) {
            starter.setZip(null, firmwareFilename);
        } else {
            starter.setBinOrHex(otaFileType, null, firmwareFilename).setInitFile(null, null);
        }


        // start hands the work to DfuService; progress and errors come back through
        // mDfuUpdateReceiver.
        starter.start(this, DfuService.class);

        if(EnterOtaMac.length() == 0)
            return;
        BleDeviceItem otaDevice = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
        // otaState 1 marks the update as in flight until PROGRESS_COMPLETED, or the give-up
        // button, sets it back to 0.
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "otaState", String.valueOf(1));
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "otaDeviceName", String.valueOf(otaDevice.getBleDeviceName()));
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "otaMac", String.valueOf(otaDevice.getBleDeviceAddress()));
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "otaMac_1", String.valueOf(EnterOtaMac));
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "otaName", "DfuTarg");
	}

    private String EnterOtaMac = "";

    /**
     * Maps project code to OTA type; getProjectCodeTypeOta treats any code not listed as 2.
     */
    private void initProjectCodeTypeOtaMap() {
        projectCodeTypeOtaMap.put("DS_N", 2);
        projectCodeTypeOtaMap.put("GB_N", 2);
        projectCodeTypeOtaMap.put("CCHN", 2);
        projectCodeTypeOtaMap.put("CAJN", 2);
        projectCodeTypeOtaMap.put("CBKN", 2);
        projectCodeTypeOtaMap.put("CCKN", 2);
        projectCodeTypeOtaMap.put("CDKN", 2);
        projectCodeTypeOtaMap.put("CMAB", 2);
        projectCodeTypeOtaMap.put("CEKN", 2);

    }

    protected int getProjectCodeTypeOta(String projectCode) {

        // containsKey guards the unboxing, because get on a missing key returns null.
        return  projectCodeTypeOtaMap.containsKey(projectCode)?projectCodeTypeOtaMap.get(projectCode):2;
    }

    /**
     * Maps project code to the firmware file's extension; unlisted codes, "CMAB" among them, fall
     * back to ".zip".
     */
    private void initProjectCodeTypeOtaFileTypeMap() {
        projectCodeTypeOtaFileTypeMap.put("DS_N", ".zip");
        projectCodeTypeOtaFileTypeMap.put("GB_N", ".zip");
        projectCodeTypeOtaFileTypeMap.put("CCHN", ".zip");
        projectCodeTypeOtaFileTypeMap.put("CAJN", ".zip");
        projectCodeTypeOtaFileTypeMap.put("CBKN", ".zip");
        projectCodeTypeOtaFileTypeMap.put("CCKN", ".zip");
        projectCodeTypeOtaFileTypeMap.put("CDKN", ".zip");
        projectCodeTypeOtaFileTypeMap.put("CEKN", ".zip");
    }

    protected String getProjectCodeTypeOtaFileType(String projectCode) {

        return  projectCodeTypeOtaFileTypeMap.containsKey(projectCode)?projectCodeTypeOtaFileTypeMap.get(projectCode):".zip";
    }

    /**
     * Maps project code to the file type passed to the DFU library; unlisted codes also get 0.
     */
    private void initProjectCodeTypeOtaFileTypeValueMap() {
        projectCodeTypeOtaFileTypeValueMap.put("DS_N", 0);
        projectCodeTypeOtaFileTypeValueMap.put("GB_N", 0);
        projectCodeTypeOtaFileTypeValueMap.put("CCHN", 0);
        projectCodeTypeOtaFileTypeValueMap.put("CAJN", 0);
        projectCodeTypeOtaFileTypeValueMap.put("CBKN", 0);
        projectCodeTypeOtaFileTypeValueMap.put("CCKN", 0);
        projectCodeTypeOtaFileTypeValueMap.put("CDKN", 0);
        projectCodeTypeOtaFileTypeValueMap.put("CMAB", 0);
        projectCodeTypeOtaFileTypeValueMap.put("CEKN", 0);
    }

    protected int getProjectCodeTypeOtaFileTypeValue(String projectCode) {

        return  projectCodeTypeOtaFileTypeValueMap.containsKey(projectCode)?projectCodeTypeOtaFileTypeValueMap.get(projectCode):0;
    }

    /**
     * Shared by the receivers, the dialogs and startOtaService; newServerFwVer and fwProjectCode
     * are also kept in running data for a resume.
     */
    protected String newServerFwVer;
    protected String fwProjectCode;
    protected String fwVer;
    protected String hwVer;
    protected String firmwareFilename;

    /**
     * Starts the download and opens the progress dialog, which the later broadcasts update; an
     * empty path from createSDCardDir stops here.
     */
    protected void startDownloadFwFile(String newServerFwVer, String fwProjectCode, String url) {
        String sdCardDir = SysUtils.createSDCardDir("/zebfit/firmware");
        if(sdCardDir.length() == 0) {
            return;
        }

        // Uses the same name rule as startOtaService (folder, version, extension) so the DFU step
        // finds the file this download writes.
        String firmwareFilename = sdCardDir + "/" + newServerFwVer + getProjectCodeTypeOtaFileType(fwProjectCode);
        // A version string that would put the file outside the folder stops the download without
        // any message.
        if(!isInsideDir(new File(sdCardDir), new File(firmwareFilename))) {
            return;
        }
        Log.i("startDownloadFwFile", "newServerFwVer=" + newServerFwVer + ", fwProjectCode=" + fwProjectCode + ", url=" + url);
        Log.i("startDownloadFwFile", "firmwareFilename=" + firmwareFilename);

        // DownloadFile runs asynchronously, so the dialog below appears straight away while it
        // works.
        new DownloadFile(OtaActivity.this, url, firmwareFilename).execute();

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getResources().getString(R.string.download_new_firmware_version_file_proceeding));
        progressDialog.setTitle(R.string.upgrade_new_firmware_version);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        progressDialog.show();
    }


    /**
     * For result code 11, compares the first bundled asset name, minus its last extension, with
     * the stored "fw" string using String.compareTo. For example, "V1.3.hex" gives "V1.3", which
     * is greater than "V1.2", so the button becomes an update button; otherwise the button is
     * disabled and "walknot.disconnection" is broadcast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultcode, Intent data) {
        super.onActivityResult(requestCode, resultcode, data);
        if (resultcode == 11) {
            String curFw = share.getString("fw", "");
            tv_fw.setText(getResources().getString(R.string.firmware_version) + "\n" + curFw);
            String[] name;
            try {
                name = OtaActivity.this.getResources().getAssets().list("fw");
            } catch (IOException e) {
                return;
            }
            if (name != null && name.length > 0) {
                this.filename = name[0];
                if (filename.substring(0, filename.lastIndexOf(".")).compareTo(curFw) > 0) {
                    otabut = 1;
                    but_sle_firmware.setText(getResources().getString(R.string.butt_update));
                } else {
                    but_sle_firmware.setText(getResources().getString(R.string.no_update_firmware));
                    but_sle_firmware.setEnabled(false);
                    sendBroadcast(new Intent("walknot.disconnection"));
                }
                // The shown name is cut at the first dot, so "V1.3.hex" appears as "V1".
                tv_usable_fw.setText(getResources().getString(R.string.new_firmware_version) + "\n" + name[0].substring(0, name[0].indexOf(".")));
            } else {
                tv_usable_fw.setText(getResources().getString(R.string.no_update_firmware));
            }
        }
    }

    /**
     * Only the library's progress, error and log broadcasts are received.
     */
    private static IntentFilter makeDfuUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR");
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG");
        return intentFilter;
    }

    /**
     * For progress, EXTRA_DATA carries a percentage or one of the library's PROGRESS_ constants;
     * for errors it carries an error code. Both go to updateProgressBar.
     */
    private final BroadcastReceiver mDfuUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS".equals(action)) {
                final int progress = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
                final int currentPart = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_PART_CURRENT", 1);
                final int totalParts = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_PARTS_TOTAL", 1);

                updateProgressBar(progress, currentPart, totalParts, false);
            } else if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR".equals(action)) {
                final int error = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);

                updateProgressBar(error, 0, 0, true);

                // A DFU error triggers the same rescan retry as a scan timeout and draws on the
                // same 10-attempt budget in otaTryTimes.
                if(!bOtaSuccess && otaTryTimes < 10) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Log.e(TAG, "start ota service");
                            otaTryTimes++;
                            Log.i(TAG, String.format("retry [%1$d] startOtaService", otaTryTimes));
                            bStartOtaScaning = true;

                            scanDevices(false);

                            scanDevices(true);
                        }
                    });
                }else{
                    bStartOtaScaning = false;
                }
                // Cancels the library's notification 200 ms later, on the main thread.
                new Handler().postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(DfuBaseService.NOTIFICATION_ID);
                    }
                }, 200);
            } else if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG".equals(action)) {
                final String message = intent.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_LOG_INFO");
                Log.i(TAG, "log log :" + "\n" + message);
            }
        }
    };

    /**
     * type is a DfuBaseService PROGRESS_ constant, a percentage, or an error code when isError is
     * set; only the default branch treats it as a number to show.
     */
    private void updateProgressBar(int type, final int currentPart, final int totalParts, boolean isError) {
        switch (type) {
            case DfuBaseService.PROGRESS_CONNECTING:
                    if (progressDialog != null) {
                        progressDialog.setMessage(getResources().getString(R.string.connecting_device));
                    }

                break;
            case DfuBaseService.PROGRESS_DISCONNECTING:

                Log.i(TAG, "startcount------"+startcount);
                // Each disconnect that arrives while startcount is still 0 schedules it to become
                // 1 after 500 ms; later disconnects do nothing.
                if (startcount == 0) {
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            startcount = 1;
                        }
                    }, 500);
                }

                break;
            // On success, bOtaSuccess is set only if a dialog exists. The screen then reconnects
            // to the band's stored address, clears otaState and closes.
            case DfuBaseService.PROGRESS_COMPLETED:
                if (progressDialog != null) {
                    progressDialog.setProgress(100);
                    progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_success));
                    bOtaSuccess = true;
                }

                reconnectBleDevice(IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper).getBleDeviceAddress());
                startUpgradeFirmwareBool = false;
                finish();
                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "otaState", String.valueOf(0));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(DfuBaseService.NOTIFICATION_ID);
                    }
                }, 200);
                break;
            case DfuBaseService.PROGRESS_ABORTED:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(DfuBaseService.NOTIFICATION_ID);
                    }
                }, 200);
                break;
            case DfuBaseService.PROGRESS_VALIDATING:
            case DfuBaseService.PROGRESS_STARTING:
                break;
            default:
                if (isError) {
                    Log.i(TAG, "error:" + startcount + "--" + type);

                    // Errors before the first disconnect has settled are only logged; after it,
                    // the dialog shows the failure text.
                    if (startcount == 1) {

                        if (progressDialog != null) {
                            progressDialog.setIndeterminate(false);
                            progressDialog.setMessage(getResources().getString(R.string.ota_faile));
                        }
                    }
                } else {
                    if (progressDialog != null) {
                        progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_proceeding));
                        // Values reaching this branch without isError are shown as percentages
                        // 0..100 in the dialog.
                        progressDialog.setProgress(type);
                    }
                }
                break;
        }
    }

    /**
     * otaState 1 means a DFU was started and was neither completed nor abandoned. OK resumes with
     * the stored version and project code; Cancel then offers to leave the screen or to give up,
     * and giving up resets the flag.
     */
    private void IsShowOtaDetection() {
        int otaState = Integer.parseInt(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "otaState", String.valueOf(0)));
        if(otaState == 1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_info)
                    .setMessage(getResources().getString(R.string.otaError))
                    .setNeutralButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            new AlertDialog.Builder(OtaActivity.this)
                                    .setTitle(R.string.app_info)
                                    .setMessage(getResources().getString(R.string.otaGiveUP))
                                    .setNeutralButton(R.string.action_next, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .setPositiveButton(R.string.action_giveup, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "otaState", String.valueOf(0));
                                        }
                                    })
                                    .show();
                        }
                    })
                    .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            String tempNewServerFwVer = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "newServerFwVer", "");
                            // Without a stored version there is no file name to build, so the
                            // prompt closes without resuming.
                            if(tempNewServerFwVer.length() == 0) {
                                return;
                            }

                            fwProjectCode = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "fwProjectCode", "");
                            progressDialog = new ProgressDialog(OtaActivity.this);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_proceeding));
                            progressDialog.setTitle(R.string.upgrade_new_firmware_version);
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.setProgress(0);
                            progressDialog.setMax(100);
                            progressDialog.show();
                            startOtaService(tempNewServerFwVer);
                        }
                    }).show();
        }
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. A separator is
     * appended so that "/sd/zebfit/firmware2/x" does not count as inside "/sd/zebfit/firmware";
     * any IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * For example, errStr "timeout" with 12 and 300 gives "timeout", "12 s" and "300 Bps" on three
     * lines.
     */
    private static String generateDisplayMsg(String errStr, int elapsedTime, int byteRate) {
        return errStr + '\n' + elapsedTime + " s" + '\n' + byteRate + " Bps";
    }


    /**
     * Runs the blocking HTTP request off the UI thread and sends the reply text, which is empty on
     * failure, to firmwareUpgradeHandler under "result".
     */
    class firmwareUpgradeRunnable implements Runnable {

        String fw = null;
        firmwareUpgradeRunnable(String fw) {
            super();
            this.fw = fw;
        }

        @Override
        public void run() {
            String result = firmwareUpgrade(fw);
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("result", result);
            msg.setData(data);
            firmwareUpgradeHandler.sendMessage(msg);

        }
    }

    /**
     * POSTs the form field method=bracelet.firmwareupgrade to the URL built from the
     * fw_upgrade_xml format with fw filled in. Every exception is printed and swallowed, so the
     * caller gets "" on failure.
     */
    private String firmwareUpgrade(String fw) {
        String result = "";
        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        try {
            String strfmt = getString(R.string.fw_upgrade_xml);
            String strURL = String.format(strfmt, fw);
            HttpPost httpRequst = new HttpPost(strURL);
            params.add(new BasicNameValuePair("method", "bracelet.firmwareupgrade"));
            httpRequst.setEntity(new UrlEncodedFormEntity(params));

            result = EntityUtils.toString(new DefaultHttpClient().execute(httpRequst).getEntity());

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Starts a new thread on each call; the result comes back through firmwareUpgradeHandler.
     */
    public void startGetFirmwareUpgradeInfoThread(String fw) {
        new Thread(new firmwareUpgradeRunnable(fw)).start();
    }

    /**
     * Formats the current time as "yyyy-MM-dd HH:mm:ss" in the GMT+8 zone, whatever the device's
     * own zone is.
     */
    public String createTimeStamp() {
        SimpleDateFormat simpleDateFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        simpleDateFmt.setTimeZone(TimeZone.getTimeZone("GMT+8"));

        return simpleDateFmt.format(new Date());
    }
}
