/*
 * Lists stored health history for heart rate (type 1) or blood pressure (type 2), chosen by the
 * "type" extra. onCreate opens a database helper into a static field, and then init attaches the
 * adapter and calls refreshData. refreshData loads the records on a background thread through
 * getListData and posts a message to the handler, which sets the adapter's row count and redraws
 * the list. The helper is closed in onDestroy.
 */
package com.lanratra.ibraceletplus.zebfit.theme.premier;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.zebfit.BleDeviceItem;
import com.lanratra.ibraceletplus.zebfit.BleFragmentActivity;
import com.lanratra.ibraceletplus.zebfit.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.zebfit.R;
import com.lanratra.ibraceletplus.zebfit.utils.HealthDataHistoryInfoItem;
import com.lanratra.ibraceletplus.zebfit.utils.HealthDataHistoryInfos;

public class DupHealthDataActivity extends Activity
{
	private TextView tvConnectState;
	private listHealthDataViewAdapter listAdapter;
	/**
	 * This field is static, so every instance of this activity shares it, and each onCreate
	 * replaces it.
	 */
	public static IBraceletplusSQLiteHelper   iBraceletplusHelper;
	private Thread mThread = null;
	private HealthDataHistoryInfos  healthDataHistoryInfos;
	private int type=1;
	private TextView title_health;

	/**
	 * The handler is created with the activity on the main thread, so handleMessage runs there and
	 * may touch the adapter.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				listAdapter.notifyDataSetChanged();
				break;
			case 1:
				// refreshData sets count to 0 first, so this addition leaves count equal to the
				// record count; for example, 0 + 12 gives 12. If count already reaches the size,
				// it stays unchanged.
				if (listAdapter.count<healthDataHistoryInfos.getAllItem().size())
					listAdapter.count+=healthDataHistoryInfos.getAllItem().size();
				listAdapter.notifyDataSetChanged();
				break;

			default:
				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_healthdata_history);
		
		Bundle b = getIntent().getExtras();
		// The extras must not be null. A missing "type" gives 0, which sets no title and leaves
		// every row's text unset in getView.
		type = b.getInt("type");
		title_health=(TextView)findViewById(R.id.title_health);
		
		switch (type) {
		case 1:
			title_health.setText(DupHealthDataActivity.this.getResources().getString(R.string.heart_rate_history));
			break;
		case 2:
			title_health.setText(DupHealthDataActivity.this.getResources().getString(R.string.heart_rate_history_Blood));
			break;
		}
		
		initDb();
		init();
	}
	private void initDb()
    {
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "zebfit.db", null, 2);
    }

	@Override
	protected void onDestroy()
	{
		// This closes the helper currently in the static field.
		iBraceletplusHelper.close();
		super.onDestroy();
	}

    private void init()
    {
    	LinearLayout llBack = (LinearLayout)findViewById(R.id.llBack);
    	llBack.setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View v) {
				DupHealthDataActivity.this.finish();
			}
    	});
        //获取ListView的实例
    	ListView contentListView = (ListView)findViewById(R.id.lvContent);
        //创建并实例化适配器
        listAdapter = new listHealthDataViewAdapter(this);
        //为ListView添加Adapter
        contentListView.setAdapter(listAdapter);
        contentListView.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {
    	 public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
    	 {

   	 	 }
    	});
        refreshData();
    }
    /**
     * This resets the visible rows to zero at once, but starts a new load only when no load thread
     * is running. A call made during a load waits for that thread's message to set count again.
     */
    public synchronized void refreshData()
	{
		listAdapter.count = 0;
		if (mThread == null || !mThread.isAlive())
		{
			mThread = new Thread()
			{
				public void run()
				{
					// getListData runs off the main thread. healthDataHistoryInfos is read by the
					// handler and getView only after this message is posted.
					boolean flag=getListData();
					Message m = new Message();
		        	if (flag) {
						m.what = 1;
					}else
					{
						m.what = 0;
					}
		        	// getListData always returns true, so what is always 1 here.
		        	handler.sendMessage(m);
				}
			};
			mThread.start();
		}
		
	}
    
    public boolean getListData()
    {
    	// The user id and device come from BleFragmentActivity's helper, while the records come
    	// from this activity's own helper. The user id defaults to an empty string.
    	String userId=IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
    	IBraceletplusSQLiteHelper.getBindedDevices(BleFragmentActivity.iBraceletplusHelper).getAllItems().entrySet().iterator();
    	BleDeviceItem bleDevice=IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
    	String deviceAddress="";
    	// bleDevice must not be null. A null address leaves deviceAddress empty; otherwise colons
    	// are stripped, e.g. "12:34" becomes "1234".
    	if (bleDevice.getBleDeviceAddress()!=null) {
    		deviceAddress=bleDevice.getBleDeviceAddress().replaceAll(":", "");
		}
    	// The query uses the type, the user id and the address without colons.
    	healthDataHistoryInfos = IBraceletplusSQLiteHelper.getHealthDataHistoryInfos(DupHealthDataActivity.iBraceletplusHelper,type,userId,deviceAddress);
		return true;
    }
    
    class listHealthDataViewAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener
    {
    	/**
    	 * count starts at 0 and is raised only by the handler after a load, so the list stays
    	 * empty until data arrives.
    	 */
    	int count=0;
    	Context local_context;
    	float xDown=0,yDown=0,xUp=0,yUp=0;
    	public listHealthDataViewAdapter(Context context)
    	{
    		local_context=context;
    		layoutInflater = (LayoutInflater)local_context.getSystemService
    			(Context.LAYOUT_INFLATER_SERVICE);
    	}
    	private LayoutInflater layoutInflater;

    	//定义一个私有的ViewHolder类，该类中包含三个控件
    	private class ViewHolder
    	{
    		TextView title;
    		TextView date;
    		TextView bloodMin;
    	}

    	@Override
    	public void onItemSelected(AdapterView<?> arg0,View arg1,int position,long id)
    	{
           
    	}
        @Override
	    public void onNothingSelected(AdapterView<?> arg0){ }
    	@Override
    	public int getCount()
    	{
    		// count, not the list size, bounds the rows, so it must never exceed
    		// healthDataHistoryInfos.getAllItem().size().
    		return count;
    	}
    	@Override
    	public Object getItem(int position)
    	{
    		return position;
    	}
    	@Override
    	public long getItemId(int position)
    	{
    		return position;
    	}
    	@SuppressLint("ViewHolder")
		@Override
    	public View getView(int position, View convertView, ViewGroup parent)
    	{
    		// getView ignores convertView and inflates a new row on every call. The holder stored
    		// as the tag is not reused.
    		final HealthDataHistoryInfoItem item=healthDataHistoryInfos.getAllItem().get(position);
    		View view =layoutInflater.inflate(R.layout.heartrate_listitem, null);
        	ViewHolder holder = new ViewHolder();
        	view.setTag(holder);
        	holder.title=(TextView) view.findViewById(R.id.ItemTitle);
        	holder.date=(TextView) view.findViewById(R.id.ItemDate);
        	holder.bloodMin=(TextView) view.findViewById(R.id.blood_min);
        	
    		 if (item != null) {
    			// The cast to int drops any fraction, so a value of 72.9 would show as "72 BPM".
    			int value=(int)item.value;
    			int shrinkValue=(int)item.shrinkvalue;
              	switch (type) {
				case 1:
					 holder.title.setText(String.valueOf(value)+" BPM");
					 holder.date.setText(item.addDate);
					break;
				case 2:
					// Only blood pressure rows show bloodMin: value is shown in the title,
					// shrinkvalue below it, both in mmHg at size 15. Heart rate rows leave
					// bloodMin as the layout sets it.
					holder.bloodMin.setTextSize(15);
					holder.title.setTextSize(15);
					holder.bloodMin.setVisibility(View.VISIBLE);
					 holder.title.setText(String.valueOf(value)+" mmHg");
					 holder.bloodMin.setText(String.valueOf(shrinkValue)+" mmHg");
					 holder.date.setText(item.addDate);
					break;
				}
		       	 
            }
    		
    		
       	 	return view;
    	}
    	
    	//监听列表项单击事件
    	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener()
    	{
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view, int position, 
    				long id)
    		{
        		ViewHolder holder = (ViewHolder)parent.getTag();
    		}
    		
    	};
    }
}
