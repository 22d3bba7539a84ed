/*
 * Blocks the receivers of a whole list of apps through a root shell, off the UI thread, while a
 * spinner dialog is shown. Each AppsData contributes its main receiver plus any non-null receivers
 * 1 to 5. With isLbe each one becomes a pm disable of package/receiver; otherwise it becomes a
 * /data/local/aqx setboot call with package, receiver and 2. The su process and its stream are
 * static and shared by every instance, stay open between tasks and are replaced only after a write
 * error. Only the first list passed to execute is read.
 */
package com.jaldara.autostart;

import static com.jaldara.autostart.CloseBroTask.quote;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.jaldara.autostart.dao.AppsData;
import com.jaldara.gamehelper.R;

import java.io.PrintStream;
import java.util.List;

public class CloseAllBroTask extends AsyncTask<List<AppsData>, Integer, Integer> {
	/**
	 * Static, so one root shell serves all instances of this class; no exit is sent, so it stays
	 * open for the next task.
	 */
	private static Process p = null;
	private static PrintStream ps = null;
	private boolean block;
	private ProgressDialog pd;
	private Context context;
	private boolean isLbe;

	/**
	 * Shows the dialog at once, so the task has to be built on the UI thread; onPostExecute
	 * dismisses it.
	 */
	public CloseAllBroTask(Context context,boolean isLbe, boolean block) {
		this.context = context;
		this.block = block;
		this.isLbe = isLbe;
		pd = new ProgressDialog(context);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage(context.getResources().getString(R.string.running));
		pd.show();
	}

	@Override
	protected Integer doInBackground(List<AppsData>... values) {
		try {
			
			// A stream that failed to write (the shell was denied or has ended) gets a new shell.
			if (ps == null || ps.checkError()) {
				p = Runtime.getRuntime().exec("su"); // 取得root权限
				ps = new PrintStream(p.getOutputStream());
			}
			Log.i("nn", isLbe+"------------");
			if (isLbe) {
				
				// When block is false neither branch writes a command, so the result reflects only
				// the stream's error state.
				for (int i = 0; i < values[0].size(); i++) {
					Log.i("test", values[0].size()+"");
					if (block) {
						// The whole component is quoted as one shell argument, for example
						// com.a/.B becomes 'com.a/.B'.
						ps.println("pm disable " + quote(values[0].get(i).getPackName()
								+ "/" + values[0].get(i).getReceiveName()));
						if (values[0].get(i).getReceiveName1() != null) {
							ps.println("pm disable " + quote(values[0].get(i).getPackName()
									+ "/" + values[0].get(i).getReceiveName1()));
						}

						if (values[0].get(i).getReceiveName2() != null) {
							ps.println("pm disable "
									+ quote(values[0].get(i).getPackName()
									+ "/"
									+ values[0].get(i).getReceiveName2()));
						}

						if (values[0].get(i).getReceiveName3() != null) {
							ps.println("pm disable "
									+ quote(values[0].get(i).getPackName()
									+ "/"
									+ values[0].get(i).getReceiveName3()));
						}

						if (values[0].get(i).getReceiveName4() != null) {
							ps.println("pm disable "
									+ quote(values[0].get(i).getPackName()
									+ "/"
									+ values[0].get(i).getReceiveName4()));
						}

						if (values[0].get(i).getReceiveName5() != null) {
							ps.println("pm disable "
									+ quote(values[0].get(i).getPackName()
									+ "/"
									+ values[0].get(i).getReceiveName5()));
						}
					}
				}
			} else {
				Log.i("nn", block+"---------");
				for (int i = 0; i < values[0].size(); i++) {
					if (block) {
						Log.i("nn", values[0].get(i).getPackName()+"----"+values[0].get(i).getReceiveName());
						// Package and receiver are quoted separately so each stays one shell word;
						// a null main receiver is sent as 'null'.
						ps.println("/data/local/aqx setboot "
								+ quote(values[0].get(i).getPackName()) + " "
								+ quote(values[0].get(i).getReceiveName()) + " 2");
						if (values[0].get(i).getReceiveName1() != null) {
							ps.println("/data/local/aqx setboot "
									+ quote(values[0].get(i).getPackName()) + " "
									+ quote(values[0].get(i).getReceiveName1()) + " 2");
						}

						if (values[0].get(i).getReceiveName2() != null) {
							ps.println("/data/local/aqx setboot "
									+ quote(values[0].get(i).getPackName()) + " "
									+ quote(values[0].get(i).getReceiveName2()) + " 2");
						}

						if (values[0].get(i).getReceiveName3() != null) {
							ps.println("/data/local/aqx setboot "
									+ quote(values[0].get(i).getPackName()) + " "
									+ quote(values[0].get(i).getReceiveName3()) + " 2");
						}

						if (values[0].get(i).getReceiveName4() != null) {
							ps.println("/data/local/aqx setboot "
									+ quote(values[0].get(i).getPackName()) + " "
									+ quote(values[0].get(i).getReceiveName4()) + " 2");
						}

						if (values[0].get(i).getReceiveName5() != null) {
							ps.println("/data/local/aqx setboot "
									+ quote(values[0].get(i).getPackName()) + " "
									+ quote(values[0].get(i).getReceiveName5()) + " 2");
						}
					}
				}
			}
			// checkError flushes and reports any earlier write failure; 0 means failure and -1
			// success, which onPostExecute relies on.
			return ps.checkError() ? 0 : -1;

		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		} finally {
			// Also runs on the exception path, so lines already written still reach the shell.
			if (ps != null)
				ps.flush();
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		pd.dismiss();
		// A failure shows no message; the dialog simply closes.
		if (result == -1) {
			Toast.makeText(context, R.string.success, Toast.LENGTH_SHORT).show();
		}
	}

}
