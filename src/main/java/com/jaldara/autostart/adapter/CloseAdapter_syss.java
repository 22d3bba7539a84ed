/*
 * Builds a two-group expandable list of system apps (system flag set, uid above
 * FIRST_APPLICATION_UID) that have a BOOT_COMPLETED receiver, split by whether that receiver
 * component is enabled. The constructor runs getData, which queries the PackageManager, merges
 * entries of one package through removeDuplicate and fills newappdatas (enabled) and
 * newappdatas_unagree (disabled); listmap holds these same two lists under the keys. Toggling a
 * row's SlideButton runs a CloseBroTask and moves the app between the lists, then recomputes the
 * titles and header counts. optimizationTask writes commands for every enabled entry to a shared
 * su shell. The scroll listener asks the activity to expand or collapse the list.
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

public class CloseAdapter_syss extends BaseExpandableListAdapter   implements AbsListView.OnScrollListener
{

	// 同意开机启动
	public static final String AGREE_BOOT = "agree_boot";
	// 禁止开机启动
	public static final String UNAGREE_BOOT = "unagree_boot";
	public static final String AGREE_BOOT_SYS = "agree_boot_sys";
	public static final String UNAGREE_BOOT_SYS = "unagree_boot_sys";

	private Context context;
	private LayoutInflater inflater;

	// 存放的listmap
	private HashMap<String, List<AppsData>> listmap;

	/**
	 * Apps whose boot receiver is enabled or in its default state; group 0, and the same object as
	 * listmap's AGREE_BOOT value.
	 */
	public List<AppsData> newappdatas;

	/**
	 * Apps whose boot receiver is disabled; group 1, and the same object as listmap's UNAGREE_BOOT
	 * value.
	 */
	public List<AppsData> newappdatas_unagree;

	/**
	 * Maps a group position to its listmap key: 0 is AGREE_BOOT, 1 is UNAGREE_BOOT.
	 */
	private String[] keys;

	private LBEcloseBroActivity activity;
	
	private String[] titles;
	
	private String head_text;
	
	/**
	 * Format strings that take a count; titles are rebuilt from them whenever the list sizes
	 * change.
	 */
	private String agree;
	private String unagree;
	
	private  boolean root;
	
	private ExpandableListView listView;
	
	private ViewGroup publicParent;

	/**
	 * Chooses which command set optimizationTask writes and is passed on to each CloseBroTask.
	 */
	private boolean isLbe;
	
	private  List<AppsData> listTotal;
	
	public CloseAdapter_syss(Context context,boolean isLbe,boolean root,ExpandableListView listView)
	{
		this.context = context;
		this.root = root;
		this.isLbe=isLbe;
		this.listView = listView;
		// Requires LBEcloseBroActivity.activity to be set already, since its mzw_boot_describe
		// view is written a few lines below.
		activity = (LBEcloseBroActivity) LBEcloseBroActivity.activity;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listmap = new HashMap<String, List<AppsData>>();
		keys = new String[] { AGREE_BOOT,UNAGREE_BOOT};
		// Must run before the header text and titles, because both read the sizes of the lists it
		// creates.
		getData();
		head_text = context.getResources().getString(R.string.mzw_head_text);
        // For example, three disabled apps give head_text formatted with 3.
        activity.mzw_boot_describe.setText(String.format(head_text,newappdatas_unagree.size()));
        agree = context.getResources().getString(R.string.sdate_agree);
        unagree = context.getResources().getString(R.string.sdate_unagree);
        titles=new String[] { String.format(agree,  newappdatas.size()), String.format(unagree,  newappdatas_unagree.size())};
		 view_list = new ArrayList<View>();
	}

	@Override
	public int getGroupCount()
	{
		// Always 2 once getData has put both keys.
		return listmap.size();
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		return listmap.get(keys[groupPosition]).size();
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return listmap.get(keys[groupPosition]);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return listmap.get(keys[groupPosition]).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition - 1;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}

	@Override
	public boolean hasStableIds()
	{
		// Ids are positions, so they shift when apps move between groups.
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		// Builds a new header view on every call and ignores convertView; the title index follows
		// the keys order.
		return getGenericView(titles[groupPosition]);
	}

	private  List<View> view_list;
	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, final ViewGroup parent)
	{
		// Captured by the listener below, so a toggle acts on the app this row showed when it was
		// built.
		final AppsData currentApp = listmap.get(keys[groupPosition]).get(childPosition);

		convertView = inflater.inflate(R.layout.mzw_autostart_section_list_item, null);
		final TextView textView = (TextView) convertView.findViewById(R.id.example_text_view);
		final ImageView imageView = (ImageView) convertView.findViewById(R.id.autoclose_list_item_iv);
		SlideButton slide = (SlideButton) convertView.findViewById(R.id.mzw_settings_item_toggle);
		slide.setRoot(root);
		if (textView != null) 
		{
			textView.setText(currentApp.getName());
			imageView.setImageDrawable(currentApp.getAppIcon());
		}

		// The slide state comes from the group, not from the AppsData state: group 0 is shown open
		// and group 1 closed.
		if (groupPosition == 0) 
		{
			slide.open(true, true, root);
		}
		
		if (groupPosition == 1) 
		{
			slide.close(true, true, root);
		}
	    slide.setOnStateChangeListener(new SlideButton.OnStateChangeListener() {
			
			@Override
			public void onChange(boolean status)
			{
				// A toggle in group 0 means the app goes from allowed to blocked, and block becomes
				// true.
				boolean block = groupPosition == 0;
				if (root) 
				{
				   // The task is given isLbe and the direction, and it runs before the local lists
				   // are changed.
				   CloseBroTask task =  new CloseBroTask(context, isLbe, block);
				    task.execute(currentApp);
				     if (block) 
				     {
					   // childPosition indexes the list of the group that was toggled, so when
					   // block is true the app moves out of newappdatas, otherwise out of
					   // newappdatas_unagree.
					   newappdatas_unagree.add(newappdatas.get(childPosition));
					    newappdatas.remove(childPosition);
					}else 
					{
					   newappdatas.add(newappdatas_unagree.get(childPosition));
					   newappdatas_unagree.remove(childPosition);
					}
				     notifyDataSetChanged();
				     titles=new String[] { String.format(agree,  newappdatas.size()), String.format(unagree,  newappdatas_unagree.size())};
				     // A header that cannot be found or cast only prints a stack trace; the list
				     // change has already happened.
				     try 
				     {
						activity.mzw_boot_describe.setText(String.format(head_text, newappdatas_unagree.size()));
						TextView  header = (TextView) parent.findViewById(R.id.header);
						header.setText(titles[groupPosition]);
					 } catch (Exception e)
					 {
						e.printStackTrace();
					}
				}else 
				{
					// Without root neither the task nor the lists are touched.
					Toast.makeText(context, R.string.no_root, Toast.LENGTH_SHORT).show();
				}
			}
		});
		 
	    return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return false;
	}

	public View getGenericView(String title)
	{
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.mzw_autostart_item_header, null);
		TextView text = (TextView) layout.findViewById(R.id.header);
		text.setText(title);
		return layout;
	}

	private void getData()
	{
		//获得包管理器  
	    PackageManager pm = context.getPackageManager();  
	      
	    //检索出应用级的信息  
	    List<ApplicationInfo> appLists = pm.getInstalledApplications(0);
	    
	    List<PackageInfo> appPacks = pm.getInstalledPackages(0);
	    // Only its size is logged; the loop below uses resoInfos.
	    List<ResolveInfo> lists = pm.queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), PackageManager.GET_RECEIVERS);
	    // GET_DISABLED_COMPONENTS includes receivers that are already disabled, so blocked apps
	    // can still be listed and turned back on.
	    List<ResolveInfo> resoInfos = pm.queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), PackageManager.GET_DISABLED_COMPONENTS); 
	    
	    Log.i("resolveInfo", lists.size()+ "--------");
	    Log.i("resolveInfo", resoInfos.size()+ "-----------xxx");
	    listTotal = new ArrayList<AppsData>();
	    for (ResolveInfo reinfo : resoInfos)
	    {
	    	for (PackageInfo info : appPacks)
	    	{
	    	   if (reinfo.activityInfo.packageName.equals(info.packageName)) 
	    	   {
				   for (ApplicationInfo appInfo : appLists)
				   {
					   // The system flag is read from the PackageInfo and the uid from the
					   // matching ApplicationInfo; uid 1000 is dropped, uid 10050 is kept.
					   if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM)>0&&appInfo.uid>android.os.Process.FIRST_APPLICATION_UID&&appInfo.packageName.equals(info.packageName)) 
					   {
						   AppsData appdata = new AppsData();
						   appdata.setName(appInfo.loadLabel(pm).toString());
						   appdata.setPackName(info.packageName);
						   appdata.setReceiveName(reinfo.activityInfo.name);
						   appdata.setAppIcon(appInfo.loadIcon(pm));
						   appdata.setUid(appInfo.uid+"");
						   appdata.setApp_sys(true);
						   ComponentName cName = new ComponentName(info.packageName, reinfo.activityInfo.name);
						   int state = pm.getComponentEnabledSetting(cName);
						   // States other than enabled, default or disabled are not added to
						   // listTotal at all.
						   if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED  || state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) 
						   {
							   appdata.setState(true);
							   listTotal.add(appdata);
					     	} 
						   if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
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
		
		// This must run before the split, because only the first entry of each package survives and
		// carries the extra receiver names that the disable commands need.
		List<AppsData> newListTotal = removeDuplicate(listTotal);
		
		// Each merged entry goes to a group by the state of the first receiver found for its
		// package.
		for (int i = 0; i < newListTotal.size(); i++)
		{
			if (!newListTotal.get(i).isState()) 
			{
				newappdatas_unagree.add(newListTotal.get(i));
			} else {
				newappdatas.add(newListTotal.get(i));
			}
		}

		// Storing the same list objects lets later add, remove and clear calls on the fields show
		// up in the adapter.
		listmap.put(AGREE_BOOT, newappdatas);
		listmap.put(UNAGREE_BOOT, newappdatas_unagree);

	}
	/**
	 * The su process and its input stream are shared by every optimizationTask call.
	 */
	private PrintStream printStream;
	private Process process;
	
	
	public  void optimizationTask()
	{
		try {
			// The su shell starts once and its stream is reused by later calls, until a write to it
			// fails (the shell was denied or has ended).
			if (printStream == null || printStream.checkError()) {
				// If su cannot be started, exec throws and the catch at the end of the method only
				// prints it.
				process = Runtime.getRuntime().exec("su");
				printStream = new PrintStream(process.getOutputStream());
			}
			
			// isLbe picks pm disable commands; otherwise the aqx setboot command is written for
			// the same package and receiver pairs.
			if (isLbe) {
				for (int i = 0; i < newappdatas.size(); i++)
				{
					Log.i("test", String.valueOf(newappdatas.size()));
					if (root) 
					{
				    // The command form is pm disable package/receiver, for example
				    // com.example.app/com.example.app.BootReceiver; the extra receiver names
				    // merged by removeDuplicate follow.
				    printStream.println("pm disable "+newappdatas.get(i).getPackName()+"/"+newappdatas.get(i).getReceiveName());
				    if (newappdatas.get(i).getReceiveName1() != null) {
				    	printStream.println("pm disable "+newappdatas.get(i).getPackName()+"/"+newappdatas.get(i).getReceiveName1());
					}
				    if (newappdatas.get(i).getReceiveName2() != null) {
				    	printStream.println("pm disable "+newappdatas.get(i).getPackName()+"/"+newappdatas.get(i).getReceiveName2());
					}
				    if (newappdatas.get(i).getReceiveName3() != null) {
				    	printStream.println("pm disable "+newappdatas.get(i).getPackName()+"/"+newappdatas.get(i).getReceiveName3());
					}
				    if (newappdatas.get(i).getReceiveName4() != null) {
				    	printStream.println("pm disable "+newappdatas.get(i).getPackName()+"/"+newappdatas.get(i).getReceiveName4());
					}
				    if (newappdatas.get(i).getReceiveName5() != null) {
				    	printStream.println("pm disable "+newappdatas.get(i).getPackName()+"/"+newappdatas.get(i).getReceiveName5());
					}
				    // Flushed once per app so its commands reach the shell before the next app is
				    // written.
				    printStream.flush();
					}
				}
				
				// contains keeps an app from being added twice; afterwards the enabled group is
				// emptied.
				for (AppsData appdata : newappdatas)
				{
					if (!newappdatas_unagree.contains(appdata)) 
					{
						newappdatas_unagree.add(appdata);
					}
				}
				newappdatas.clear();
				notifyDataSetChanged();
				titles=new String[] { String.format(agree,  newappdatas.size()), String.format(unagree,  newappdatas_unagree.size())};
				try {
					// The first two visible children are taken as the two group headers; if they
					// are missing or of another type, the exception is only printed.
					TextView header = (TextView) listView.getChildAt(0).findViewById(R.id.header);
					header.setText(titles[0]);
					TextView   header1 = (TextView) listView.getChildAt(1).findViewById(R.id.header);
					header1.setText(titles[1]);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}else {
				
				// Writes commands only and leaves the lists and titles unchanged.
				for (int i = 0; i < newappdatas.size(); i++)
				{
					if (root) {
						Log.i("nn", newappdatas.get(i).getPackName()  + "----"+newappdatas.get(i).getReceiveName());
						 printStream.println("/data/local/aqx setboot "+newappdatas.get(i).getPackName()+" "+newappdatas.get(i).getReceiveName() +" 2");
						 if (newappdatas.get(i).getReceiveName1() != null) {
							 printStream.println("/data/local/aqx setboot "+newappdatas.get(i).getPackName()+" "+newappdatas.get(i).getReceiveName1() +" 2");
						 }
						 if (newappdatas.get(i).getReceiveName2() != null) {
							 printStream.println("/data/local/aqx setboot "+newappdatas.get(i).getPackName()+" "+newappdatas.get(i).getReceiveName2() +" 2");
						 }
						 if (newappdatas.get(i).getReceiveName3() != null) {
							 printStream.println("/data/local/aqx setboot "+newappdatas.get(i).getPackName()+" "+newappdatas.get(i).getReceiveName3() +" 2");
						 }
						 if (newappdatas.get(i).getReceiveName4() != null) {
							 printStream.println("/data/local/aqx setboot "+newappdatas.get(i).getPackName()+" "+newappdatas.get(i).getReceiveName4() +" 2");
						 }
						 if (newappdatas.get(i).getReceiveName5() != null) {
							 printStream.println("/data/local/aqx setboot "+newappdatas.get(i).getPackName()+" "+newappdatas.get(i).getReceiveName5() +" 2");
						 }
						 printStream.flush();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	class ViewHold
	{
		public TextView textView;
		public ImageView imageView;
		public SlideButton slide;
	}
	    
	/**
	 * This changes the given list in place and returns that same list. Entries are grouped by
	 * package, not by label. For entries A, B, C of the same package, B and C go into A's
	 * ReceiveName1 and ReceiveName2. A sixth or later duplicate is still removed, but its receiver
	 * name is not kept. The first entry's state decides the group for the whole set.
	 */
	private List<AppsData> removeDuplicate(List<AppsData> lists)
  	{
  		// Later duplicates are collected here and removed only after both loops, so indices stay
  		// valid while scanning.
  		List<AppsData> list_same = new ArrayList<AppsData>();
  		for (int i = 0; i < lists.size(); i ++ )
  		{
  		   Log.d("jaldara", lists.get(i).getName() + "--------" + lists.get(i).getReceiveName()+"---------"+lists.get(i).getUid());
			// Later entries of one package are also compared again when i reaches them: with A, B,
			// C, C is collected once for A and once more for B and fills one of B's slots, though
			// B is removed too.
			for(int j = i + 1 ; j < lists.size() ; j ++ )
			{   
				if(lists.get(i).getPackName().equals(lists.get(j).getPackName()))
	        	{  

  					list_same.add(lists.get(j));  
 		  			// 依次填入下一个空的接收器名称
 		  			if (lists.get(i).getReceiveName1() == null) 
 		  			{
 		  				lists.get(i).setReceiveName1(lists.get(j).getReceiveName());
 		  			} else if(lists.get(i).getReceiveName2() == null){
 		  				lists.get(i).setReceiveName2(lists.get(j).getReceiveName());
 		  			}else if (lists.get(i).getReceiveName3() == null) {
 		  				lists.get(i).setReceiveName3(lists.get(j).getReceiveName());
 		  			}else if (lists.get(i).getReceiveName4() == null) {
 		  				lists.get(i).setReceiveName4(lists.get(j).getReceiveName());
 		  			}else if (lists.get(i).getReceiveName5() == null) {
 		  				lists.get(i).setReceiveName5(lists.get(j).getReceiveName());
 		  			}
				}
			} 
  		}
  		// Removes every entry equal to a collected one, so only the first entry of each package is
  		// left.
  		lists.removeAll(list_same);
  		return lists;
  		
  	} 

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// Starting a touch scroll while the list is not expanded calls expandListView.
		if (scrollState == SCROLL_STATE_TOUCH_SCROLL && !LBEcloseBroActivity.isExpd) 
		{
			activity.expandListView();
		}
		
		if (scrollState == SCROLL_STATE_IDLE)
		{
			// Only stops with the first row at the top of the list count towards collapsing.
			int  pos = view.getFirstVisiblePosition();
			if (pos == 0) {
				// 在顶部第二次停止滚动时收起列表
				Object obj = view.getTag(R.id.mzw_gh_installer_listview_tag);
				// A worked sequence: the first idle stop at the top sets the tag to 0, the second
				// sets it to 1, and the third collapses the list if expanded and clears the tag.
				if (obj != null)
				{
					Integer count = (Integer) obj;
					if (count == 1)
					{
						if (LBEcloseBroActivity.isExpd) {
							activity.collapseListView();
						}
						
						view.setTag(R.id.mzw_gh_installer_listview_tag, null);
					}else {
						view.setTag(R.id.mzw_gh_installer_listview_tag, 1);
					}
				}else {
					view.setTag(R.id.mzw_gh_installer_listview_tag, 0);
				}
			}else 
			{
				// Stopping anywhere below the top resets the count.
				view.setTag(R.id.mzw_gh_installer_listview_tag, null);
			}
		}
	}
}
