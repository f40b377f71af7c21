/*
 * Shows short centred toasts through one shared Toast, so a new message replaces the text of the
 * current one instead of queueing another.
 */
package my.brinenix;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtils {
	private static Toast mToast;
	public static void show(Context ctx, String text){
		// The first call's Context is kept for later toasts.
		if (mToast == null) {
			mToast = Toast.makeText(ctx,text, Toast.LENGTH_SHORT);
		}else{
			mToast.setText(text);
		}
		mToast.setGravity(Gravity.CENTER, 0, 0); 
		mToast.show();
	}
	public static void show(Context ctx, int id){
		if (mToast == null) {
			mToast = Toast.makeText(ctx,id, Toast.LENGTH_SHORT);
		}else{
			mToast.setText(id);
		}
		mToast.setGravity(Gravity.CENTER, 0, 0); 
		mToast.show();
	}
}
