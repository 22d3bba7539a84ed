/*
 * Prepares a rooted device's /data/local directory for the aqx helper files. readyAqxManager first
 * opens /data/local through a root shell. It then copies aqx, aqxmanager and aqxdexopt from the
 * app's assets with writeToDisk, but only where the path is absent. Last, it calls initAqxManager
 * when aqxmanager.odex is missing, and that call relies on the three copies already being in
 * place. Every failure is printed and swallowed, so callers get no signal of success.
 */
package com.jaldara.autostart;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * 关于aqx的一些操作类
 *
 */
public class AqxManager {

	/**
	 * 获取root权限为/data/local赋予777权限，将aqx、aqxmanager、aqxdexopt中不存在的文件从assets里拷贝到/data/local，
	 * 若aqxmanager.odex不存在则执行创建aqxmanager的odex
	 */
	public static void readyAqxManager(Context context) {
		
		//先为/data/local赋予777权限
		PrintStream ps = null;
		try {
			Process p = Runtime.getRuntime().exec("su"); // 取得root权限
			ps = new PrintStream(p.getOutputStream());
			// Commands go to the su shell's standard input; the exit line ends that shell so
			// waitFor can return.
			ps.println("chmod 777 /data/local");
			ps.println("exit");
			ps.flush();
			p.waitFor(); // 等chmod完成后再拷贝
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (ps != null) ps.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		try {

			// /data/local/目录下是否已经存在aqx文件
			File file = new File("/data/local/aqx");
			// Existing files are never overwritten, so a file left from an earlier run is kept.
			// All four checks share one try, so an exception from one asset copy skips the later
			// copies and the odex step.
			if (!file.exists()) {
				InputStream inputStream = context.getAssets().open("aqx");
				writeToDisk(inputStream, "/data/local/aqx");
			}
			// /data/local/目录下是否已经存在aqxmanager文件
			file = new File("/data/local/aqxmanager");
			if (!file.exists()) {
				InputStream inputStream = context.getAssets().open("aqxmanager");
				writeToDisk(inputStream, "/data/local/aqxmanager");
			}
			// /data/local/目录下是否已经存在aqxdexopt文件
			file = new File("/data/local/aqxdexopt");
			if (!file.exists()) {
				InputStream inputStream = context.getAssets().open("aqxdexopt");
				writeToDisk(inputStream, "/data/local/aqxdexopt");
			}
			// /data/local/目录下是否已经存在aqxmanager.odex文件
			file = new File("/data/local/aqxmanager.odex");
			if (!file.exists()) {
				initAqxManager();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 给aqxmanager赋予777权限并且执行命令初始化
	 */
	public static void initAqxManager() {
		PrintStream ps = null;
		try {
			Process p = Runtime.getRuntime().exec("su"); // 取得root权限
			ps = new PrintStream(p.getOutputStream());
			ps.println("chmod 777 /data/local/aqx");
			ps.println("chmod 777 /data/local/aqxmanager");
			ps.println("chmod 777 /data/local/aqxdexopt");
			ps.flush();
			// Sent after the chmod lines in the same shell, so aqxdexopt can run. Its output path
			// is the file readyAqxManager checks for.
			ps.println("/data/local/aqxdexopt /data/local/aqxmanager /data/local/aqxmanager.odex");
			ps.flush();
			ps.println("chmod 777 /data/local/aqxmanager.odex");
			ps.println("exit");
			ps.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (ps != null)
					ps.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 将输入流写入到指定路径的文件，完成后关闭输入流
	 * 
	 * @param inputStream
	 * @param filePath
	 */
	public static void writeToDisk(InputStream inputStream, String filePath) {
		FileOutputStream fos = null;
		try {
			// Creates or truncates the target; if a read fails midway, the bytes already written
			// stay on disk.
			fos = new FileOutputStream(filePath);
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = inputStream.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The input stream is closed here even when opening the output fails, so callers hand
			// over ownership of it.
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
