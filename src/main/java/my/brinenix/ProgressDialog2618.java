package my.brinenix;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Holds one shared ProgressDialog that is created on the first show and reused after that.
 */
public class ProgressDialog2618 {
	public static ProgressDialog dialog=null;
	public ProgressDialog2618() {
		
	}
	
	public static void show(Context ctx, String title, String message)
	{
		// The dialog keeps the first Context it was built with, even when later calls pass another
		// one.
		if (dialog == null) {
			dialog = new ProgressDialog(ctx);
		}
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCancelable(true);// 设置是否可以通过点击Back键取消
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.show();
	}
	
	public static void close()
	{
		// Throws NullPointerException if show was never called.
		dialog.cancel();
	}

}
