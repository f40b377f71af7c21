/*
 * Supplies the main screen's click and touch listeners, one instance of each, all acting through
 * the shared MainActivity reference. Handlers vibrate, send a command string built from a
 * ConstData prefix through activity.sendCmd, switch the ViewFlipper page, or open a web page. The
 * selected channel in activity.selectChannelNow picks the suffix: channel commands carry its
 * digit, and side commands carry .L for channels 0 and 1 and .R for 2 and 3. Two listeners serve
 * the memory button and share memory_button_long, so a long hold saves and also suppresses the
 * short-press recall.
 */
package my.brinenix;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

public class ListenerCollection {
  /**
   * Assigned by the constructor; listeners read it only when an event arrives.
   */
  MainActivity activity=null;
  Fill     fill =new Fill();  
  Excape   excape=new Excape(); 
  Memory   memory=new Memory();  
  MemoryLongPress   memoryLongClick=new MemoryLongPress();   
  Refill   refill=new Refill();  
  LrChange lrChange=new LrChange(); 
  Select0  selectHF=new Select0();
  Select1  selectLU=new Select1(); 
  Select2  selectHFR=new Select2();
  Select3  selectLUR=new Select3(); 
  Info     info=new Info();
  MemorySave memorySave=new MemorySave();
  AutoAdj  autoAdj=new AutoAdj(); 
  RestApp  restApp=new RestApp();
  SetApMode   setApMode =new SetApMode();  
  SetDeMode   setDeMode=new SetDeMode();  
  AboutUs  aboutUs=new AboutUs(); 
  LogoClick logoClick=new LogoClick(); 
  Updata    updata= new Updata();
  PInfo       pInfo=new PInfo();
  BackControl backControl=new BackControl();
  BackAbout   backAbout= new BackAbout();
  BackMenu    backMenu=new BackMenu();
  BackMenu2   backMenu2=new BackMenu2();
  Menu        menu=new Menu();
  Manual      manual=new Manual();
  BackAbout2  backAbout2= new BackAbout2();
  Updata2     updata2=new Updata2();  
  
  ListenerCollection(MainActivity activity)
  {
  	this.activity=activity;
  }
  
  /**
   * Written by MemoryLongPress and read by Memory.onClick; true means the current press was a long
   * hold and the click must not recall memory.
   */
  boolean memory_button_long = false;


/**
 * Runs from the long-press timer. If any of the low four bits of masterFlag1 are set it sends
 * CMD_STOP; otherwise it vibrates, shows the save toast and sends CMD_SAVE for the selected side.
 * For example, selectChannelNow 3 sends CMD:S.R followed by a newline.
 */
void longPressTreat()
{
	if((activity.pumbData.masterFlag1 & 0x0F)!=0)//MEMORY STOP
	{
		activity.sendCmd(ConstData.CMD_STOP+"\n");//MEMORY STOP
	}
	else
	{
		if(  activity.selectChannelNow == ConstData.CHANNAL0 || activity.selectChannelNow == ConstData.CHANNAL1)
		{
			activity.vibrator.vibrate(new long[] { 0, 200 }, -1);
			ToastUtils.show(activity,"\n\n\n                             Save Memory !\n\n\nDruck-Werte dieser Bettseite abgespeichert !\n\n\n");
			activity.sendCmd(ConstData.CMD_SAVE+".L\n");
		}
		else
		{
			activity.vibrator.vibrate(new long[] { 0, 200 }, -1);
			ToastUtils.show(activity,"\n\n\n                             Save Memory !\n\n\nDruck-Werte dieser Bettseite abgespeichert !\n\n\n");
			activity.sendCmd(ConstData.CMD_SAVE+".R\n");

		}
		System.out.println("\n\n\n                             Save Memory !\n\n\nDruck-Werte dieser Bettseite abgespeichert !\n\n\n");
	}
	
}

	
	class Fill implements  View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			
			activity.vibrator.vibrate(new long[] { 0, 200 }, -1);
			// Example: with channel 2 selected this sends CMD:F.2 followed by a newline.
			activity.sendCmd(ConstData.CMD_FILL+"."+activity.selectChannelNow+"\n");
		}
		
	} 
	
	 class Excape implements  View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			
			activity.vibrator.vibrate(new long[] { 0, 200 }, -1);
			activity.sendCmd(ConstData.CMD_EXCAPE+"."+activity.selectChannelNow+"\n");
		}
		
	} 
	 
	 class Memory implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				// Skipped after a long hold, whose UP event left the flag true, so the hold does
				// not also recall memory.
				if(!memory_button_long){
				activity.vibrator.vibrate(new long[] { 0, 200 }, -1);
		          if(activity.selectChannelNow == ConstData.CHANNAL0 || activity.selectChannelNow == ConstData.CHANNAL1)
		          {
		        	  activity.sendCmd(ConstData.CMD_MEMORY+".L\n");
		          }
		          else
		          {
		        	  activity.sendCmd(ConstData.CMD_MEMORY+".R\n");
		          }
				}
			}
		}
	 class MemoryLongPress implements View.OnTouchListener {
			/**
			 * Counts timer ticks since ACTION_DOWN; it is reset to 0 on DOWN and on UP or CANCEL.
			 */
			int count = 0;
			/**
			 * Uses the no-argument constructor, so it binds to the Looper of the thread that
			 * builds this collection and runs the ticks there.
			 */
			Handler handler = new Handler();
			Runnable runnable = new Runnable() { //定义Runnable 类去执行message消息
				@Override
				public void run() {
					// handler自带方法实现定时器
					if (count < 3) {
						handler.postDelayed(this, 1000);
					} else {
						memory_button_long = true;
						longPressTreat();
					}
					count++;
					System.out.println("co");
				}
			};

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The flag must be settled here because Android performs the click after the UP
				// event has passed through this listener, and returning false lets that click
				// reach Memory.
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					if (count < 3) {
						memory_button_long = false;
					} else {
						memory_button_long = true;
					}
					System.out.println("UP");
					// Cancels a pending tick, so a release or a cancel under 3 s never saves.
					handler.removeCallbacks(runnable);
					count = 0;
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// DOWN clears the flag, so an earlier long hold cannot suppress this press's
					// click.
					memory_button_long = false;
					System.out.println("DOWN");
					handler.post(runnable);
					count = 0;
				}
				// Returning false keeps the view's normal handling, so the pressed state and the
				// Memory click still happen.
				return false;
			}

		}
	
	  
	 class Refill implements  View.OnClickListener
		{
			@Override
			public void onClick(View v) {
				activity.vibrator.vibrate(new long[] { 0, 200 }, -1);
				// Channels 0 and 1 refill the left side, and 2 and 3 the right.
				if(  activity.selectChannelNow == ConstData.CHANNAL0 ||
						activity.selectChannelNow == ConstData.CHANNAL1)
				{				
					activity.sendCmd(ConstData.CMD_REFILL+".L\n");
					
				}
				else
				{
					activity.sendCmd(ConstData.CMD_REFILL+".R\n");				
				}
							
			}
			
		} 
		
		 class LrChange implements  View.OnClickListener
			{
				@Override
				public void onClick(View v) {
					activity.vibrator.vibrate(new long[] { 0, 200 }, -1);
					// Flips controlerNow between 0 and 1 and leaves selectChannelNow as it is
					// before the display refresh.
					if(  activity.controlerNow == ConstData.CONTROLER0)
					{
						activity.controlerNow = ConstData.CONTROLER1;
					}
					else
					{
						activity.controlerNow = ConstData.CONTROLER0;
					}
					activity.displaySelectChannel();
				}
			} 
		 
		 
 /**
  * Acts on DOWN only, so one tap vibrates and sends the check command once.
  */
 class Select0  implements View.OnTouchListener
     {
			/**
			 * Returning false in both paths lets the view still run its own touch handling.
			 */
			@Override
			public boolean onTouch(View v,MotionEvent event) {
				
				if(event.getAction()!=MotionEvent.ACTION_DOWN)
					return false;
				activity.vibrator.vibrate(new long[] { 0, 200 }, -1);
				activity.selectChannelNow = ConstData.CHANNAL0;
				activity.displaySelectChannel();
				activity.sendCmd(ConstData.CMD_CHECK_PRESS+".0\n");
				return false;
			}
     }
	 
 class Select1  implements View.OnTouchListener
   {
			@Override
			public  boolean onTouch(View v,MotionEvent event) {
				
				if(event.getAction()!=MotionEvent.ACTION_DOWN)
					return false;
				activity.vibrator.vibrate(new long[] { 0, 200 }, -1);
				activity.selectChannelNow = ConstData.CHANNAL1;
				activity.displaySelectChannel();
				activity.sendCmd(ConstData.CMD_CHECK_PRESS+".1\n");
				return false;
			}
   }
 
 class Select2  implements View.OnTouchListener

     { 
			@Override
			public boolean onTouch(View v,MotionEvent event) {
				
				if(event.getAction()!=MotionEvent.ACTION_DOWN)
					return false;
				activity.vibrator.vibrate(new long[] { 0, 200 }, -1);
				activity.selectChannelNow = ConstData.CHANNAL2;
				activity.displaySelectChannel();
				// Sends the fixed digit 2 instead of reading selectChannelNow, giving CMD:C.2
				// followed by a newline.
				activity.sendCmd(ConstData.CMD_CHECK_PRESS+".2\n");
				return false;
			}
      }
 
 class Select3  implements View.OnTouchListener
   {
			@Override
			public boolean onTouch(View v,MotionEvent event) {
				
				if(event.getAction()!=MotionEvent.ACTION_DOWN)
					return false;
				activity.vibrator.vibrate(new long[] { 0, 200 }, -1);
				activity.selectChannelNow = ConstData.CHANNAL3;
				activity.displaySelectChannel();
				activity.sendCmd(ConstData.CMD_CHECK_PRESS+".3\n");
				return false;
			}
	
   }
	
	
	
	
	 class Info      implements  View.OnClickListener
		{
			@Override
			public void onClick(View v) {
				// Child 4 is the same page that AboutUs and BackAbout open.
				activity.mFlipper.setDisplayedChild(4);
				
			}
			
		} 
	 
	 
	
	 
	 class MemorySave implements  View.OnClickListener
		{
			@Override
			public void onClick(View v) {
				// Saves for the selected side without vibrating, then returns to child 0.
				if( activity.selectChannelNow == ConstData.CHANNAL0 || activity.selectChannelNow == ConstData.CHANNAL1)
				{
					activity.sendCmd(ConstData.CMD_SAVE+".L\n");
				}
				else
				{
					activity.sendCmd(ConstData.CMD_SAVE+".R\n");
				}
				activity.mFlipper.setDisplayedChild(0);
			}
			
		} 
	
	 class AutoAdj   implements  View.OnClickListener
		{
			@Override
			public void onClick(View v) {
				// Carries no channel or side suffix.
				activity.sendCmd(ConstData.CMD_ADJ+"\n");
			}
			
		} 	
	 
	 class SetApMode implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				
				// Fills the SSID spinner from the Wi-Fi list; if the list is null, the spinner
				// keeps its previous adapter and nothing is preselected.
				activity.ssidList = activity.wifiAdmin.getWifiList();
				if (activity.ssidList != null) {
					int found = -1;

					int size = activity.ssidList.size();
					String[] items = new String[size];
					for (int i = 0; i < size; i++) {
						items[i] = activity.ssidList.get(i).SSID;
						System.out.println(items[i]);
						// When several entries equal mSsidApMode, the last match is the one
						// preselected.
						if (items[i].equals(activity.mSsidApMode)) {
							found = i;
						}
					}
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							activity, android.R.layout.simple_spinner_dropdown_item,
							items);
					activity.spSsidApMode.setAdapter(adapter);
					if (found >= 0) {
						activity.spSsidApMode.setSelection(found);
						System.out.println("found:" + found);
					}
				}

				// These buttons are made clickable, the device is asked for its SSID, and child 1
				// is shown, whether or not a list was found.
				activity.btnEnterApMode.setClickable(true);
				activity.btnGetIpApMode.setClickable(true);
				activity.btnSaveApData.setClickable(true);
				activity.sendCmd("CMD:WIFI.READ_SSID\n");
				activity.mFlipper.setDisplayedChild(1);
			}

		}
	 
	class SetDeMode implements  View.OnClickListener
		{
			@Override
			public void onClick(View v) {		
				// Enables the direct-mode button, shows child 2 and asks the device for its SSID;
				// no Wi-Fi list is scanned here.
				activity.btnEnterDirectMode.setClickable(true);
				activity.mFlipper.setDisplayedChild(2);
				activity.sendCmd("CMD:WIFI.READ_SSID\n");
			}			
		} 
		
		
	  class AboutUs   implements  View.OnClickListener
		{
			@Override
			public void onClick(View v) {
				activity.mFlipper.setDisplayedChild(4);
				
			}
			
		} 
	
	   class LogoClick   implements  View.OnClickListener
		{
			@Override
			public void onClick(View v) {
				// Opens the address in whatever app handles ACTION_VIEW for it, usually a browser.
				Uri uri = Uri.parse("http://vendor.example/app");
				Intent it=new Intent(Intent.ACTION_VIEW,uri);
				activity.startActivity(it);
				
			}
			
		} 
	   
	
  class Updata   implements  View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			Uri uri = Uri.parse("http://vendor.example/app");
			Intent it=new Intent(Intent.ACTION_VIEW,uri);
			activity.startActivity(it);
			
		}
		
	} 
   
  
   class RestApp   implements  View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			activity.reload();
		}
		
	} 
   
  
  class PInfo   implements  View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			// Same ACTION_VIEW pattern as LogoClick, with a different page address.
			Uri uri = Uri.parse("http://vendor.example/proa2_2.htm");
			Intent it=new Intent(Intent.ACTION_VIEW,uri);
			activity.startActivity(it);
			
		}
		
	} 
  
  class BackControl   implements  View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			activity.mFlipper.setDisplayedChild(0);
			
		}
		
	} 
    class BackAbout   implements  View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			activity.mFlipper.setDisplayedChild(4);
			
		}
		
	}
    class BackAbout2   implements  View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			activity.mFlipper.setDisplayedChild(4);
			
		}
		
	}   
     
    class BackMenu   implements  View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			// Menu, BackMenu and BackMenu2 all show child 3.
			activity.mFlipper.setDisplayedChild(3);
			
		}
		
	}
     class BackMenu2   implements  View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			activity.mFlipper.setDisplayedChild(3);
			
		}
		
	} 
    
    class Menu   implements  View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			activity.mFlipper.setDisplayedChild(3);
			
		}
		
	} 
    
    
    class Manual   implements  View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			// Child 6 matches ConstData.PAGE_MANUAL.
			activity.mFlipper.setDisplayedChild(6);
			
		}
		
	} 
     
    class Updata2   implements  View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			Uri uri = Uri.parse("http://vendor.example/app");
			Intent it=new Intent(Intent.ACTION_VIEW,uri);
			activity.startActivity(it);
			
		}
		
	}
    
}
