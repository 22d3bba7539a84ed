/*
 * Builds and drives a two-group expandable list of user-installed apps that have a receiver for
 * the boot-completed broadcast. Group 0 holds apps whose receiver is enabled and group 1 those
 * whose receiver is disabled. The constructor runs getData, which queries the PackageManager,
 * merges the receivers of one package into one AppsData entry and fills the two lists that listmap
 * shares with the adapter methods. Sliding a row's switch runs CloseBroTask and, with root, moves
 * the entry to the other list and reformats the group titles. optimizationTask sends commands for
 * every entry still in the enabled list through a reused su shell, and as scroll listener the
 * class asks the activity to expand or collapse the list area.
 */
package com.jaldara.autostart.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldara.autostart.CloseBroTask;
import com.jaldara.autostart.LBEcloseBroActivity;
import com.jaldara.autostart.SlideButton;
import com.jaldara.autostart.dao.AppsData;
import com.jaldara.gamehelper.R;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CloseAdapter extends BaseExpandableListAdapter implements AbsListView.OnScrollListener {


	
	/**
	 * Fixes the group order: index 0 maps to AGREE_BOOT and index 1 to UNAGREE_BOOT, and every
	 * group lookup goes through this array.
	 */
	private String[] keys;
	private HashMap<String, List<AppsData>> listmap;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Group header texts with the current counts formatted in; they are rebuilt after each move
	 * because String.format fixes the number at the time it runs.
	 */
	private String[] titles;
	/**
	 * The same list object that is stored under AGREE_BOOT in listmap, so adding to or removing
	 * from it changes group 0 directly; it holds entries whose receiver is enabled.
	 */
	public List<AppsData> newappdatas;
	/**
	 * The same list object that is stored under UNAGREE_BOOT, backing group 1 with entries whose
	 * receiver is disabled.
	 */
	public List<AppsData> newappdatas_unagree;
	private boolean root;
	private boolean isLbe;
	private List<AppsData> listTotal;
	/**
	 * The su process and its input stream are created lazily by optimizationTask and kept for
	 * later calls.
	 */
	private Process p;
	private PrintStream ps;
	public static final String AGREE_BOOT = "agree_boot";
	public static final String UNAGREE_BOOT = "unagree_boot";
	public static final String AGREE_BOOT_SYS = "agree_boot_sys";
	public static final String UNAGREE_BOOT_SYS = "unagree_boot_sys";
	private String agree;
	private String unagree;
	private List<View> view_list;
	private String head_text;
	private LBEcloseBroActivity activity;
	private ViewGroup publicParent;
	private ExpandableListView listView;
	
	
	public CloseAdapter(Context context,boolean isLbe,boolean root,ExpandableListView listView) {
		this.context = context;
		this.root = root;
		this.isLbe = isLbe;
		this.listView = listView;
		// Reads the activity from a static field, so the activity must have set that field before
		// this adapter is built; getData and the header text below use it.
		activity = (LBEcloseBroActivity)LBEcloseBroActivity.activity;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listmap = new HashMap<String, List<AppsData>>();
		keys = new String[]{AGREE_BOOT,UNAGREE_BOOT};
		
		// getData must run before the title and header lines below, because they format the sizes
		// of the lists it creates.
		getData();
		head_text = context.getResources().getString(R.string.mzw_head_text);
		activity.mzw_boot_describe.setText(String.format(head_text, newappdatas_unagree.size()));
		agree = context.getResources().getString(R.string.sdate_agree);
		unagree = context.getResources().getString(R.string.sdate_unagree);
		titles = new String[]{String.format(agree, newappdatas.size()),
				String.format(unagree, newappdatas_unagree.size())};
		view_list = new ArrayList<View>();
		
	}
	

	@Override
	public int getGroupCount() {
		// Always two after getData, since it puts both keys.
		return listmap.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return listmap.get(keys[groupPosition]).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return listmap.get(keys[groupPosition]);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return listmap.get(keys[groupPosition]).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions, and these change whenever an entry moves between groups, so
		// they are reported as unstable.
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// A new header view is inflated on each call, so a rebuilt titles array shows the next
		// time the group is drawn.
		return getGenericView(titles[groupPosition]);
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, final ViewGroup parent) {
		final AppsData currentApp = listmap.get(keys[groupPosition]).get(
				childPosition);	
		// A fresh row is inflated on every call rather than reusing convertView, and the switch
		// position is set from the group: open for enabled entries, closed for disabled ones.
		View view = inflater.inflate(R.layout.mzw_autostart_section_list_item,null);
		final TextView textView = (TextView) view.findViewById(R.id.example_text_view);
		ImageView imageView = (ImageView) view.findViewById(R.id.autoclose_list_item_iv);
		final SlideButton slide = (SlideButton)view.findViewById(R.id.mzw_settings_item_toggle);
		slide.setRoot(root);
		if (textView != null) {
			textView.setText(currentApp.getName());
			imageView.setImageDrawable(currentApp.getAppIcon());
		}

		if(groupPosition == 0)
		{
			slide.open(true, true, root);
		}
		if(groupPosition == 1)
		{
			slide.close(true, true, root);
		}
		
		slide.setOnStateChangeListener(new SlideButton.OnStateChangeListener() {
			@Override
			public void onChange(boolean status) {
				// block is true when the row sits in the agreed group; it goes to CloseBroTask
				// and decides which way the entry moves.
				boolean block = groupPosition == 0;
				// Without root, no task runs and the row stays in its group; only a toast is
				// shown.
				if(root)
				{
					CloseBroTask task = new CloseBroTask(context, isLbe, block);
					task.execute(currentApp);
					
					// Example: with 3 enabled and 2 disabled entries, sliding row 1 of group 0
					// appends newappdatas[1] to the disabled list and then removes it, giving
					// counts 2 and 3 for the titles below.
					if(block)
					{
						newappdatas_unagree.add(newappdatas.get(childPosition));
						newappdatas.remove(childPosition);
					}
					else{
						newappdatas.add(newappdatas_unagree.get(childPosition));
						newappdatas_unagree.remove(childPosition);
					}
					notifyDataSetChanged();
					titles = new String[]{String.format(agree, newappdatas.size()),
							String.format(unagree, newappdatas_unagree.size())};
					try {
						activity.mzw_boot_describe.setText(String.format(head_text, newappdatas_unagree.size()));
						// Finds the first view with the header id under the list and gives it this
						// row's group title; any failure here is only logged.
						TextView header1 = (TextView)parent.findViewById(R.id.header); 
						header1.setText(titles[groupPosition]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else {
					Toast.makeText(context, R.string.no_root, Toast.LENGTH_SHORT).show();
				}
				
			}
		});

		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}
	
	/**
	 * Header row used for both groups; its TextView with the header id is what the switch listener
	 * and optimizationTask look up to refresh the counts.
	 */
	public View getGenericView(String s) {
		LinearLayout view = (LinearLayout) inflater.inflate(
				R.layout.mzw_autostart_item_header, null);
		TextView text = (TextView) view.findViewById(R.id.header);
		text.setText(s);
		return view;
	}
	
	private void getData()
	{
		listView.setVisibility(View.GONE);
		activity.pro_vg.setVisibility(View.VISIBLE);
		PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> appLists = pm.getInstalledApplications(0);
        List<PackageInfo> appPacks = pm.getInstalledPackages(0);
        List<ResolveInfo> lists = pm.queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), PackageManager.GET_RECEIVERS);
        // The GET_DISABLED_COMPONENTS flag includes receivers that are turned off, so apps already
        // blocked still appear in group 1.
        List<ResolveInfo> resoInfos = pm.queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), PackageManager.GET_DISABLED_COMPONENTS);
        
        Log.i("resolveInfo", lists.size()+"--------");
		Log.i("resolveInfo", resoInfos.size()+"-----------xxx");
		listTotal = new ArrayList<AppsData>();

		AppsData appdata;
		// Each receiver is matched to its package and then to its ApplicationInfo, and system apps
		// are skipped by the FLAG_SYSTEM test. One AppsData is made per receiver, so a package
		// with several receivers yields several entries until removeDuplicate merges them.
		for (ResolveInfo reinfo : resoInfos) {
			for (PackageInfo info : appPacks) {								
				if (reinfo.activityInfo.packageName.equals(info.packageName)) {
					for (ApplicationInfo appInfo : appLists) {
						if ((info.applicationInfo.flags
								& ApplicationInfo.FLAG_SYSTEM) <= 0
								&& appInfo.packageName
								.equals(info.packageName)
								) {
							appdata = new AppsData();
							appdata.setName(appInfo.loadLabel(pm).toString());
							appdata.setPackName(info.packageName);
							appdata.setReceiveName(reinfo.activityInfo.name);
							appdata.setAppIcon(appInfo.loadIcon(pm));
							appdata.setUid(appInfo.uid + "");
							ComponentName cName = new ComponentName(info.packageName, reinfo.activityInfo.name);
							final int state = pm.getComponentEnabledSetting(cName);
							// A default or enabled state counts as allowed to start and a disabled
							// state goes to the other list; any other state, such as disabled by
							// the user, is not added at all.
							if(state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
							{
								appdata.setState(true);
								listTotal.add(appdata);
							}
							if(state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
							{
								appdata.setState(false);
								listTotal.add(appdata);
							}
						}
					}
				}
			}
		}

			
			newappdatas = new ArrayList<AppsData>();
			newappdatas_unagree = new ArrayList<AppsData>();
			// This rewrites listTotal in place, and the two lists are built from the whole
			// merged list once all receivers are scanned.
			List<AppsData> newListTotal = removeDuplicate(listTotal);
			for(int i=0;i<newListTotal.size();i++)
			{	
				// A merged entry is placed by the state of its first receiver only; the states of
				// the folded receivers are dropped.
				if(!newListTotal.get(i).isState())
				{
					newappdatas_unagree.add(newListTotal.get(i));
				}
				else {
					newappdatas.add(newListTotal.get(i));
				}
			}	
		// The lists are stored by reference, so later changes to newappdatas and
		// newappdatas_unagree are what the adapter methods read.
		listmap.put(AGREE_BOOT, newappdatas);
		listmap.put(UNAGREE_BOOT, newappdatas_unagree);
	}
	
	public void optimizationTask() {
		try {
			// One su shell is started on the first call and reused on later calls, until a write to
			// it fails (the shell was denied or has ended).
			if (ps == null || ps.checkError()) {
				// The shell is started even when root is false; in that case the loops below write
				// nothing to it.
				p = Runtime.getRuntime().exec("su");
				ps = new PrintStream(p.getOutputStream());
			}
			if (isLbe) {
				// Each enabled entry gets one pm disable command for its main receiver and one
				// more for each merged receiver name that is set, so up to six per package.
				for (int i = 0; i < newappdatas.size(); i++) {
					Log.i("test", newappdatas.size()+"");
					if (root) {
						ps.println("pm disable "+ newappdatas.get(i).getPackName() + "/"+ newappdatas.get(i).getReceiveName());
						if (newappdatas.get(i).getReceiveName1() != null) {
							ps.println("pm disable "+ newappdatas.get(i).getPackName() + "/"	+ newappdatas.get(i).getReceiveName1());
						}
						if (newappdatas.get(i).getReceiveName2() != null) {
							ps.println("pm disable "+ newappdatas.get(i).getPackName() + "/"+ newappdatas.get(i).getReceiveName2());
						}
						if (newappdatas.get(i).getReceiveName3() != null) {
							ps.println("pm disable "+ newappdatas.get(i).getPackName() + "/"+ newappdatas.get(i).getReceiveName3());
						}
						if (newappdatas.get(i).getReceiveName4() != null) {
							ps.println("pm disable "+ newappdatas.get(i).getPackName() + "/"+ newappdatas.get(i).getReceiveName4());
						}
						if (newappdatas.get(i).getReceiveName5() != null) {
							ps.println("pm disable "+ newappdatas.get(i).getPackName() + "/"+ newappdatas.get(i).getReceiveName5());
						}
						// Flushed per entry so the commands reach the shell as they are written;
						// the shell's output is never read, and the list update below does not
						// depend on it.
						ps.flush();
					}
				}
				// This runs off the UI thread, so the lists and headers change on the UI thread,
				// together with the list's notification: a list that changes under a layout, or a
				// view touched from here, would throw.
				listView.post(new Runnable() {
					public void run() {
				for(AppsData data:newappdatas)
				{
					// The contains check keeps an entry from being listed twice if it is already
					// among the disabled ones.
					if(!newappdatas_unagree.contains(data))
					{
						newappdatas_unagree.add(data);
					}
				}
				// After the move group 0 is empty, so its title shows a count of zero.
				newappdatas.clear();
				notifyDataSetChanged();
				titles = new String[]{String.format(agree, newappdatas.size()),
						String.format(unagree, newappdatas_unagree.size())};
				try {
					// getChildAt counts visible rows, so this only finds the headers when they are
					// the first two rows on screen. Otherwise the exception is logged, and the new
					// titles show on the next getGroupView.
					TextView header1 = (TextView)listView.getChildAt(0).findViewById(R.id.header); 
					header1.setText(titles[0]);
					TextView header2 = (TextView)listView.getChildAt(1).findViewById(R.id.header); 
					header2.setText(titles[1]);
				} catch (Exception e) {
					e.printStackTrace();
				}
					}
				});
			}
			else {
				
				Log.i("test", isLbe+"---islbe----");
				// Same per-receiver loop as above, but through the setboot helper with the
				// trailing argument 2; this branch leaves both lists and the titles unchanged.
				for (int i = 0; i < newappdatas.size(); i++) {
					if (root) {
						Log.i("nn", newappdatas.get(i).getPackName()+"----"+newappdatas.get(i).getReceiveName());
						ps.println("/data/local/aqx setboot "+newappdatas.get(i).getPackName() + " "+ newappdatas.get(i).getReceiveName() + " 2");
						if (newappdatas.get(i).getReceiveName1() != null) {
							ps.println("/data/local/aqx setboot "+newappdatas.get(i).getPackName() + " "+ newappdatas.get(i).getReceiveName1() + " 2");
						}
						if (newappdatas.get(i).getReceiveName2() != null) {
							ps.println("/data/local/aqx setboot "+newappdatas.get(i).getPackName() + " "+ newappdatas.get(i).getReceiveName2() + " 2");
						}
						if (newappdatas.get(i).getReceiveName3() != null) {
							ps.println("/data/local/aqx setboot "+newappdatas.get(i).getPackName() + " "+ newappdatas.get(i).getReceiveName3() + " 2");
						}
						if (newappdatas.get(i).getReceiveName4() != null) {
							ps.println("/data/local/aqx setboot "+newappdatas.get(i).getPackName() + " "+ newappdatas.get(i).getReceiveName4() + " 2");
						}
						if (newappdatas.get(i).getReceiveName5() != null) {
							ps.println("/data/local/aqx setboot "+newappdatas.get(i).getPackName() + " "+ newappdatas.get(i).getReceiveName5() + " 2");
						}
						ps.flush();
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Merges entries of the same package into the first one, keeping the extra receiver names there.
	private List<AppsData> removeDuplicate(List<AppsData> lists) {  
		// Collects every later match, including entries folded again when i later reaches an
		// earlier duplicate. Example: for [A/r1, B/x, A/r2, A/r3], i=0 sets A/r1's receiveName1 to
		// r2 and receiveName2 to r3, and i=2 also folds r3 into A/r2.
		List<AppsData> list_same = new ArrayList<AppsData>();  
		for (int i = 0; i < lists.size(); i++) {  
			Log.d("jaldara", lists.get(i).getName()+"--------"+lists.get(i).getReceiveName()+"---------"+lists.get(i).getUid());
		    // Each later entry of the same package is folded into entry i. Only five extra receiver
		    // names fit; further matches are still removed, but their receiver names are lost.
		    for ( int b=i+1; b<lists.size(); b++){  
		      if  (lists.get(i).getPackName().equals(lists.get(b).getPackName()) )  
		      {  
		    	list_same.add(lists.get(b));
		    	if(lists.get(i).getReceiveName1() == null)
		    	{
		    		lists.get(i).setReceiveName1(lists.get(b).getReceiveName());
		    	}else if(lists.get(i).getReceiveName2() == null){
		    		lists.get(i).setReceiveName2(lists.get(b).getReceiveName());
		    	}else if(lists.get(i).getReceiveName3() == null){
		    		lists.get(i).setReceiveName3(lists.get(b).getReceiveName());
		    	}else if(lists.get(i).getReceiveName4() == null){
		    		lists.get(i).setReceiveName4(lists.get(b).getReceiveName());
		    	}else if(lists.get(i).getReceiveName5() == null){
		    		lists.get(i).setReceiveName5(lists.get(b).getReceiveName());
		    	}
		      }   
		    }   
		}
		// Removes from lists the entries equal to those collected as later matches.
		lists.removeAll(list_same);
		// Returns the same list it was given, now changed in place.
		return lists;
	}


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A touch-driven scroll calls expandListView only while isExpd is false.
		if(scrollState==SCROLL_STATE_TOUCH_SCROLL){
			if(!LBEcloseBroActivity.isExpd)
			{
				activity.expandListView();
			}
			
		}
		// The view tag counts idle stops at the top of the list: no tag becomes 0, then 0 becomes
		// 1, and at 1 the activity collapses the list if it is expanded and the tag resets. So the
		// third stop in a row at position 0 collapses the list, and stopping anywhere else resets
		// the count.
		if (scrollState == SCROLL_STATE_IDLE) {
			int pos = view.getFirstVisiblePosition();
			if (pos == 0) {

				Object obj = view
						.getTag(R.id.mzw_gh_installer_listview_tag);
				if (obj != null) {
					Integer count = (Integer) obj;
					if (count == 1) {
						if(LBEcloseBroActivity.isExpd)
						{
							activity.collapseListView();
						}

						view.setTag(R.id.mzw_gh_installer_listview_tag, null);
					} else {
						view.setTag(R.id.mzw_gh_installer_listview_tag, 1);
					}
				} else {
					view.setTag(R.id.mzw_gh_installer_listview_tag, 0);
				}
			} else {
				view.setTag(R.id.mzw_gh_installer_listview_tag, null);
			}

		}
		
	}


	/**
	 * Only scroll-state changes are handled; nothing is done on each scroll frame.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

}
