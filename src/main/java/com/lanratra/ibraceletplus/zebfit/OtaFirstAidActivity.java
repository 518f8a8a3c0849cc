/*
 * Drives a Bluetooth firmware update for a paired band from one screen. Tapping the start button
 * either asks the connected band for its firmware version or, when the band is disconnected and a
 * stored otaState of 1 shows an earlier update, resumes that update. A version reply from the band
 * triggers a background HTTP query. The result goes to firmwareUpgradeHandler, which rebroadcasts
 * it to mUpdateReceiver for a version comparison and a dialog. The DFU itself runs in DfuService
 * through DfuServiceInitiator: progress comes back on local broadcasts to mDfuUpdateReceiver, and
 * errors or scan timeouts trigger up to ten rescans for a device advertising as DfuTarg before the
 * DFU restarts.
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
import com.lanratra.ibraceletplus.zebfit.utils.SysUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuServiceInitiator;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class OtaFirstAidActivity extends BleFragmentActivity implements View.OnClickListener
{
   /**
    * fwVer holds the band's version after hexStr2Str conversion, and fwProjectCode is cut from it.
    * newServerFwVer comes from the server broadcast or is restored from running data, and it names
    * the file that startOtaService loads.
    */
   protected String fwProjectCode, fwVer, hwVer, newServerFwVer;
   protected String firmwareFilename;

    /**
     * Static, so every static IBraceletplusSQLiteHelper call in this class shares one helper. It
     * is replaced each time onCreate runs.
     */
    public static IBraceletplusSQLiteHelper iBraceletplusHelper;

    private LinearLayout re_return;
    private TextView tv_fw, tv_hw, tv_usable_fw;
    private TextView tv_msg;
    private Button but_sle_firmware, start_device_first_aid;
    private SharedPreferences share = null;
    private int otabut = 0;

    private String filename;
    private static final String UPDATE_FILE_PATH = Environment.getExternalStorageDirectory() + "/updatehex.hex";
	private String TAG = "OtaActivity";
    /**
     * Used only to delay the switch of startcount to 1 after the first disconnecting state.
     */
    private Handler mHandler = new Handler();
    protected int deviceVerion = 0;
    /**
     * bOtaSuccess and otaTryTimes bound the retries. A retry runs only while bOtaSuccess is false
     * and fewer than 10 have run. An UPGRADE_START broadcast resets both, and DFU completion sets
     * bOtaSuccess so no further retry starts.
     */
    protected boolean bOtaSuccess = false;
    protected int otaTryTimes = 0;

    /**
     * Gates the firmware-version broadcast. clickGetFw sets it, and the first reply clears it, so
     * later replies are ignored until the next click.
     */
    private boolean bCheckFw = false;
    /**
     * While true, a scan result named DfuTarg starts the DFU. It is cleared when that device is
     * found or when retries run out.
     */
    protected boolean bStartOtaScaning = false;

    private ProgressBar mProgressBar;

    /**
     * Address actually handed to the DFU initiator. It is stored as otaMac_1 next to the band's
     * own address.
     */
    private String EnterOtaMac = "";


    /**
     * The database helper and the three project-code maps are filled before init registers the
     * receivers, because broadcasts handled there reach startOtaService, which reads both.
     * bStopService is an inherited flag that is cleared here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ota_first_aid);

        initDb();
        initProjectCodeTypeOtaMap();
        initProjectCodeTypeOtaFileTypeMap();
        initProjectCodeTypeOtaFileTypeValueMap();

        init();

        bStopService = false;
    }

    private void initDb()
    {
        // Opens zebfit.db at schema version 2. Assigning the static field replaces the helper that
        // all static calls in this class use.
        iBraceletplusHelper =
            new IBraceletplusSQLiteHelper(OtaFirstAidActivity.this, "zebfit.db", null, 2);
    }

    /**
     * Handles every app broadcast registered in init by comparing action strings in turn. It runs
     * on the main thread, so it can touch views and progressDialog directly.
     */
    private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Scan results arrive one device at a time. Only a name equal to DfuTarg, ignoring
            // case, counts, and only while bStartOtaScaning is set. The scan is stopped and the
            // flag cleared before the DFU starts, so a repeated advertisement cannot start a
            // second DFU.
            if (action.equals("zebfit.SCANDEVICEDATA_BROADCAST"))
            {
                String name = intent.getStringExtra("device_name");
                if (name == null)
                {
                    return;
                }
                
                Log.i("ota", "name=" + name);
                if (name.equalsIgnoreCase("DfuTarg") && bStartOtaScaning)
                {
                    scanDevices(false);
                    bStartOtaScaning = false;

                    // Re-reads the preferences object that startOtaService writes its DFU settings
                    // into.
                    share = getSharedPreferences("walknote", Context.MODE_PRIVATE);

                    startOtaService(newServerFwVer);
                }
            }
            else if (action.equals("zebfit.ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT"))
            {
                // A scan ended without finding DfuTarg. It retries with a fresh scan until 10
                // attempts have run or the DFU has succeeded, and otherwise gives up scanning.
                if (!bOtaSuccess && (otaTryTimes < 10))
                {
                    OtaFirstAidActivity.this.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            Log.e(TAG, "start ota service");
                            otaTryTimes++;
                            Log.i(TAG, String.format("retry [%1$d] startOtaService", otaTryTimes));

                            bStartOtaScaning = true;

                            // Stopping before starting restarts the scan even if the previous one
                            // is still running.
                            scanDevices(false);
                            scanDevices(true);

                        }
                    });

                }
                else
                {
                    bStartOtaScaning = false;
                }

            }
            else if (action.equals("zebfit.ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION"))
            {
                // Ignores version replies that were not requested through clickGetFw.
                if (!bCheckFw)
                {
                    return;
                }

                bCheckFw = false;

                fwVer = intent.getStringExtra("fwVer").trim();
                if (null == intent.getStringExtra("hwVer"))
                    hwVer = intent.getStringExtra("hwVer");
                else
                    hwVer = intent.getStringExtra("hwVer").trim();
                
                
                // The band reports its version as hex text. The converted string is what is shown,
                // sliced for the project code and later compared with the server version. A
                // converted value shorter than 8 characters makes the substring call below throw.
                fwVer = SysUtils.hexStr2Str(fwVer);

                tv_fw.setText(getResources().getString(R.string.firmware_version) + "\n" + fwVer);
                tv_hw.setText(getResources().getString(R.string.hardware_version) + "\n" + hwVer);

                // the project code is characters 4..7 of the firmware version
                fwProjectCode = fwVer.substring(4, 8);

                // The HTTP request runs on a new thread. Its reply returns through
                // firmwareUpgradeHandler as the SERVER_FIRMWARE_VERSION broadcast handled below.
                startGetFirmwareUpgradeInfoThread(fwProjectCode);
            }
            else if ("zebfit.BLESTATECHANGED_BROADCAST".equals(action))
            {
                int ble_state = intent.getIntExtra("state", 0);
                onNotifyBleState(ble_state);
            }
            else if (action.equals("zebfit.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION"))
            {
                // The handler in this class always sends errorCode 0.
                int errorCode = intent.getIntExtra("errorCode", 0);
                newServerFwVer = intent.getStringExtra("firmwareVer");


                // versions are compared by concatenating the character codes from index 9 on
                char[] dstVer = newServerFwVer.toCharArray();
                // Builds a number from the decimal char codes of every character from index 9 on.
                // For example, a tail of "1.5" gives 49, 46 and 53, so "494653" and then 494653.
                // An empty tail, or one whose digits exceed int range, fails to parse and leaves
                // the value at 0.
                String newVer = "";
                for (int i = 9; i < dstVer.length; i++)
                {
                    newVer += String.valueOf((int) dstVer[i]);
                }

                String url = intent.getStringExtra("url");


                // The band's version goes through the same transformation, so both sides compare
                // like for like. fwVer must already be set by a version reply.
                dstVer = fwVer.toCharArray();
                String curVer = "";
                for (int i = 9; i < dstVer.length; i++)
                {
                    curVer += String.valueOf((int) dstVer[i]);
                }
                int iNewVer = 0;
                int iCurVer = 0;

                try
                {
                    iNewVer = Integer.valueOf(newVer);
                }
                catch (NumberFormatException e)
                {
                    e.printStackTrace();
                }

                try
                {
                    iCurVer = Integer.valueOf(curVer);
                }
                catch (NumberFormatException e)
                {
                    e.printStackTrace();
                }

                // An update is offered only when the server value is strictly greater. Equal
                // values, or both values falling back to 0 after parse failures, show the
                // up-to-date dialog instead.
                if ((errorCode == 0) && (iNewVer > iCurVer))
                {
                    // This dialog has no buttons and does not start a download or upgrade by
                    // itself.
                    new AlertDialog.Builder(OtaFirstAidActivity.this).setTitle(R.string.app_info)

                        .setMessage(
                            String.format(getResources().getString(R.string.ota_first_aid_action_new_firmware_message_fmt),
                                newServerFwVer))

                        .show();
                }
                else
                {
                    new AlertDialog.Builder(OtaFirstAidActivity.this)
                        .setTitle(R.string.app_info)
                        .setMessage(String.format(getResources().getString(R.string.cur_firmware_version_is_newest), fwVer))
                        .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {

                            }
                        })

                        .show();
                }

            }
            else if (action.equals("zebfit.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS"))
            {
                // Once the file is downloaded, BluetoothLeService is told to begin the upgrade
                // through its cmd extra.
                Intent serviceIntent = new Intent(OtaFirstAidActivity.this, BluetoothLeService.class);
                Bundle bundle = new Bundle();
                bundle.putString("cmd", "startUpgradeFirmware");
                serviceIntent.putExtras(bundle);
                serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startService(serviceIntent);

                if (progressDialog != null)
                {
                    progressDialog.setMessage(getResources().getString(R.string.download_new_firmware_version_file_success));
                }

                // Set here and cleared again when the DFU reports completion.
                startUpgradeFirmwareBool = true;
            }
            else if (action.equals("zebfit.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR"))
            {
                if (progressDialog != null)
                {
                    // hide keeps the dialog instance for later messages. Only onDestroy dismisses
                    // it.
                    progressDialog.hide();
                }
                Toast.makeText(getApplicationContext(), R.string.download_new_firmware_version_file_error, Toast.LENGTH_SHORT).show();
            }
            else if (action.equals("zebfit.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_START"))
            {
                String message = intent.getStringExtra("message");
                if (progressDialog != null)
                {
                    progressDialog.setMessage(message);
                }

                // The service has begun the upgrade. Retry state is reset and a scan for DfuTarg
                // starts, and the scan receiver above launches the DFU when that device appears.
                bOtaSuccess = false;
                otaTryTimes = 0;
                bStartOtaScaning = true;
                scanDevices(false);
                scanDevices(true);


            }
            else if (action.equals("zebfit.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_PROCEEDING"))
            {
                // Only the percent and the message are shown here. The byte rate and elapsed time
                // are displayed only in the error branch.
                int percent = intent.getIntExtra("percent", 0);
                int byteRate = intent.getIntExtra("byteRate", 0);
                int elapsedTime = intent.getIntExtra("elapsedTime", 0);

                if (progressDialog != null)
                {
                    progressDialog.setProgress(percent);
                    progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_proceeding));
                }
            }
            else if (action.equals("zebfit.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_SUCCESS"))
            {
                int percent = intent.getIntExtra("percent", 0);
                int byteRate = intent.getIntExtra("byteRate", 0);
                int elapsedTime = intent.getIntExtra("elapsedTime", 0);

                if (progressDialog != null)
                {
                    progressDialog.setProgress(percent);
                    progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_success));
                    progressDialog.hide();
                }
            }
            else if (action.equals("zebfit.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_ERROR"))
            {
                int percent = intent.getIntExtra("percent", 0);
                int byteRate = intent.getIntExtra("byteRate", 0);
                int elapsedTime = intent.getIntExtra("elapsedTime", 0);
                
				// For example, errStr "timeout", elapsedTime 12 and byteRate 300 become the three
				// lines "timeout", "12 s" and "300 Bps".
				String errStr = intent.getStringExtra("errStr");
				
				if (progressDialog != null)
                {
                    progressDialog.setProgress(percent);
                    progressDialog.setMessage(generateDisplayMsg(errStr, elapsedTime, byteRate));
                    progressDialog.hide();
                }
            }
        }
    };

    private Boolean startUpgradeFirmwareBool = false;

    /**
     * Thin wrapper over the inherited scanLeDevice, where true starts a BLE scan and false stops
     * it.
     */
    private void scanDevices(boolean enable)
    {
        scanLeDevice(enable);
    }

    /**
     * Copies the first entry of the fw asset folder to UPDATE_FILE_PATH and prints its size.
     * IOExceptions are swallowed, but an empty folder makes the [0] index throw
     * ArrayIndexOutOfBoundsException, which that catch does not cover.
     */
    private void copyFile()
    {
        InputStream is = null;
        File file = null;

        try
        {
            is = this.getAssets().open("fw/" + this.getAssets().list("fw")[0]);

            // Deleting before createNewFile makes the copy start from an empty file instead of
            // writing over old content.
            file = new File(UPDATE_FILE_PATH);
            if (file.exists())
            {
                file.delete();
            }

            file.createNewFile();
            inputstreamtofile(is, file);
            is.close();
            System.out.println("升级文件大小 ： " + file.length());
        }
        catch (IOException e)
        {
        }
    }

    // 将InputStream写入文件

    private void inputstreamtofile(InputStream ins, File file) throws IOException
    {
        // Copies in 8192-byte chunks until read returns -1, then closes both the output and the
        // caller's input stream.
        OutputStream os = new FileOutputStream(file);
        int bytesRead = 0;

        byte[] buffer = new byte[8192];

        while ((bytesRead = ins.read(buffer, 0, 8192)) != -1)
        {
            os.write(buffer, 0, bytesRead);
        }

        os.close();

        ins.close();
    }

    /**
     * 初始化
     */

    private void init()
    {
        // Actions from the band service and from the scan and server steps. Each one is dispatched
        // by mUpdateReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("zebfit.BLESTATECHANGED_BROADCAST");
        filter.addAction("zebfit.SCANDEVICEDATA_BROADCAST");
        filter.addAction("zebfit.ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT");
        filter.addAction("walknote.service.ota.updateiii");

        filter.addAction("zebfit.ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION");
        filter.addAction("zebfit.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION");
        filter.addAction("zebfit.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS");
        filter.addAction("zebfit.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR");
        filter.addAction("zebfit.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_START");
        filter.addAction("zebfit.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_PROCEEDING");
        filter.addAction("zebfit.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_SUCCESS");
        filter.addAction("zebfit.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_ERROR");

        // Only senders holding BROADCAST_PERMISSION, an inherited constant, can reach this
        // receiver.
        registerReceiver(mUpdateReceiver, filter, BROADCAST_PERMISSION, null);

        share = super.getSharedPreferences("walknote", Context.MODE_PRIVATE);

        re_return = (LinearLayout) findViewById(R.id.return_back);
        re_return.setOnClickListener(this);
        tv_fw = (TextView) findViewById(R.id.tv_fw);
        tv_msg = (TextView) findViewById(R.id.tv_msg);
        tv_hw = (TextView) findViewById(R.id.tv_hw);
        but_sle_firmware = (Button) findViewById(R.id.but_sle_firmware);
        start_device_first_aid = (Button) findViewById(R.id.start_device_first_aid);
        but_sle_firmware.setOnClickListener(this);
        start_device_first_aid.setOnClickListener(this);

        tv_usable_fw = (TextView) findViewById(R.id.tv_usable_fw);
        mProgressBar = (ProgressBar) findViewById(R.id.progressbar_file);

        String old_fw = share.getString("fw", "");
        tv_fw.setText(getResources().getString(R.string.firmware_version) + "\n");
        tv_hw.setText(getResources().getString(R.string.hardware_version) + "\n");


        // The Nordic DFU library reports through LocalBroadcastManager, so its receiver is
        // registered there and not with the context.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(mDfuUpdateReceiver, makeDfuUpdateIntentFilter());

    }

    @Override
    protected void onDestroy()
    {
        // Releases what init registered and stops any scan. progressDialog is static and outlives
        // this activity, so it is dismissed and cleared to stop a later instance from using a
        // dialog tied to this one.
        broadcastManager.unregisterReceiver(mDfuUpdateReceiver);
        unregisterReceiver(mUpdateReceiver);
        scanDevices(false);

        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.but_sle_firmware:
            clickGetFw();
            break;
        case R.id.return_back:
            finish();
            break;
        case R.id.start_device_first_aid:
            //开始空中升级
            IsShowOtaDetection();
            break;
        default:
            break;
        }
    }

    /**
     * readDeviceInfo is inherited and answers asynchronously through a broadcast. That broadcast
     * is handled on the main thread, like this method, so the flag is set before any reply can be
     * processed.
     */
    private void clickGetFw()
    {
        readDeviceInfo();

        bCheckFw = true;

    }

    /**
     * 开始升级ota
     */

    public void startOtaService(String firmwareVer)
    {
        File dir = getExternalFilesDir("");
        String dataPath = dir.getAbsolutePath();

        // For example, version "V1" with extension ".zip" gives external storage plus
        // "/zebfit/firmware/V1.zip".
        String firmwareDir = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/zebfit/firmware/";
        String filePath = firmwareDir + firmwareVer
            + getProjectCodeTypeOtaFileType(fwProjectCode);

        File file = new File(filePath);
        // The canonical-path check rejects a version string whose path parts lead outside
        // firmwareDir, such as one with "..". A missing file shows a toast and starts nothing.
        if (!isInsideDir(new File(firmwareDir), file) || !file.exists())
        {
            Toast.makeText(getApplicationContext(), getResources().getText(R.string.otaFileError), Toast.LENGTH_SHORT).show();
            return;
        }

        // Records the DfuTarg target name, the file name, type "4" and the size in bytes. commit
        // writes them synchronously.
        SharedPreferences.Editor editor = share.edit();
        editor.putString(PREFS_DEVICE_NAME, "DfuTarg");
        editor.putString(PREFS_FILE_NAME, file.getName());
        editor.putString(PREFS_FILE_TYPE, "4");
        editor.putString(PREFS_FILE_SIZE, file.length() + "");
        editor.commit();

        // The band's stored address is the DFU target. For projects of OTA type 2, the target is
        // whatever calcNewDeviceAddress returns for that address with argument 1.
        BleDeviceItem dev = IBraceletplusSQLiteHelper.getBleDeviceInfo(OtaFirstAidActivity.iBraceletplusHelper);

        String address = dev.getBleDeviceAddress();

        if (getProjectCodeTypeOta(fwProjectCode) == 2)
        {
            address = SysUtils.calcNewDeviceAddress(dev.getBleDeviceAddress(), 1);
        }

        EnterOtaMac = address;

        // Saving the version and project code lets IsShowOtaDetection resume this update after the
        // activity or connection is lost.
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "newServerFwVer", firmwareVer);
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "fwProjectCode", fwProjectCode);

        
        // Runs the DFU in the background without its own notification and drops the bond
        // afterwards. The address is upper-cased before use.
        DfuServiceInitiator initiator = new DfuServiceInitiator(address.toUpperCase()).setForeground(false).setDisableNotification(true).setKeepBond(false);

        int fileType = getProjectCodeTypeOtaFileTypeValue(fwProjectCode);


        // Enables the library's buttonless switch of a running app into secure DFU mode.
        initiator.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        // With the map's value 0, the library's TYPE_AUTO, the file is passed as a zip package.
        // Any other type sends it as a bin or hex image with no init file.
        if (fileType == DfuBaseService.TYPE_AUTO)
        {
            initiator.setZip(null, filePath);
        }
        else
        {
            initiator.setBinOrHex(fileType, null, filePath).setInitFile(null, null);
        }

        // Progress and errors from DfuService come back as local broadcasts to mDfuUpdateReceiver.
        initiator.start(this, DfuService.class);

        // With an empty target address, the running data below is not written.
        if (EnterOtaMac.length() == 0)
        {
            return;
        }

        BleDeviceItem bleDevice = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);


        // otaState 1 marks an update in progress. DFU completion resets it to 0, and
        // IsShowOtaDetection resumes while it stays 1.
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "otaState", String.valueOf(1));
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "otaMac", String.valueOf(bleDevice.getBleDeviceAddress()));
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "otaMac_1", String.valueOf(EnterOtaMac));
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "otaName", "DfuTarg");

    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. Appending the
     * separator keeps a sibling such as "/firmware2/x" from matching base "/firmware". A
     * resolution failure counts as outside.
     */
    private static boolean isInsideDir(File base, File file)
    {
        try
        {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Public static, so the maps persist across activity instances. Repeated puts on each create
     * overwrite the same keys and never add entries.
     */
    public static HashMap<String, Integer> projectCodeTypeOtaMap = new HashMap<String, Integer>();

    private void initProjectCodeTypeOtaMap()
    {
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

    /**
     * Unlisted codes default to 2. With the entries put here, every code also yields 2, so the
     * calcNewDeviceAddress branch in startOtaService is taken.
     */
    protected int getProjectCodeTypeOta(String projectCode)
    {
        int type = 2;
        if (projectCodeTypeOtaMap.containsKey(projectCode))
        {
            type = projectCodeTypeOtaMap.get(projectCode);
        }

        return type;
    }

    public static HashMap<String, String> projectCodeTypeOtaFileTypeMap = new HashMap<String, String>();

    private void initProjectCodeTypeOtaFileTypeMap()
    {
        projectCodeTypeOtaFileTypeMap.put("DS_N", ".zip");

        projectCodeTypeOtaFileTypeMap.put("GB_N", ".zip");

        projectCodeTypeOtaFileTypeMap.put("CCHN", ".zip");

        projectCodeTypeOtaFileTypeMap.put("CAJN", ".zip");

        projectCodeTypeOtaFileTypeMap.put("CBKN", ".zip");

        projectCodeTypeOtaFileTypeMap.put("CCKN", ".zip");

        projectCodeTypeOtaFileTypeMap.put("CDKN", ".zip");

        projectCodeTypeOtaFileTypeMap.put("CMAB", ".zip");

        projectCodeTypeOtaFileTypeMap.put("CEKN", ".zip");
    }

    /**
     * Extension appended to the version to form the firmware file name. Both listed and unlisted
     * codes give ".zip".
     */
    protected String getProjectCodeTypeOtaFileType(String projectCode)
    {
        String type = ".zip";
        if (projectCodeTypeOtaFileTypeMap.containsKey(projectCode))
        {
            type = projectCodeTypeOtaFileTypeMap.get(projectCode);
        }

        return type;
    }

    public static HashMap<String, Integer> projectCodeTypeOtaFileTypeValueMap = new HashMap<String, Integer>();

    private void initProjectCodeTypeOtaFileTypeValueMap()
    {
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

    /**
     * DFU file type passed to the initiator. Unlisted codes fall back to 0, the same value every
     * listed code has.
     */
    protected int getProjectCodeTypeOtaFileTypeValue(String projectCode)
    {
        int type = 0;
        if (projectCodeTypeOtaFileTypeValueMap.containsKey(projectCode))
        {
            type = projectCodeTypeOtaFileTypeValueMap.get(projectCode);
        }

        return type;
    }

    /**
     * Handles only result code 11. The first asset file name, cut at its last dot, is compared
     * with the stored "fw" value by String.compareTo, a character-by-character order, so for
     * example "B10" sorts above "A99".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 11)
        {
            String old_fw = share.getString("fw", "");
            tv_fw.setText(getResources().getString(R.string.firmware_version) + "\n" + old_fw);

            String[] fwFiles = null;
            try
            {
                fwFiles = getResources().getAssets().list("fw");
            }
            catch (IOException e)
            {
                return;
            }

            if (fwFiles != null)
            {
                filename = fwFiles[0];
                String fw_ver = filename.substring(0, filename.lastIndexOf("."));
                if (fw_ver.compareTo(old_fw) > 0)
                {
                    otabut = 1;
                    but_sle_firmware.setText(getResources().getString(R.string.butt_update));
                }
                else
                {
                    but_sle_firmware.setText(getResources().getString(R.string.no_update_firmware));
                    but_sle_firmware.setEnabled(false);

                    // Sent when the bundled firmware is not newer.
                    sendBroadcast(new Intent("walknot.disconnection"));
                }
                tv_usable_fw.setText(getResources().getString(R.string.new_firmware_version) + "\n"
                    + fwFiles[0].substring(0, fwFiles[0].indexOf(".")));
            }
            else
            {
                tv_usable_fw.setText(getResources().getString(R.string.no_update_firmware));
            }
        }
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * Action strings broadcast by the Nordic DFU service.
     */
    private static IntentFilter makeDfuUpdateIntentFilter()
    {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR");
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG");

        return intentFilter;
    }

    /**
     * Turns DFU library broadcasts into progress-dialog updates and retries. It runs on the main
     * thread.
     */
    private final BroadcastReceiver mDfuUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS".equals(action))
            {
                // EXTRA_DATA holds a percentage or one of the library's negative state codes. The
                // part counters default to 1 when missing.
                int progressInfo = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);

                int currentPart = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_PART_CURRENT", 1);

                int totalPart = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_PARTS_TOTAL", 1);

                updateProgressBar(progressInfo, currentPart, totalPart, false);
            }
            else if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR".equals(action))
            {
                // The error code goes to updateProgressBar with the error flag set. Then the same
                // bounded rescan as the scan-timeout path runs, so DfuTarg can be found again and
                // the DFU restarted.
                int errorInfo = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);

                updateProgressBar(errorInfo, 0, 0, true);

                if (!bOtaSuccess && (otaTryTimes < 10))
                {
                    OtaFirstAidActivity.this.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            Log.e(TAG, "start ota service");
                            otaTryTimes++;
                            Log.i(TAG, String.format("retry [%1$d] startOtaService", otaTryTimes));

                            bStartOtaScaning = true;

                            scanDevices(false);
                            scanDevices(true);

                        }
                    });

                }
                else
                {
                    bStartOtaScaning = false;
                }

                // Cancels the DFU library's notification by its id 200 ms later.
                new Handler().postDelayed(new Runnable()
                {
                    public void run()
                    {
                        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        nm.cancel(DfuBaseService.NOTIFICATION_ID);
                    }
                }, 200);
            }
            else if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG".equals(action))
            {
                String currentLog = intent.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_LOG_INFO");

                Log.i(TAG, "log log :\n" + currentLog);
            }
        }
    };

    /**
     * Starts at 0 and becomes 1 500 ms after the first disconnecting state. Error text is shown
     * only once it is 1, and nothing here resets it.
     */
    private int startcount;

    // negative progress values are DFU state codes
    private void updateProgressBar(int progress, int currentPart, int totalPart, boolean error)
    {
        // State constants are matched first. Everything else falls to default, which treats the
        // value as an error code when error is true and as a percentage otherwise.
        switch (progress)
        {
        case DfuBaseService.PROGRESS_ABORTED:
            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(DfuBaseService.NOTIFICATION_ID);
                }
            }, 200);
            break;
        // On completion the retries stop, the band is reconnected at its stored address, the
        // activity finishes and otaState is set back to 0, so no resume runs later.
        case DfuBaseService.PROGRESS_COMPLETED:
            if (progressDialog != null)
            {
                progressDialog.setProgress(100);
                progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_success));
            }
            bOtaSuccess = true;

            BleDeviceItem dev = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
            reconnectBleDevice(dev.getBleDeviceAddress());
            startUpgradeFirmwareBool = false;

            finish();

            IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "otaState", String.valueOf(0));

            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(DfuBaseService.NOTIFICATION_ID);
                }
            }, 200);

            break;
        case DfuBaseService.PROGRESS_DISCONNECTING:
            Log.i(TAG, "startcount------" + startcount);
            // Only the first disconnecting state schedules the switch, because later ones see
            // startcount already at 1.
            if( startcount == 0 ){
                mHandler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        startcount = 1;
                    }
                }, 500);
            }
            break;
        case DfuBaseService.PROGRESS_VALIDATING:
        case DfuBaseService.PROGRESS_STARTING:
            break;
        case DfuBaseService.PROGRESS_CONNECTING:
            if (progressDialog != null)
            {
                progressDialog.setMessage(getResources().getString(R.string.connecting_device));
            }
            break;
        default:
            // Errors arriving before startcount reaches 1 are only logged and leave the dialog
            // text unchanged.
            if (error)
            {
                Log.i(TAG, "error:" + startcount + "--" + progress);
                if (startcount == 1)
                {
                    if (progressDialog != null)
                    {
                        progressDialog.setIndeterminate(false);
                        progressDialog.setMessage(getResources().getString(R.string.ota_faile));
                    }
                }
            }
            else
            {
                // A plain percentage from 0 to 100 fills the bar directly, since setMax is 100.
                if (progressDialog != null)
                {
                    progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_proceeding));
                    progressDialog.setProgress(progress);
                }
            }
            break;

        }

        
    }

    /**
     * Decides what the start button does. A connected band has its firmware checked. A
     * disconnected band with an interrupted update has that update resumed. Otherwise nothing
     * happens.
     */
    private void IsShowOtaDetection()
    {
        // cur_ble_state defaults to 0 when no value is stored, which takes the disconnected path.
        int ble_state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(OtaFirstAidActivity.iBraceletplusHelper, "cur_ble_state",
            String.valueOf(0)));
        // states 0 and 1 mean the band is not connected
        if (ble_state != 0 && ble_state != 1)
        {
            clickGetFw();
            return;
        }

        // Only otaState 1, written by startOtaService, resumes an update. The saved version must
        // be non-empty to continue.
        int otaState = Integer.parseInt(
            IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "otaState", String.valueOf(0)));
        if (otaState == 1)
        {
            newServerFwVer = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "newServerFwVer", "");
            if (newServerFwVer.length() == 0)
            {
                return;
            }

            BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
            // When no band is stored, the saved otaMac and otaDeviceName are inserted back first,
            // using PremierMainActivity's helper. Without a saved address the resume stops.
            if (bleDeviceItem.getBleDeviceAddress() == null)
            {
                String otaDeviceName = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "otaDeviceName", "");
                String otaMac = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "otaMac", "");
                if (otaMac.length() == 0)
                {
                    return;
                }

                IBraceletplusSQLiteHelper.insertDeviceInfoData(PremierMainActivity.iBraceletplusHelper, otaDeviceName, otaMac, "xMan");
            }

            fwProjectCode = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "fwProjectCode", "");

            // The dialog is built before startOtaService so that DFU progress broadcasts have a
            // dialog to update.
            progressDialog = new ProgressDialog(this);

            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_proceeding));
            progressDialog.setTitle(R.string.upgrade_new_firmware_version);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgress(0);
            progressDialog.setMax(100);
            progressDialog.show();

            startOtaService(newServerFwVer);

        }
    }

    /**
     * Static and shared by all instances. Every user checks it for null, because it is null until
     * IsShowOtaDetection builds one and again after onDestroy.
     */
    private static ProgressDialog progressDialog;

    public static final String EXTRA_DATA = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_DATA";
    public static final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_DEVICE_ADDRESS";
    public static final String EXTRA_DEVICE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_DEVICE_NAME";
    public static final String EXTRA_FILE_PATH = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_FILE_PATH";
    public static final String EXTRA_FILE_URI = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_FILE_URI";
    public static final String EXTRA_LOG_URI = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_LOG_URI";

    private static final String PREFS_DEVICE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_DEVICE_NAME";
    private static final String PREFS_FILE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_NAME";
    private static final String PREFS_FILE_TYPE = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_TYPE";
    private static final String PREFS_FILE_SIZE = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_SIZE";

    /**
     * Joins the error text, the seconds and the bytes per second into three lines.
     */
    private static String generateDisplayMsg(String errStr, int elapsedTime, int byteRate)
    {
		return errStr + "\n" +elapsedTime + " s\n" + byteRate + " Bps";
    }

    /**
     * Posts method=bracelet.firmwareupgrade to the URL formed from the fw_upgrade_xml string
     * resource and the project code. It returns the response body, or "" after any exception. It
     * blocks, so it is called only from firmwareUpgradeRunnable on a worker thread.
     */
    private String firmwareUpgrade(String fw)
    {
        try
        {
            String url = String.format(getString(R.string.fw_upgrade_xml), fw);

            HttpPost httpRequest = new HttpPost(url);

            List<NameValuePair> params = new ArrayList<>();
            //方法名称定义
            params.add(new BasicNameValuePair("method", "bracelet.firmwareupgrade"));

            //追加参数到请求对象
            httpRequest.setEntity(new UrlEncodedFormEntity(params));

            //获取响应字符串
            HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
            return EntityUtils.toString(httpResponse.getEntity());
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (ClientProtocolException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";

    }

    /**
     * Keeps the blocking request off the main thread. The result arrives through
     * firmwareUpgradeHandler.
     */
    public void startGetFirmwareUpgradeInfoThread(String fw)
    {
        new Thread(new firmwareUpgradeRunnable(fw)).start();
    }


    /**
     * Formats the current time as "yyyy-MM-dd HH:mm:ss" in the fixed GMT+8 zone, creating a new
     * formatter on each call.
     */
    public String createTimeStamp()
    {
        SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        timestampFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return timestampFormat.format(new java.util.Date());
    }

    /**
     * Built as a field while the activity is constructed on the main thread, so handleMessage runs
     * there. An empty result or a missing updateInfo or key throws JSONException and shows the
     * no-update dialog.
     */
    Handler firmwareUpgradeHandler = new Handler(new Handler.Callback()
    {
        public boolean handleMessage(Message msg)

        {
            String result = msg.getData().getString("result");

            Log.i(TAG, "upgrade result:" + result);

            try
            {
                JSONObject data = new JSONObject(result);
                JSONObject updateInfo = data.getJSONObject("updateInfo");

                // A non-string value fails this cast with ClassCastException. The generic catch
                // takes it and only prints it, so no dialog appears.
                String versionCode = (String) updateInfo.get("versionCode");
                String fwUrl = (String) updateInfo.get("fwUrl");

                int ecode = 0;

                Log.w(TAG, "ble auth result : " + ecode);

                // Rebroadcasts the server version with errorCode 0 so that mUpdateReceiver does
                // the comparison against fwVer.
                Intent newIntent = new Intent("zebfit.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION");

                newIntent.putExtra("errorCode", 0);
                newIntent.putExtra("firmwareVer", versionCode);

                newIntent.putExtra("url", fwUrl);

                sendBroadcast(newIntent);


            }
            catch (JSONException e)
            {
                e.printStackTrace();

                new AlertDialog.Builder(OtaFirstAidActivity.this)
                    .setMessage(R.string.no_update_firmware)
                    .setPositiveButton(R.string.action_ok, null)
                    .show();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return true;
        }
    });

    /**
     * Holds the project code for one request and passes the response to firmwareUpgradeHandler as
     * the "result" string in the message bundle.
     */
    class firmwareUpgradeRunnable implements Runnable
    {
        String fwproject;

        firmwareUpgradeRunnable(String fw)
        {
            fwproject = fw;
        }

        public void run()
        {
            String result = firmwareUpgrade(fwproject);

            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("result", result);
            msg.setData(data);

            firmwareUpgradeHandler.sendMessage(msg);

        }

    }

    /**
     * Receives the state from BLESTATECHANGED broadcasts and does nothing with it.
     */
    public void onNotifyBleState(int state)
    {
    }


}
