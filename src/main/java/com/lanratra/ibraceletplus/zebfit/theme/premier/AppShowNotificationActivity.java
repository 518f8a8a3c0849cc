/*
 * Shows a fixed list of eight messaging apps, each with a switch that stores an on/off flag for
 * that package as an "nls_<package>" running-data entry through IBraceletplusSQLiteHelper.
 * loadApps fills customApps with stub PackageInfo objects built from saPackage, and MyAdapter
 * turns them into rows. The two tab buttons pass a list and a type to the adapter through
 * updateAppList and swap which underline indicator is visible. On creation, if this app's package
 * is not among the enabled notification listeners, a dialog offers to open the system screen where
 * that access is granted.
 */
package com.lanratra.ibraceletplus.zebfit.theme.premier;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.zebfit.CommonAttributes;
import com.lanratra.ibraceletplus.zebfit.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.zebfit.R;

import java.util.ArrayList;
import java.util.List;

import me.imid.view.SwitchButton;

public class AppShowNotificationActivity extends Activity {

    private IBraceletplusSQLiteHelper iBraceletplusHelper;
    /**
     * Holds one stub per saPackage entry, in the same order, so a row position is also an index
     * into saPackage and saPackageName.
     */
    private List<PackageInfo> customApps;
    /**
     * Never filled by loadApps, so it stays empty and the second tab shows zero rows.
     */
    private List<PackageInfo> systemApps;
    private TextView customAppsBtn, systemAppsBtn,index_port1,index_port2;
    private ListView lv;
    MyAdapter adapter;
    /**
     * Package names that rows are keyed by and stored under. Its order and length must match
     * saPackageName, because getView picks the display name by row position.
     */
    private String []saPackage=new String[]{ CommonAttributes.NOTIFICATION_PACKAGE_WECHAT,
            CommonAttributes.NOTIFICATION_PACKAGE_MOBILEQQ,
            CommonAttributes.NOTIFICATION_PACKAGE_FACEBOOK,
            CommonAttributes.NOTIFICATION_PACKAGE_TWITTER,
            CommonAttributes.NOTIFICATION_PACKAGE_WHATSAPP,
            CommonAttributes.NOTIFICATION_PACKAGE_SKYPE,
            CommonAttributes.NOTIFICATION_PACKAGE_INSTAGRAM,
            CommonAttributes.NOTIFICATION_PACKAGE_LINKEDIN,
    };

    /**
     * Display names, matched to saPackage by index; for example, position 1 shows "QQ" for the
     * MOBILEQQ package.
     */
    private String []saPackageName=new String[]{ "Wechat",
            "QQ",
            "Facebook",
            "Twitter",
            "Whatsapp",
            "Skype",
            "Instagram",
            "LinkedIn",
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.appshownotificationactivity);
        customAppsBtn = (TextView) findViewById(R.id.button01);
        systemAppsBtn = (TextView) findViewById(R.id.button02);
        index_port1=(TextView)findViewById(R.id.index_port1);
        index_port2=(TextView)findViewById(R.id.index_port2);
        // The first tab starts marked, which matches the adapter's default type 1 and customApps.
        index_port1.setVisibility(View.VISIBLE);
        index_port2.setVisibility(View.INVISIBLE);

        lv = (ListView) findViewById(R.id.lv);
        // loadApps must run before the adapter is built, or the adapter would get a null list.
        loadApps();

        adapter = new MyAdapter(this, customApps);
        lv.setAdapter(adapter);
        customAppsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 1 selects customApps in getCount; any value other than 0 does the same.
                updateAppList(customApps, 1);
                index_port1.setVisibility(View.VISIBLE);
                index_port2.setVisibility(View.INVISIBLE);
            }
        });
        systemAppsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 0 makes getCount use systemApps.
                updateAppList(systemApps, 0);
                index_port1.setVisibility(View.INVISIBLE);
                index_port2.setVisibility(View.VISIBLE);
            }
        });

        LinearLayout llBack = (LinearLayout)findViewById(R.id.llBack);
        llBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                AppShowNotificationActivity.this.finish();
            }
        });

        LinearLayout set_notification = (LinearLayout)findViewById(R.id.set_notification);
        set_notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the same system notification-listener settings screen as the dialog's OK
                // button.
                startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
            }
        });

        // getView reads this helper. Rows are only built when the list is laid out after onCreate
        // returns, so creating it after setAdapter still happens in time.
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "zebfit.db", null, 2);

        // This check runs only in onCreate, so returning from the settings screen does not check
        // again until the activity is recreated.
        if (!isEnabledNotificationListener()){
            AppShowNotificationActivity.this.showConfirmDialog();
        }

    }

    /**
     * Builds bare PackageInfo stubs that carry only a package name. No PackageManager lookup
     * happens here, so whether the app is installed is never checked.
     */
    private void loadApps() {
        customApps = new ArrayList<PackageInfo>();
        systemApps = new ArrayList<PackageInfo>();

        for (int i = 0; i < saPackage.length; i++) {
            PackageInfo packageInfo = new PackageInfo();
            packageInfo.applicationInfo = new ApplicationInfo();
            packageInfo.applicationInfo.packageName = saPackage[i];
            customApps.add(packageInfo);
        }
    }

    /**
     * The adapter only redraws after notifyDataSetChanged, so the two calls stay together.
     */
    private void updateAppList(List<PackageInfo> apps, int type){
        adapter.setData(apps, type);
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows one row per package with an icon and a switch. getCount takes its size from the outer
     * lists, while getView reads from the list passed in.
     */
    class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;
        private List<PackageInfo> apps;
        private int type=1;
        /**
         * Keeps the caller's list reference and starts with type 1, so the first layout counts
         * customApps.
         */
        private MyAdapter(Context context, List<PackageInfo> apps) {
            this.mInflater = LayoutInflater.from(context);
            this.apps = apps;
        }

        /**
         * Swaps both the list and the type together. The caller must then call
         * notifyDataSetChanged, as updateAppList does.
         */
        public void setData(List<PackageInfo> apps, int type){
            this.apps = apps;
            this.type=type;
        }

        @Override
        public int getCount() {
            // The row count comes from the outer list chosen by type, not from apps; if they
            // differ, apps.get(position) can go out of range.
            if(type==0)
                return systemApps.size();
            else
                return customApps.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position index, not the PackageInfo.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Row views are inflated and looked up only when no recycled view is offered. A
            // recycled view brings its holder along through its tag.
            if(convertView == null) {
                holder = new ViewHolder();


                convertView = mInflater.inflate(R.layout.list_item, null);
                holder.appicon = (ImageView)convertView.findViewById(R.id.appicon);

                holder.appName = (TextView)convertView.findViewById(R.id.appName);
                holder.MsgSwitchButton=(SwitchButton)convertView.findViewById(R.id.MsgSwitchButton);
                holder.packageName = (TextView)convertView.findViewById(R.id.packageName);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }

            PackageManager pm = getPackageManager();
            // applicationInfo is the stub from loadApps, which holds just a package name.
            final ApplicationInfo applicationInfo = apps.get(position).applicationInfo;


            holder.appicon.setImageDrawable(pm.getApplicationIcon(applicationInfo));
            holder.packageName.setText(applicationInfo.packageName);
            holder.appName.setText(pm.getApplicationLabel(applicationInfo));

            if (applicationInfo.packageName.startsWith(CommonAttributes.NOTIFICATION_PACKAGE_MOBILEQQ)){
                holder.appName.setText("QQ");
            }
            // This final setText replaces the label from PackageManager and the "QQ" override, so
            // the shown name always comes from saPackageName by position.
            holder.appName.setText(saPackageName[position]);
            holder.MsgSwitchButton.setId(position);
            String keyPackage = applicationInfo.packageName;
            // The international QQ package is mapped to the MOBILEQQ key, so both share one stored
            // switch state.
            if (applicationInfo.packageName.equals(CommonAttributes.NOTIFICATION_PACKAGE_MOBILEQQ_INTERNATIONAL))
                keyPackage=CommonAttributes.NOTIFICATION_PACKAGE_MOBILEQQ;
            final String packageName=keyPackage;

            // The stored value defaults to "false" when no entry exists. Boolean.valueOf gives
            // true only for "true", ignoring case.
            String  status = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"nls_"+keyPackage,String.valueOf(false));
            Boolean flag = Boolean.valueOf(status);
            // The listener is replaced before setChecked is called. Any change callback that
            // setChecked causes then writes to this row's key, not to the package a recycled view
            // showed before.
            holder.MsgSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @SuppressLint("ShowToast")
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Stores "true" or "false" under "nls_" plus the mapped package name.
                    IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,"nls_"+packageName,String.valueOf(isChecked));
                }
            });
            holder.MsgSwitchButton.setChecked(flag);

            return convertView;
        }
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        public ImageView appicon;
        public TextView appName;
        public TextView packageName;
        public SwitchButton MsgSwitchButton;
    }

    //is application enabled to listen notification
    private boolean isEnabledNotificationListener(){
        // The setting lists enabled listener components joined by ':'. For example,
        // "a.b/.Svc:c.d/.X" splits into two entries, and the result is true if either entry's
        // package equals ours. A null or empty setting gives false.
        String name = getPackageName();
        final String flat = Settings.Secure.getString(this.getContentResolver(), "enabled_notification_listeners");
        String[] names = null;
        if (flat != null && flat.length()>0)
            names = flat.split(":");

        if (names != null){
            for(int i=0; i < names.length; i++){
                // Entries that cannot be parsed come back null and are skipped. Only the package
                // part is compared, not the class.
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null){
                    if (TextUtils.equals(name, cn.getPackageName())){
                        return true;
                    }
                }
            }
        }

        return false;
    }

    //start setting activity to receive notification
    private void showConfirmDialog(){
        // OK opens the listener settings screen. Cancel only closes the dialog, and nothing is
        // stored.
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_access_notification_permission_title)
                .setMessage(R.string.app_access_notification_permission_message)
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                    }
                })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }
}
