package com.norvivio.cleanser.upgrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.norvivio.cleanser.tools.UpdateManager;

/**
 * The update dialog of the settings screen's version check. "okText" downloads, checks and
 * installs the package through UpdateManager; "laterText" closes the dialog and is not offered
 * when the update is forced.
 */
public class InstallPackage {
	private Activity act;

	public InstallPackage(Activity act) {
		this.act = act;
	}

	public void install(boolean force, final String url, String title, String info,
			String okText, String laterText) {
		final UpdateManager um = new UpdateManager(act);
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle(title);
		builder.setMessage(info);
		builder.setCancelable(!force);
		builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				um.download(url);
			}
		});
		if (!force) {
			builder.setNegativeButton(laterText, null);
		}
		builder.show();
	}
}
