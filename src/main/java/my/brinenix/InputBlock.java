/*
 * Wraps a LinearLayout created on the given activity and sets its background to a fixed color as
 * soon as it is built.
 */
package my.brinenix;

import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;

public class InputBlock {
	LinearLayout linearLayout;
	 InputBlock(int width, int height, MainActivity mainActivity) {
			linearLayout = new LinearLayout(mainActivity);
			setBackGround(0x3456);
		}
		
	private void setBackGround(int color)
	{
		linearLayout.setBackgroundColor(color);
	}

	private void setBackGroundDrawable(Drawable background)
	{
		linearLayout.setBackgroundDrawable(background);
	}

}
