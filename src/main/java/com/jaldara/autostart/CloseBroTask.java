/*
 * Turns the receivers of a single app off or on through a root shell, off the UI thread, with a
 * spinner dialog shown meanwhile. The main receiver and any non-null receivers 1 to 5 of values[0]
 * each get one command. With isLbe that command is pm disable or pm enable on package/receiver.
 * Otherwise it is /data/local/aqx setboot with package, receiver and 2 when blocking, or 1 when
 * not. This class keeps its own static su process, reused across instances and replaced after a
 * write error. It also supplies the quote helper that CloseAllBroTask imports.
 */
package com.jaldara.autostart;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.jaldara.autostart.dao.AppsData;
import com.jaldara.gamehelper.R;

import java.io.PrintStream;

public class CloseBroTask extends AsyncTask<AppsData, Integer, Integer> {
	/**
	 * Static and separate from CloseAllBroTask's shell; no exit is ever sent, so the shell lives
	 * on between tasks.
	 */
	private static Process p = null;
	private static PrintStream ps = null;
	private boolean block;
	private ProgressDialog pd;
	private Context context;
	private boolean isLbe;

	/**
	 * Shows the dialog immediately, so construct on the UI thread; the dialog stays up until
	 * onPostExecute.
	 */
	public CloseBroTask(Context context, boolean isLbe, boolean block) {
		this.context = context;
		this.block = block;
		this.isLbe = isLbe;
		pd = new ProgressDialog(context);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage(context.getResources().getString(R.string.running));
		pd.show();
	}

	@Override
	protected Integer doInBackground(AppsData... values) {
		try {
			
			// A stream that failed to write (the shell was denied or has ended) gets a new shell.
			if (ps == null || ps.checkError()) {
				p = Runtime.getRuntime().exec("su"); // 取得root权限
				ps = new PrintStream(p.getOutputStream());
			}
			Log.i("test", isLbe+"------------");
			if (isLbe) {
				
					// block picks disable or enable; each side handles the same six receiver
					// slots, skipping null extra ones.
					if (block) {
						ps.println("pm disable " + quote(values[0].getPackName()
								+ "/" + values[0].getReceiveName()));
						if (values[0].getReceiveName1() != null) {
							ps.println("pm disable " + quote(values[0].getPackName()
									+ "/" + values[0].getReceiveName1()));
						}

						if (values[0].getReceiveName2() != null) {
							ps.println("pm disable "
									+ quote(values[0].getPackName()
									+ "/"
									+ values[0].getReceiveName2()));
						}

						if (values[0].getReceiveName3() != null) {
							ps.println("pm disable "
									+ quote(values[0].getPackName()
									+ "/"
									+ values[0].getReceiveName3()));
						}

						if (values[0].getReceiveName4() != null) {
							ps.println("pm disable "
									+ quote(values[0].getPackName()
									+ "/"
									+ values[0].getReceiveName4()));
						}

						if (values[0].getReceiveName5() != null) {
							ps.println("pm disable "
									+ quote(values[0].getPackName()
									+ "/"
									+ values[0].getReceiveName5()));
						}
					} else {
						// Quoting package/receiver together keeps the slash-joined component as a
						// single argument to pm.
						ps.println("pm enable " + quote(values[0].getPackName()
								+ "/" + values[0].getReceiveName()));
						if (values[0].getReceiveName1() != null) {
							ps.println("pm enable "
									+ quote(values[0].getPackName() + "/"
									+ values[0].getReceiveName1()));
						}

						if (values[0].getReceiveName2() != null) {
							ps.println("pm enable "
									+ quote(values[0].getPackName() + "/"
									+ values[0].getReceiveName2()));
						}

						if (values[0].getReceiveName3() != null) {
							ps.println("pm enable "
									+ quote(values[0].getPackName() + "/"
									+ values[0].getReceiveName3()));
						}

						if (values[0].getReceiveName4() != null) {
							ps.println("pm enable "
									+ quote(values[0].getPackName() + "/"
									+ values[0].getReceiveName4()));
						}

						if (values[0].getReceiveName5() != null) {
							ps.println("pm enable "
									+ quote(values[0].getPackName() + "/"
									+ values[0].getReceiveName5()));
						}

					}
				
			} else {
				Log.i("nn", block+"---------");
				if (block) {
					Log.i("nn", values[0].getPackName()+"----"+values[0].getReceiveName());
					// The trailing 2 is what the block path sends; the else branch below sends 1
					// for the same receivers.
					ps.println("/data/local/aqx setboot "
							+ quote(values[0].getPackName()) + " "
							+ quote(values[0].getReceiveName()) + " 2");
					if (values[0].getReceiveName1() != null) {
						ps.println("/data/local/aqx setboot "
								+ quote(values[0].getPackName()) + " "
								+ quote(values[0].getReceiveName1()) + " 2");
					}

					if (values[0].getReceiveName2() != null) {
						ps.println("/data/local/aqx setboot "
								+ quote(values[0].getPackName()) + " "
								+ quote(values[0].getReceiveName2()) + " 2");
					}

					if (values[0].getReceiveName3() != null) {
						ps.println("/data/local/aqx setboot "
								+ quote(values[0].getPackName()) + " "
								+ quote(values[0].getReceiveName3()) + " 2");
					}

					if (values[0].getReceiveName4() != null) {
						ps.println("/data/local/aqx setboot "
								+ quote(values[0].getPackName()) + " "
								+ quote(values[0].getReceiveName4()) + " 2");
					}

					if (values[0].getReceiveName5() != null) {
						ps.println("/data/local/aqx setboot "
								+ quote(values[0].getPackName()) + " "
								+ quote(values[0].getReceiveName5()) + " 2");
					}
				} else {
					ps.println("/data/local/aqx setboot "
							+ quote(values[0].getPackName()) + " "
							+ quote(values[0].getReceiveName()) + " 1");
					if (values[0].getReceiveName1() != null) {
						ps.println("/data/local/aqx setboot "
								+ quote(values[0].getPackName()) + " "
								+ quote(values[0].getReceiveName1()) + " 1");
					}
					if (values[0].getReceiveName2() != null) {
						ps.println("/data/local/aqx setboot "
								+ quote(values[0].getPackName()) + " "
								+ quote(values[0].getReceiveName2()) + " 1");
					}
					if (values[0].getReceiveName3() != null) {
						ps.println("/data/local/aqx setboot "
								+ quote(values[0].getPackName()) + " "
								+ quote(values[0].getReceiveName3()) + " 1");
					}

					if (values[0].getReceiveName4() != null) {
						ps.println("/data/local/aqx setboot "
								+ quote(values[0].getPackName()) + " "
								+ quote(values[0].getReceiveName4()) + " 1");
					}

					if (values[0].getReceiveName5() != null) {
						ps.println("/data/local/aqx setboot "
								+ quote(values[0].getPackName()) + " "
								+ quote(values[0].getReceiveName5()) + " 1");
					}
				}
			}
			// checkError flushes the stream and reports whether any write so far failed; 0 is
			// failure and -1 success.
			return ps.checkError() ? 0 : -1;

		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		} finally {
			// Also flushes when an exception was thrown, so commands already queued still reach
			// the shell.
			if (ps != null)
				ps.flush();
		}
	}

	/**
	 * Wraps the value in single quotes so the shell reads it as one literal word. Each inner quote
	 * becomes '\'' which closes the quote, adds an escaped quote and reopens it. For example it's
	 * becomes 'it'\''s'. A null value becomes the text null through String.valueOf.
	 */
	static String quote(String value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	@Override
	protected void onPostExecute(Integer result) {
		pd.dismiss();
		// Only the -1 result from doInBackground shows the success toast; any other value just
		// closes the dialog.
		if (result == -1) {
			Toast.makeText(context, R.string.success, Toast.LENGTH_SHORT)
					.show();
		}
	}

}
