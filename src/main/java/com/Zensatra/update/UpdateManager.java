/*
 * Checks a remote properties file for a newer versionCode, asks the user, downloads the apk on a
 * worker thread and hands it to the package installer. checkUpdate reads the file on the caller's
 * thread, stores apkUrl and posts the comparison to mHandler. Accepting the notice opens the
 * progress dialog and then starts DownloadApkThread. That thread shares progress, apkFile and
 * cancelUpdate with the main thread and reports through mHandler messages, whose handler updates
 * mProgress or dismisses mDownloadDialog. Those two fields must therefore exist before the first
 * message, which showDownloadDialog ensures by starting the thread last.
 */
package com.Zensatra.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.Zensatra.util.Tools;
import com.obsaTix.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

/**
 * Reads the published version file (versionCode and apk address, at the update_url setting),
 * offers the newer apk, downloads it with a progress bar and hands it to the package installer.
 */
public class UpdateManager {
	/**
	 * Message codes that DownloadApkThread sends to mHandler: one step of progress, a finished
	 * file, or any exception during the download.
	 */
	private static final int DOWNLOAD = 1;
	private static final int DOWNLOAD_FINISH = 2;
	private static final int DOWNLOAD_FAIL = 3;

	private Context mContext;
	private String apkUrl;
	private File apkFile;
	/**
	 * Percent written, from 0 to 100. The download thread sets it and the handler reads it on
	 * DOWNLOAD; it stays 0 when the server gives no length.
	 */
	private int progress;
	/**
	 * Set by the Cancel button. The download loop tests it before each read and afterwards skips
	 * DOWNLOAD_FINISH, so a cancelled download never reaches installApk.
	 */
	private boolean cancelUpdate = false;
	/**
	 * Both this and mDownloadDialog are created in showDownloadDialog and used only by the
	 * handler, so no message may arrive before that dialog is built.
	 */
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;

	// Dialogs and the bar belong to the main thread; the check and the download run off it.
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		// On FINISH the dialog is closed before installApk starts the installer. On FAIL it is
		// closed and an alert with a single dismiss button reports the failure.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD:
				mProgress.setProgress(progress);
				break;
			case DOWNLOAD_FINISH:
				mDownloadDialog.dismiss();
				installApk();
				break;
			case DOWNLOAD_FAIL:
				mDownloadDialog.dismiss();
				new AlertDialog.Builder(mContext).setTitle(CL(R.string.soft_false_title))
						.setMessage(CL(R.string.soft_false_info))
						.setPositiveButton(CL(R.string.soft_update_cancel), null).show();
				break;
			}
		}
	};

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/**
	 * Reads a string resource and passes it through Tools.CL; every dialog and toast text in this
	 * class goes through here.
	 */
	String CL(int id) {
		return Tools.CL(mContext.getResources().getString(id));
	}

	/**
	 * Needs the keys versionCode, an integer with spaces allowed around it, and apk. Any failure
	 * (network, a missing key failing on trim, a bad number) is logged and ends the check with no
	 * UI. Example: remote 12 against installed 11 opens the notice, while 11 against 11 shows the
	 * no-update toast.
	 */
	public void checkUpdate() {
		// Final so the posted Runnable can capture it; it is assigned only once the whole file has
		// parsed.
		final int versionCode;
		try {
			Properties version = new Properties();
			InputStream is = new URL(mContext.getResources().getString(R.string.update_url)).openStream();
			version.load(is);
			is.close();
			versionCode = Integer.parseInt(version.getProperty("versionCode").trim());
			// Kept for DownloadApkThread, which also names the saved file after the URL's last
			// path segment.
			apkUrl = version.getProperty("apk").trim();
		} catch (Exception e) {
			Log.e("UpdateManager", "version file not read: " + e);
			return;
		}
		mHandler.post(new Runnable() {
			public void run() {
				if (versionCode > getVersionCode())
					showNoticeDialog();
				else
					Toast.makeText(mContext, CL(R.string.soft_update_no), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Returns 0 when the lookup fails, so any published code above 0 then counts as newer.
	 */
	private int getVersionCode() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Update closes this notice and opens the download dialog; Later only dismisses it.
	 */
	private void showNoticeDialog() {
		new AlertDialog.Builder(mContext).setTitle(CL(R.string.soft_update_title))
				.setMessage(CL(R.string.soft_update_info))
				.setPositiveButton(CL(R.string.soft_update_updatebtn), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog();
					}
				}).setNegativeButton(CL(R.string.soft_update_later), null).show();
	}

	/**
	 * Cancel only sets the flag, so the thread stops after its current read.
	 */
	private void showDownloadDialog() {
		View v = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		mDownloadDialog = new AlertDialog.Builder(mContext).setTitle(CL(R.string.soft_updating)).setView(v)
				.setNegativeButton(CL(R.string.soft_update_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						cancelUpdate = true;
					}
				}).create();
		mDownloadDialog.show();
		new DownloadApkThread().start();
	}

	private class DownloadApkThread extends Thread {
		/**
		 * Streams apkUrl in 1024-byte chunks into a file under the app's external files directory,
		 * sending DOWNLOAD after every chunk.
		 */
		public void run() {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();
				apkFile = new File(mContext.getExternalFilesDir(null), Uri.parse(apkUrl).getLastPathSegment());
				FileOutputStream fos = new FileOutputStream(apkFile);
				int count = 0;
				byte buf[] = new byte[1024];
				int numread;
				// read returns -1 at end of stream, which ends the loop; so does a cancel.
				while (!cancelUpdate && (numread = is.read(buf)) > 0) {
					count += numread;
					fos.write(buf, 0, numread);
					// Long arithmetic keeps count*100 from overflowing int on large files. For
					// example, 512000 of 2048000 bytes gives 25. getContentLength returns -1 when
					// the length is unknown, which leaves the bar at 0.
					progress = length > 0 ? (int) (count * 100L / length) : 0;
					mHandler.sendEmptyMessage(DOWNLOAD);
				}
				fos.close();
				is.close();
				// After a cancel nothing is sent, because the dialog is already gone; the partial
				// file stays on disk.
				if (!cancelUpdate)
					mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, whether from the URL, the connection or the file, reaches the
				// main thread as DOWNLOAD_FAIL.
				mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
			}
		}
	}

	/**
	 * Offers the file to whatever handles the package-archive MIME type. NEW_TASK is added because
	 * mContext need not be an Activity.
	 */
	private void installApk() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	}
}
