/*
 * Sizes and positions views in pixels as fractions of a 9:16 portrait area that fits the real
 * display. The constructor derives that area once from DisplayMetrics. Every other method
 * multiplies a caller's scale by that area's width or height, then writes the result into layout
 * params, margins or pixel text size. Methods that read the existing params expect the view's
 * parent to be the matching layout type, while those that build new params discard the earlier
 * ones.
 */
package my.brinenix;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ScreenAdjustUtils {
	/**
	 * Height and width of the fitted 9:16 area in pixels, fixed after construction; every scale is
	 * a fraction of these.
	 */
	private int dispHeigth;
	private int dispWidth;
	public ScreenAdjustUtils(DisplayMetrics dm){
		System.out.println("ini x:"+dm.widthPixels+" y:"+dm.heightPixels);
		float m = (float)dm.widthPixels/dm.heightPixels;
		System.out.println("m:"+m);
		// 0.5625 is 9/16. A display at least that wide for its height keeps full height and
		// narrows width, so 1080x1920 stays 1080x1920. A narrower 720x1600 (m=0.45) keeps width
		// 720 and gets height 1280. Integer division truncates.
		if (m>=0.5625f){    //在16:9以下
			dispHeigth = dm.heightPixels;
			dispWidth = dispHeigth*9/16;
			System.out.println("p1");
		}else {
			dispWidth = dm.widthPixels;
			dispHeigth = dispWidth*16/9;
			System.out.println("p2");
		}
		System.out.println("adj x:"+dispWidth+" y:"+dispHeigth);	
	}
	public void viewSizeSet(float x_scale,float y_scale,View view){
		// The cast needs the view's parent to be a RelativeLayout; for example, scale 0.5 on width
		// 1080 gives 540 px.
		RelativeLayout.LayoutParams RelativeParams = (RelativeLayout.LayoutParams)view.getLayoutParams();
		RelativeParams.width = (int)(dispWidth*x_scale);
		RelativeParams.height = (int)(dispHeigth*y_scale);
		view.setLayoutParams(RelativeParams);
	}
	public void viewSizeSetLine(float x_scale,float y_scale,View view){
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams)view.getLayoutParams();
		linearParams.width = (int)(dispWidth*x_scale);
		linearParams.height = (int)(dispHeigth*y_scale);
		view.setLayoutParams(linearParams);
	}
	public void linearLayoutSizeSet(float x_scale,float y_scale,LinearLayout ly){
		// Fresh params replace the old ones, so earlier margins and weight are lost.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.width = (int)(dispWidth*x_scale);
		params.height = (int)(dispHeigth*y_scale);
		ly.setLayoutParams(params);
	}
	public void linearLayoutSizeSetHeigh(float y_scale,LinearLayout ly){
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)ly.getLayoutParams();
		params.height = (int)(dispHeigth*y_scale);
		ly.setLayoutParams(params);
	}
	public void relativeLayoutSizeSet(float x_scale,float y_scale,RelativeLayout rl){
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);				
		params.width =(int)(dispWidth*x_scale);
		params.height = (int)(dispHeigth*y_scale);
		rl.setLayoutParams(params);
	}
	public void relativeLayoutSizeSetL(float x_scale,float y_scale,LinearLayout rl){
		// Builds RelativeLayout params for a LinearLayout, for one placed inside a RelativeLayout.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);				
		params.width =(int)(dispWidth*x_scale);
		params.height = (int)(dispHeigth*y_scale);
		rl.setLayoutParams(params);
	}
	public void viewAwayFromTop(float y_scale,View view){
		RelativeLayout.LayoutParams RelativeParams = (RelativeLayout.LayoutParams)view.getLayoutParams();
		RelativeParams.topMargin = (int)(dispHeigth*y_scale);
		view.setLayoutParams(RelativeParams);
	}
	public void viewAwayFromBottom(float y_scale,View view){
		RelativeLayout.LayoutParams RelativeParams = (RelativeLayout.LayoutParams)view.getLayoutParams();
		RelativeParams.bottomMargin = (int)(dispHeigth*y_scale);
		view.setLayoutParams(RelativeParams);
	}
	public void viewAwayFromLeft(float x_scale,View view){
		RelativeLayout.LayoutParams RelativeParams = (RelativeLayout.LayoutParams)view.getLayoutParams();
		RelativeParams.leftMargin = (int)(dispWidth*x_scale);
		view.setLayoutParams(RelativeParams);
	}
	public void viewAwayFromRight(float x_scale,View view){
		RelativeLayout.LayoutParams RelativeParams = (RelativeLayout.LayoutParams)view.getLayoutParams();
		RelativeParams.rightMargin = (int)(dispWidth*x_scale);
		view.setLayoutParams(RelativeParams);
	}
	public void textViewTextSizeSet(float y_scale,TextView tv){
		// Text size follows the area's height in raw pixels, so 0.03 of 1920 gives 57 px after
		// truncation.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(dispHeigth*y_scale));
	}
	public void buttonTextSizeSet(float y_scale,Button bt){
		bt.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(dispHeigth*y_scale));
	}
}
