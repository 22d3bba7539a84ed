/*
 * Shows an auto-start manager screen with a user tab and a system tab, each an expandable list
 * backed by its own adapter. On creation it runs a root probe through su on a worker thread and,
 * only if that succeeds, a second su probe. The outcome reaches the main thread as a Handler
 * message (100, 98 or 101) that rebuilds the user list with matching isLbe and root flags. Taps on
 * the tabs and on the optimize button post message 88, which refreshes the user list and its
 * header count. A header can be collapsed into a small hide button and expanded again.
 */
package com.jaldara.autostart;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldara.autostart.adapter.CloseAdapter;
import com.jaldara.autostart.adapter.CloseAdapter_syss;
import com.jaldara.gamehelper.R;
import com.jaldara.gamehelper.lib.GlobalApplication;
import com.jaldara.gamehelper.lib.activity.AbstractActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.PrintStream;

@SuppressLint("HandlerLeak")
public class LBEcloseBroActivity extends AbstractActivity implements
		View.OnClickListener {

	/**
	 * Created with the no-argument Handler constructor while the activity is built on the main
	 * thread, so every message runs there. The probe threads and the optimize thread reach views
	 * only through this handler.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A tab tapped before the probes answered built its list without their flags, so the
			// answer builds both lists again and shows the user tab.
			if(msg.what==100||msg.what==101||msg.what==98){
				adapter = null;
				adapter_sys = null;
				isUser = true;
			}
			// 100 means root was granted and the second su run exited with 0.
			if(msg.what==100){
				initList_tab(true, true);
			}
			if(msg.what==101){
				initList_tab(false, false);
			}
			// 98 means root was granted but the second su run failed. AqxManager is readied again
			// on a new thread, and the list is built without waiting for it.
			if(msg.what==98){
				new Thread(){
					public void run() {
						AqxManager.readyAqxManager(LBEcloseBroActivity.this);
						super.run();
					}
				}.start();
				initList_tab(false, true);
			}
			
			// Only refreshes while the user tab is shown. The header count is
			// adapter.newappdatas_unagree.size() formatted into head_text, so a list of 3 fills
			// head_text's placeholder with 3.
			if(msg.what==88 && isUser){
				adapter.notifyDataSetChanged();
				mzw_boot_describe.setText(String.format(head_text,
						adapter.newappdatas_unagree.size()));
				expandAll();
			}
			
		}
	};

	/**
	 * Both fields are looked up from R.id.mzw_exlist, so the two tabs share one list view and swap
	 * adapters on it.
	 */
	private ExpandableListView listView, listView_sys;

	private ExpandableListView mzw_boot_exlist;// 启动的广播列表

	private Button mzw_boot_optimization;// 优化按钮

	private static LinearLayout mzw_boot_head_bg;// 头部

	private ImageView mzw_boot_head_hide, mzw_boot_compass;// 收起\罗盘

	private TextView mzw_boot_tab_user, mzw_boot_tab_system;// tab标签

	private static ViewGroup mzw_boot_hide_vg;

	public static TextView mzw_boot_hide_describe;// 收起后的文本

	public ViewGroup pro_vg;

	/**
	 * Static, so it is shared by every instance of the activity and keeps its value across them.
	 * It starts true, meaning the header is shown.
	 */
	public static boolean isExpd = true;// 所有的listview是否展开

	public static Activity activity;

	public static ImageView mzw_boot_list_hide;

	private CloseAdapter adapter;

	private CloseAdapter_syss adapter_sys;

	private String head_text;

	private float density = 0;

	public TextView mzw_boot_describe;
	
	private Button btn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		UMFeedbackService.enableNewReplyNotification(this,
				NotificationType.AlertDialog);
		// AqxManager is readied off the main thread, and nothing waits for it to finish.
		new Thread(){
			public void run() {
				AqxManager.readyAqxManager(LBEcloseBroActivity.this);
				super.run();
			}
		}.start();
		activity = this;
		// Must run before listView is used on the next lines and before any probe message touches
		// the views.
		initViews();
		head_text = getResources().getString(R.string.mzw_head_text);

		density = getResources().getDisplayMetrics().density;

		// 去掉ExpandableListView展开组箭头
		listView.setGroupIndicator(null);
		// The su probe for rom features starts only from this success callback, so the two su
		// processes never run at the same time. The callbacks run on the probe threads, which is
		// why each one only posts a message.
		getRootInfo(new checkRoot() {

			@Override
			public void success() {
				root=true;
				
				getRomInfo(new checkRom() {
					@Override
					public void lbe() {
						isLbe =true;
						 Message msg=new Message();
						  msg.what=100;
						  handler.sendMessage(msg);
					}

					@Override
					public void aqx() {
						isLbe =false;
						 Message msg=new Message();
						  msg.what=98;
						  handler.sendMessage(msg);

					}

				});
			}

			@Override
			public void error() {
				root = false;
				Message msg=new Message();
				  msg.what=101;
				  handler.sendMessage(msg);

			}

		
		});
	}

	/**
	 * Both stay false until the probes answer, so a tab tapped before then builds its adapter with
	 * false flags.
	 */
	boolean isLbe = false;
	boolean root = false;

	/**
	 * Tracks the shown tab. Message 88 acts only while it is true, and the probe messages set it
	 * back to true.
	 */
	private boolean isUser = true;

	private void initViews() {
		listView = (ExpandableListView) findViewById(R.id.mzw_exlist);
		listView_sys = (ExpandableListView) findViewById(R.id.mzw_exlist);
		ViewGroup boot_title = (ViewGroup) findViewById(R.id.boot_title);
		mzw_boot_head_bg = (LinearLayout) findViewById(R.id.mzw_gh_installer_listview_tag);
		mzw_boot_compass = (ImageView) findViewById(R.id.mzw_boot_compass);
		mzw_boot_describe = (TextView) findViewById(R.id.mzw_boot_describe);
		mzw_boot_head_hide = (ImageView) findViewById(R.id.mzw_boot_head_hide);
		mzw_boot_optimization = (Button) findViewById(R.id.mzw_boot_head_Optimization);// 优化
		mzw_boot_list_hide = (ImageView) findViewById(R.id.mzw_boot_list_hide);// 悬浮框收起
		mzw_boot_hide_vg = (ViewGroup) findViewById(R.id.mzw_boot_hide_vg);
		// The search is limited to mzw_boot_hide_vg, so this finds the describe view inside that
		// group.
		mzw_boot_hide_describe = (TextView) mzw_boot_hide_vg
				.findViewById(R.id.mzw_boot_describe);

		mzw_boot_tab_user = (TextView) findViewById(R.id.mzw_boot_tab_user);
		
		mzw_boot_tab_system = (TextView) findViewById(R.id.mzw_boot_tab_system);

		pro_vg = (ViewGroup) findViewById(R.id.mzw_overload);

		boot_title.findViewById(com.jaldara.gamehelper.bootmanager.R.id.mzw_gh_titlebar_multi).setVisibility(
				View.GONE);

		boot_title.setOnClickListener(this);
		mzw_boot_head_hide.setOnClickListener(this);

		mzw_boot_list_hide.setOnClickListener(this);
		mzw_boot_optimization.setOnClickListener(this);

		mzw_boot_tab_user.setOnClickListener(this);
		mzw_boot_tab_system.setOnClickListener(this);

	}

	/**
	 * Expanding shows the full header and hides the small hide button. collapseListView does the
	 * reverse, and isExpd records which state is current.
	 */
	public void expandListView() {
		mzw_boot_head_bg.setVisibility(View.VISIBLE);
		mzw_boot_list_hide.setVisibility(View.GONE);
		isExpd = true;
	}

	public void collapseListView() {
		mzw_boot_head_bg.setVisibility(View.GONE);
		mzw_boot_list_hide.setVisibility(View.VISIBLE);
		isExpd = false;
	}

	public void expandAll() {
		try {
			if (listView != null || listView_sys != null) {

				// A fixed count of two groups is expanded on the shared list view. Any Throwable
				// is printed and swallowed, so a failed expand never reaches the caller.
				int count = 2;
				for (int i = 0; i < count; i++) {
					listView.expandGroup(i);
					listView_sys.expandGroup(i);
				}

			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * The adapter is built only on the first call, using the flags passed at that time. Later
	 * calls reuse it whatever their arguments, until the probes' answer drops it. pro_vg is hidden
	 * only when the adapter is built.
	 */
	public void initList_tab(boolean isLbe,boolean root) {
		mzw_boot_tab_user.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.biaoti));
		mzw_boot_tab_system.setBackgroundDrawable(null);
		mzw_boot_optimization.setEnabled(true);
		if (adapter == null) {
			adapter = new CloseAdapter(LBEcloseBroActivity.this,isLbe,root, listView);
			pro_vg.setVisibility(View.GONE);
		}

		// The adapter is attached again on every call, which puts the user list back after the
		// system tab used the same view.
		listView.setVisibility(View.VISIBLE);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(adapter);
		expandAll();

	}

	private void initList_tab_sys(boolean isLbe,boolean root) {
		mzw_boot_tab_system.setBackgroundDrawable(getResources()
				.getDrawable(R.drawable.biaoti));
		mzw_boot_tab_user.setBackgroundDrawable(null);

		// With the button disabled here, optimization can start only from the user tab.
		mzw_boot_optimization.setEnabled(false);
		if (adapter_sys == null) {
			adapter_sys = new CloseAdapter_syss(LBEcloseBroActivity.this,isLbe,root, listView_sys);
			pro_vg.setVisibility(View.GONE);
		}

		listView_sys.setVisibility(View.VISIBLE);
		listView_sys.setAdapter(adapter_sys);
		listView_sys.setOnScrollListener(adapter_sys);
		expandAll();

	}

	/**
	 * Always returns false. The result arrives later through checkrom on the worker thread. Exit
	 * code 0 of the su process selects lbe(), and any other code or any Throwable selects aqx().
	 */
	public boolean getRomInfo(final checkRom checkrom) {
		new Thread() {
			PrintStream ps;

			public void run() {
				super.run();
				try {

					// The commands are written to su's standard input, and the trailing exit lines
					// end the shell so that waitFor can return.
					Process localProcess = Runtime.getRuntime().exec("su");// 切换到root帐号
					ps = new PrintStream(localProcess.getOutputStream());
					ps.println("pm list features");
					ps.println("exit");
					ps.println("exit");
					ps.println("exit");
					ps.flush();
					int i = localProcess.waitFor();
					if (i == 0) {
						checkrom.lbe();
					} else {
						checkrom.aqx();
					}
				} catch (Throwable t) {
					checkrom.aqx();
					t.printStackTrace();
				} finally {
					if (ps != null) {
						try {
							ps.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			}
		}.start();

		return false;
	}

	public static interface checkRom {

		void lbe();

		void aqx();
	}

	public static interface checkRoot {

		void success();

		void error();
	}

	/**
	 * Follows the same pattern as getRomInfo but sends only exit lines. success() therefore means
	 * su itself ran and exited with 0, and a failure to start su ends in error().
	 */
	public boolean getRootInfo(final checkRoot checkroot) {
		new Thread() {
			PrintStream ps;

			public void run() {
				super.run();
				try {

					Process localProcess = Runtime.getRuntime().exec("su");// 切换到root帐号
					ps = new PrintStream(localProcess.getOutputStream());
					ps.println("exit");
					ps.println("exit");
					ps.println("exit");
					ps.flush();
					int i = localProcess.waitFor();
					if (i == 0) {
						checkroot.success();
					} else {
						checkroot.error();
					}
				} catch (Throwable t) {
					checkroot.error();
					t.printStackTrace();
				} finally {
					if (ps != null) {
						try {
							ps.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			}
		}.start();

		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected int getViewId() {
		return R.layout.mzw_bootmanager_main;
	}

	@Override
	protected int getTitleId() {
		return R.string.auto_start_label;
	}

	public void onClick(View v) {
		super.onClick(v);
		// One message serves both tab branches, and each click sends it at most once. The optimize
		// branch builds its own message on its thread.
		Message msg = new Message();
		msg.what = 88;
		
		
		if (v.getId() == R.id.mzw_boot_head_Optimization) {// 优化
			
			// root is written by the root probe thread, so before that probe answers the optimize
			// tap does nothing.
			if( root){
			

			// optimizationTask runs off the main thread. Message 88 then refreshes the count once
			// the task returns.
			new Thread() {
				public void run() {
					super.run();
					if (isUser) {
						adapter.optimizationTask();
					}
					Message msg = new Message();
					msg.what = 88;
					handler.sendMessage(msg);
				}

			}.start();
			}
		}
		
		if (v.getId() == R.id.mzw_boot_head_hide) {// 收起
			if (isExpd) {
				collapseListView();
			} else {
				expandListView();
			}
		}
		
		if(v.getId() == R.id.mzw_boot_list_hide){
			if (isExpd) {
				collapseListView();
			} else {
				expandListView();
			}
		}
		
		if (v.getId() == R.id.mzw_boot_tab_user) {
			// The message is handled later on the main thread, so by then isUser is already true
			// and the refresh applies.
			initList_tab(isLbe,root);
			isUser = true;
			handler.sendMessage(msg);
		}
		if (v.getId() == R.id.mzw_boot_tab_system) {
			initList_tab_sys(isLbe,root);
			// With isUser false, the 88 sent next leaves the views unchanged.
			isUser = false;
			handler.sendMessage(msg);
		}
	}
	 @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        // Feedback (id 1) and update (id 2) are offered only when BUILDTYPE is 0.
	        // onOptionsItemSelected matches these ids.
	        if (GlobalApplication.BUILDTYPE == 0) {
	            menu.add(0, 1, 1, getResources().getString(R.string.mzw_menu_feedback));
	            menu.add(0, 2, 2, getResources().getString(R.string.mzw_menu_update));
	        }

	        return super.onCreateOptionsMenu(menu);
	    }
	 @Override
	    public boolean onOptionsItemSelected(final MenuItem item) {
	        if (item.getItemId() == 1) {
	            UMFeedbackService.openUmengFeedbackSDK(this);
	        }

	        if (item.getItemId() == 2) {
	            Toast.makeText(this, R.string.mzw_query_update, Toast.LENGTH_LONG).show();
	            // Auto popup is turned off so that the listener below decides what is shown.
	            UmengUpdateAgent.setUpdateAutoPopup(false);
	            UmengUpdateAgent.setUpdateOnlyWifi(false);
	            UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
	                @Override
	                public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
	                    // Status 0 opens the update dialog, statuses 1 to 3 show the none, no-wifi
	                    // and timeout messages, and any other status shows nothing.
	                    switch (updateStatus) {
	                        case 0:
	                            UmengUpdateAgent.showUpdateDialog(LBEcloseBroActivity.this, updateInfo);
	                            break;
	                        case 1:
	                            Toast.makeText(LBEcloseBroActivity.this, getResources().getString(R.string.mzw_update_none), Toast.LENGTH_SHORT).show();
	                            break;
	                        case 2:
	                            Toast.makeText(LBEcloseBroActivity.this, getResources().getString(R.string.mzw_update_nowifi), Toast.LENGTH_SHORT).show();
	                            break;
	                        case 3:
	                            Toast.makeText(LBEcloseBroActivity.this, getResources().getString(R.string.mzw_update_timeout), Toast.LENGTH_SHORT).show();
	                            break;
	                    }
	                }
	            });
	            UmengUpdateAgent.update(this);
	        }
	        return super.onOptionsItemSelected(item);
	    }

}
