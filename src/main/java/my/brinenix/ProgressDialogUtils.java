package my.brinenix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * Holds one shared ProgressDialog that is created on the first show and reused while later
 * calls pass the same Context.
 */
public class ProgressDialogUtils {
	/**
	 * Static, so it outlives the activity that showed it until a show with another Context
	 * replaces it.
	 */
	public static ProgressDialog dialog=null;
	public ProgressDialogUtils() {
		
	}
	
	/**
	 * Style, title and message are set again on every call, so a reused dialog shows the latest
	 * text.
	 */
	public static void show(Context ctx, String title, String message)
	{
		// A dialog built for another Context, such as an activity that has finished, is replaced.
		if (dialog == null || ((ContextWrapper) dialog.getContext()).getBaseContext() != ctx) {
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
