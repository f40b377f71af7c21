/*
 * Runs one Android screen that joins a device's Wi-Fi network, keeps a socket to it open, shows
 * the pressure readings it sends, and changes the device's own Wi-Fi setup. onCreate builds the
 * views, loads the saved settings and starts ClientThread, a long-lived worker that owns the
 * socket, joins networks, connects and reads. Each read is posted to SocketRecHandler, which
 * parses it on the main thread and redraws the readings. The setup threads WifiSetThread and
 * GetIpThread do not touch the socket loop directly: they raise volatile flags that ClientThread
 * handles on its next pass, and they poll the fields it fills in. Progress reaches the screen as
 * messages to UIChangeHandler, which acts only while the activity is visible.
 */
package my.brinenix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import my.belleVia.R;

public class MainActivity extends Activity {
	
	/**
	 * Child 0 is the control page. onKeyDown treats Back on child 0 as exit and Back elsewhere as
	 * a return to child 0, and the menu key opens child 3.
	 */
	public ViewFlipper mFlipper;
	
	private ImageButton menuShow,showRf,showMemory;
	private ImageButton btnExcape,btnFill,btnMemory,btnMenu;
	private ImageButton btnUpdata,btnPInfo,btnBackControl,wifiConnectShow,btnCheck;
	private ImageButton btnAbout,btnManual,btnBackAbout,btnInfo,btnRefill,btnUpdata2,btnBackMenu,btnBackMenu2;
	private ImageButton btnBackAbout2,btnApModeSet,btnDeModeSet;
	public TextView tvConnectFlag;
	private TextView tvPress0,tvPress1,tvPress2,tvPressR0,tvPressR1,tvPressR2;
	private TextView tvMemory0,tvMemory1,tvMemory2,tvMemoryR0,tvMemoryR1,tvMemoryR2;
	
	public LinearLayout llHeadArea,llCenterArea,llDataArea;
	public LinearLayout llData0,llData1,llData2,llDataR0,llDataR1,llDataR2,llHuman;
	
	private ImageButton lrChange;
	
	public boolean Status;
	public boolean getPumbData=false;
	
	/**
	 * Snapshot of the current Wi-Fi link as read through wifiAdmin. ClientThread refreshes it
	 * after a join and whenever socketGetSsidIpEn is set. The setup threads compare it with the
	 * target SSID, and an IP of 0 counts as not connected.
	 */
	public String wifiConnectSsidNow="";
	public int wifiConnectIpNow=0;
	/**
	 * Saved settings for the two connection modes, loaded by getStorePara. The direct-mode IP also
	 * serves as the fallback address in tryToConnectSocket.
	 */
	public String mIpApMode=ConstData.WIFI_AP_IP_DEF,mSsidApMode=ConstData.WIFI_SSID_DEF,mKeyApMode=ConstData.WIFI_KEY_DEF;
	public String mIpDeMode=ConstData.WIFI_DE_IP_DEF,mSsidDeMode=ConstData.WIFI_SSID_DEF,mKeyDeMode=ConstData.WIFI_KEY_DEF;
	/**
	 * Channel whose panels are highlighted by displaySelectChannel. onDestroy writes it to
	 * preferences only when it differs from the stored value.
	 */
	public int controlChannel=ConstData.CHANNAL0;
	public int controlerNow=ConstData.CONTROLER0;
	public int selectChannelNow=ConstData.CHANNAL0;
	public PumbData pumbData=new PumbData();
	boolean hasMeasured;
	public int wifiConnecttedMode;
	char RorL='R';
	public boolean keyup=false;
	Drawable dataAreaBackBlue,dataAreaBackLucency,dataAreaBackRed,dataAreaBackGreen;
	Drawable dwBackground,dwBackground2,dwControlerL,dwControlerR;
	
	/**
	 * Copies of the previous target that GetIpThread restores after it has probed another network.
	 */
	public static String wifiConnectIpBuf=ConstData.WIFI_DE_IP_DEF,wifiConnectSsidBuf=ConstData.WIFI_SSID_DEF,wifiConnectKeyBuf=ConstData.WIFI_KEY_DEF;
	/**
	 * Active target used by ClientThread for joins and by tryToConnectSocket. getStorePara sets it
	 * from the saved mode, the setup listeners overwrite it, and a RET DE_SSID packet overwrites
	 * the SSID.
	 */
	public static String wifiConnectMode=ConstData.WIFI_MODE_DE;
	public static String wifiConnectSsid = ConstData.WIFI_SSID_DEF;
	public static String wifiConnectKey = ConstData.WIFI_KEY_DEF;
	public static String wifiConnectIp = ConstData.WIFI_DE_IP_DEF;
	public static String ssidRcive=ConstData.WIFI_SSID_DEF;
	
	
	ProgressDialog progrDialog;
	InputBlock inputBlock;
	public static EditText etKeyDirectMode=null;

	/**
	 * Set when the device answers RET WIFI_SET_SUC. WifiSetThread clears it before sending and
	 * then polls it.
	 */
	private static Boolean hostWifiSetFinish=false;
	
	/**
	 * True from onResume until onStop. While false, UIChangeHandler drops every message and
	 * tryToConnectSocket does not try the fallback address.
	 */
	private static Boolean isActivityVisble=false;
	
	public TextView titleApSet=null;
	public EditText etKeyApMode=null;
	public EditText etNipApMode=null;
	public EditText etDeviceName=null;
	public Spinner spSsidApMode=null;
	public Button btnEnterApMode=null;
	public Button btnGetIpApMode=null;
	public Button btnSaveApData=null;
	public List<ScanResult> ssidList=null;
	
	public TextView titleDirectSet=null;
	public EditText etSsidDirectMode=null;
	public Button btnEnterDirectMode=null;
	
	public Vibrator vibrator=null;
	
	public WifiAdmin wifiAdmin=new WifiAdmin();
	/**
	 * Replaced and closed mostly on ClientThread. sendCmd also uses it from the main thread and
	 * the setup threads, so it is volatile.
	 */
	private volatile SocketClient socketClient=null;
	/**
	 * Receive buffer reused by every read. Its contents are copied into a String before they are
	 * posted.
	 */
	private char[] socketRecBuf=new char[256];
	private int socketRecCount=0;
	/**
	 * ClientThread loops while this is true. onDestroy clears it so the loop closes the socket and
	 * ends.
	 */
	private volatile Boolean socketThreadEn=false;
	/**
	 * Request flag asking ClientThread to call tryToConnectSocket. sendCmd raises it on any failed
	 * send.
	 */
	private volatile Boolean socketConnectEn=false;
	/**
	 * Request flag asking ClientThread to re-read SSID and IP into wifiConnectSsidNow and
	 * wifiConnectIpNow.
	 */
	private volatile Boolean socketGetSsidIpEn=false;
	/**
	 * Request flag asking ClientThread to close and drop the socket, used while the device
	 * restarts its Wi-Fi.
	 */
	private volatile Boolean forceCloseSocket=false;
	/**
	 * While true, ClientThread clears connect requests without acting on them.
	 */
	private Boolean forbidConnectSocket=false;
	/**
	 * Set by ClientThread after a join reaches the target SSID with an IP. The setup threads clear
	 * it and then wait for it.
	 */
	private Boolean ssidConnectted=false;
	/**
	 * True after tryToConnectSocket opens a client and false after any failed send. The setup
	 * threads poll it to learn that the socket is back.
	 */
	private Boolean socketConnectted=false;
	
	public int displayView=0;
	
	private TimeHandler timeHandler=null;
	private Timer mTimer=null;
	private Message msg_ui;
	
	private ListenerCollection listenerCollection=new ListenerCollection(this); 
	
	/**
	 * Request flag asking ClientThread to add the active target network and wait for it to come
	 * up.
	 */
	private volatile Boolean wifiConnectEn=false;
	/**
	 * Gate for the "open Wi-Fi settings" dialog. The setup threads clear it so that expected drops
	 * while they run do not raise the prompt.
	 */
	private Boolean wifiSetDlgEn=true;
	/**
	 * While true, MSG_DLG_DISMISS leaves the progress dialog open. Both setup threads set it
	 * before their final socket retries.
	 */
	private Boolean waitDlgCloseForbid=false;
	/**
	 * True from onStop until onRestart. The setup threads' open-ended wait loops do not finish
	 * while it is set.
	 */
	private Boolean threadWaitEn=false;
	
	AlertDialog.Builder builder=null;
	AlertDialog  alertDialog=null;
	
	private GetIpThread getIpThread=null;
	private WifiSetThread wifiSetThread=null;
	private ClientThread clientThread=null;
	private ScreenAdjustUtils screenAdjust=null;
	
	/**
	 * These handlers are built during field initialisation, so they bind to the looper of the
	 * thread that creates the activity, the main thread. Posts from worker threads therefore run
	 * on the UI thread.
	 */
	SocketRecHandler socketRecHandler=new SocketRecHandler(this);
	
	/**
	 * Chooses the WifiSetThread path: AP setup, direct setup, or THREAD_MODE_STORE_AP, which only
	 * saves and reconnects.
	 */
	public int threadSetMode=ConstData.THREAD_SET_MODE_AP;
	
	UIChangeHandler uiChangeHandler=new UIChangeHandler(this);
	FinishHandler finishHandler=new FinishHandler(this);
    /**
     * The order below matters. The views must exist before getStorePara fills them, and the
     * dialogs must exist before ClientThread starts, because its first messages show or dismiss
     * them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        DisplayMetrics dm=getResources().getDisplayMetrics();
        screenAdjust=new ScreenAdjustUtils(dm);
        wifiConnecttedMode=ConstData.WIFI_CONNNECT_NULL;
        mFlipper = (ViewFlipper) findViewById(R.id.flipper);
        mFlipper.setDisplayedChild(0);
        vibrator=(Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		// Must precede getStorePara, which writes into the edit texts and calls
		// displaySelectChannel on the data panels.
		viewInitialize();
		getStorePara();
		
		wifiAdmin.wifiAdminIni(MainActivity.this);	
		wifiAdmin.getWifiInfo();
		wifiConnectSsidNow=wifiAdmin.getSSID();
		wifiConnectIpNow=wifiAdmin.getIPAddress();
		wifiAdmin.startScan();		
		
		// showDoilogWifiAsk uses alertDialog without a null check, so the dialog is created here
		// before any thread can post MSG_SET_WIFI_DLG.
		builder=new AlertDialog.Builder(this);
		createDoilogWifiAsk();
		
		// Single progress dialog shared by every UI message. Tapping outside cannot cancel it.
		progrDialog=new ProgressDialog(this);
		progrDialog.setCanceledOnTouchOutside(false);
		progrDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		timeHandler=new TimeHandler(this);
		// Posts an empty message every 100 ms to TimeHandler, which does nothing beyond the base
		// Handler. onDestroy cancels it.
		mTimer =new Timer();
		mTimer.schedule(new TimerTask(){
			public void run(){
				timeHandler.sendEmptyMessage(0);
			}
		}, 0, 100);
		
		// Started last, after wifiAdmin is set up and the dialogs exist.
		clientThread=new ClientThread();
		clientThread.start();
    }
 
    /**
     * Decodes a raw image resource into a drawable. RGB_565 stores 2 bytes per pixel with no alpha
     * channel, and the purgeable and input-shareable options let the system drop and re-decode the
     * pixels.
     */
    public Drawable myCreateBitMapDrawable(int resId){
    	BitmapFactory.Options opt=new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;   
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		InputStream is = this.getResources().openRawResource(resId);     
		Bitmap bitmap = BitmapFactory.decodeStream(is,null,opt);
		// A failure to close the stream is only logged, and the decoded drawable is still
		// returned.
		try {
			is.close();
		} catch (Exception E) {
			System.out.println("InputStream close er!");
		}
		return new BitmapDrawable(this.getResources(), bitmap);
    }
    public void viewInitialize(){
    	
    	dwBackground=myCreateBitMapDrawable(R.drawable.simple_ground);
    	dwBackground2=myCreateBitMapDrawable(R.drawable.simple_ground_dark);
    	LinearLayout linearLayout=(LinearLayout)findViewById(R.id.layout_page_control);
    	linearLayout.setBackgroundDrawable(dwBackground);
    	LinearLayout linearLayout1=(LinearLayout)findViewById(R.id.layout_page_manual);
    	linearLayout1.setBackgroundDrawable(dwBackground2);
    	LinearLayout linearLayout2=(LinearLayout)findViewById(R.id.layout_page_menu);
    	linearLayout2.setBackgroundDrawable(dwBackground2);
    	LinearLayout linearLayout3=(LinearLayout)findViewById(R.id.layout_page_set_ap);
    	linearLayout3.setBackgroundDrawable(dwBackground2);
    	LinearLayout linearLayout4=(LinearLayout)findViewById(R.id.layout_page_set_direct);
    	linearLayout4.setBackgroundDrawable(dwBackground2);
    	LinearLayout linearLayout5=(LinearLayout)findViewById(R.id.layout_page_about);
    	linearLayout5.setBackgroundDrawable(dwBackground2); 

  /*第一个控制页*/
    	LinearLayout llHeadArea=(LinearLayout)findViewById(R.id.layout_head_area);
    	screenAdjust.linearLayoutSizeSetHeigh(0.04f, llHeadArea);
    	LinearLayout llControlArea=(LinearLayout)findViewById(R.id.layout_second_area);
    	screenAdjust.linearLayoutSizeSet(0.9f, 0.22f, llControlArea);
    	LinearLayout llMenu1=(LinearLayout)findViewById(R.id.layout_menu1);
    	screenAdjust.linearLayoutSizeSetHeigh(0.40f, llMenu1);
    	LinearLayout llAbout1=(LinearLayout)findViewById(R.id.layout_about1);
    	screenAdjust.linearLayoutSizeSetHeigh(0.20f, llAbout1);
    	LinearLayout llAbout2=(LinearLayout)findViewById(R.id.layout_about2);
    	screenAdjust.linearLayoutSizeSet(1.0f, 0.33f, llAbout2);
    	LinearLayout llManual1=(LinearLayout)findViewById(R.id.layout_manual1);
    	screenAdjust.linearLayoutSizeSet(1.0f, 0.84f, llManual1);
    	
    	LinearLayout llInterval0=(LinearLayout)findViewById(R.id.layout_interval0);
    	screenAdjust.linearLayoutSizeSetHeigh(0.00f, llInterval0);
    	LinearLayout llCenterArea=(LinearLayout)findViewById(R.id.layout_center_area);
    	screenAdjust.linearLayoutSizeSetHeigh(0.48f, llCenterArea);
    	
    	LinearLayout llDataArea=(LinearLayout)findViewById(R.id.layout_data_area);
    	screenAdjust.linearLayoutSizeSet(0.9f, 0.45f, llDataArea);
    	
    	ImageView iView=(ImageView)findViewById(R.id.im_logo);
    	iView.setOnClickListener(listenerCollection.logoClick);
    	
    	// Head and feet panels share one touch listener, and so do their right-hand counterparts.
    	// display() also shows the same A or C values on both, so each such pair behaves as one
    	// control.
    	llData0=(LinearLayout)findViewById(R.id.layout_data_head);
    	llData0.setOnTouchListener(listenerCollection.selectHF);
    	llData1=(LinearLayout)findViewById(R.id.layout_data_lumber);
    	llData1.setOnTouchListener(listenerCollection.selectLU);
    	llData2=(LinearLayout)findViewById(R.id.layout_data_feet);
    	llData2.setOnTouchListener(listenerCollection.selectHF);
    	llDataR0=(LinearLayout)findViewById(R.id.layout_data_head_r);
    	llDataR0.setOnTouchListener(listenerCollection.selectHFR);
    	llDataR1=(LinearLayout)findViewById(R.id.layout_data_lumber_r);
    	llDataR1.setOnTouchListener(listenerCollection.selectLUR);
    	llDataR2=(LinearLayout)findViewById(R.id.layout_data_feet_r);
    	llDataR2.setOnTouchListener(listenerCollection.selectHFR);
    	
    	// Each of the four background images is decoded once, and all six panels share the same
    	// drawables.
    	dataAreaBackBlue=myCreateBitMapDrawable(R.drawable.data_area_blue);
    	dataAreaBackLucency=myCreateBitMapDrawable(R.drawable.data_area_lucency);
    	dataAreaBackRed=myCreateBitMapDrawable(R.drawable.data_area_red);
    	dataAreaBackGreen=myCreateBitMapDrawable(R.drawable.data_area_green);
    	
    	llData0.setBackgroundDrawable(dataAreaBackLucency);
    	llData1.setBackgroundDrawable(dataAreaBackLucency);
    	llData2.setBackgroundDrawable(dataAreaBackLucency);
    	llDataR0.setBackgroundDrawable(dataAreaBackLucency);
    	llDataR1.setBackgroundDrawable(dataAreaBackLucency);
    	llDataR2.setBackgroundDrawable(dataAreaBackLucency);

    	TextView tView=(TextView)findViewById(R.id.head_title);
    	screenAdjust.textViewTextSizeSet(0.025f, tView);
    	tvConnectFlag=(TextView)findViewById(R.id.tv_wifi_connect);
    	screenAdjust.textViewTextSizeSet(0.025f, tvConnectFlag);
    	
    	tvPress0=(TextView)findViewById(R.id.tv_press0);
    	tvPress1=(TextView)findViewById(R.id.tv_press1);
    	tvPress2=(TextView)findViewById(R.id.tv_press2);
    	screenAdjust.textViewTextSizeSet(0.07f, tvPress0);
    	screenAdjust.textViewTextSizeSet(0.07f, tvPress1);
    	screenAdjust.textViewTextSizeSet(0.07f, tvPress2);
    	tvMemory0=(TextView)findViewById(R.id.tv_memory0);
    	tvMemory1=(TextView)findViewById(R.id.tv_memory1);
    	tvMemory2=(TextView)findViewById(R.id.tv_memory2);
    	screenAdjust.textViewTextSizeSet(0.03f, tvMemory0);
    	screenAdjust.textViewTextSizeSet(0.03f, tvMemory1);
    	screenAdjust.textViewTextSizeSet(0.03f, tvMemory2);
    	    	
    	tvPressR0=(TextView)findViewById(R.id.tv_press_r0);
    	tvPressR1=(TextView)findViewById(R.id.tv_press_r1);
    	tvPressR2=(TextView)findViewById(R.id.tv_press_r2);
    	screenAdjust.textViewTextSizeSet(0.07f, tvPressR0);
    	screenAdjust.textViewTextSizeSet(0.07f, tvPressR1);
    	screenAdjust.textViewTextSizeSet(0.07f, tvPressR2);
    	tvMemoryR0=(TextView)findViewById(R.id.tv_memory_r0);
    	tvMemoryR1=(TextView)findViewById(R.id.tv_memory_r1);
    	tvMemoryR2=(TextView)findViewById(R.id.tv_memory_r2);
    	screenAdjust.textViewTextSizeSet(0.03f, tvMemoryR0);
    	screenAdjust.textViewTextSizeSet(0.03f, tvMemoryR1);
    	screenAdjust.textViewTextSizeSet(0.03f, tvMemoryR2);
    	
    	btnFill=(ImageButton)findViewById(R.id.btn_fill);
    	btnExcape=(ImageButton)findViewById(R.id.btn_excape);
    	btnMemory=(ImageButton)findViewById(R.id.btn_memory);
    	btnRefill=(ImageButton)findViewById(R.id.btn_refill);
    	btnInfo=(ImageButton)findViewById(R.id.btn_info);
    	
    	screenAdjust.viewSizeSetLine(0.44f, 0.11f, btnFill);
    	screenAdjust.viewSizeSetLine(0.44f, 0.11f, btnExcape);

    	screenAdjust.viewSizeSetLine(0.29f, 0.09f, btnMemory);
    	screenAdjust.viewSizeSetLine(0.29f, 0.09f, btnRefill);
    	screenAdjust.viewSizeSetLine(0.29f, 0.09f, btnInfo);
    	
    	btnFill.setOnClickListener(listenerCollection.fill);   
    	btnExcape.setOnClickListener(listenerCollection.excape);
    	btnMemory.setOnClickListener(listenerCollection.memory);
    	// The memory button has both a click listener and a touch listener, so one press can reach
    	// both handlers in ListenerCollection.
    	btnMemory.setOnTouchListener(listenerCollection.memoryLongClick);
    	btnRefill.setOnClickListener(listenerCollection.refill);
    	btnInfo.setOnClickListener(listenerCollection.info);

  /*第二个设置页*/	 	
    	

    	screenAdjust.viewSizeSetLine(1.0f, 0.2f, (ImageView)findViewById(R.id.de_m_iv_explain));
    	screenAdjust.linearLayoutSizeSet(1.0f, 0.01f, (LinearLayout)findViewById(R.id.de_m_ll0));
    	screenAdjust.linearLayoutSizeSet(1.0f, 0.08f, (LinearLayout)findViewById(R.id.de_m_ll1));
    	screenAdjust.linearLayoutSizeSet(1.0f, 0.01f, (LinearLayout)findViewById(R.id.de_m_ll2));
    	screenAdjust.linearLayoutSizeSet(1.0f, 0.08f, (LinearLayout)findViewById(R.id.de_m_ll3));
    	screenAdjust.linearLayoutSizeSet(1.0f, 0.02f, (LinearLayout)findViewById(R.id.de_m_ll4));
      	etKeyDirectMode=(EditText)findViewById(R.id.de_m_et_key);
      	// Limits typing to DIRECT_KEY_LENGTH characters. DirectEnterListener separately accepts
      	// only length 0 or 5.
      	etKeyDirectMode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(ConstData.DIRECT_KEY_LENGTH)});
      	etSsidDirectMode=(EditText)findViewById(R.id.de_m_et_ssid);
      	btnEnterDirectMode=(Button)findViewById(R.id.de_m_btn_enter);
      	btnEnterDirectMode.setOnClickListener(new DirectEnterListener());
      	screenAdjust.viewSizeSetLine(0.75f, 0.08f, btnEnterDirectMode);
      	
        screenAdjust.viewSizeSetLine(1.0f, 0.2f, (ImageView)findViewById(R.id.ap_m_iv_explain));
      	screenAdjust.linearLayoutSizeSet(1.0f, 0.10f, (LinearLayout)findViewById(R.id.ap_m_ll_device_name));
      	screenAdjust.linearLayoutSizeSet(1.0f, 0.10f, (LinearLayout)findViewById(R.id.ap_m_ll_ssid));
    	screenAdjust.linearLayoutSizeSet(1.0f, 0.01f, (LinearLayout)findViewById(R.id.ap_m_ll0));
    	screenAdjust.linearLayoutSizeSet(1.0f, 0.01f, (LinearLayout)findViewById(R.id.ap_m_ll1));
    	screenAdjust.linearLayoutSizeSet(1.0f, 0.10f, (LinearLayout)findViewById(R.id.ap_m_ll2));
    	screenAdjust.linearLayoutSizeSet(1.0f, 0.01f, (LinearLayout)findViewById(R.id.ap_m_ll3));
    	screenAdjust.linearLayoutSizeSet(1.0f, 0.10f, (LinearLayout)findViewById(R.id.ap_m_ll4));
    	screenAdjust.linearLayoutSizeSet(1.0f, 0.02f, (LinearLayout)findViewById(R.id.ap_m_ll5));
    	screenAdjust.linearLayoutSizeSet(1.0f, 0.01f, (LinearLayout)findViewById(R.id.ap_m_ll6));
    	
    	etDeviceName=(EditText)findViewById(R.id.ap_m_et_device_name);
    	// Read-only here. Its text comes from the device in a RET DE_SSID packet.
    	etDeviceName.setFocusable(false);
      	etKeyApMode=(EditText)findViewById(R.id.ap_m_et_key);
      	etNipApMode=(EditText)findViewById(R.id.ap_m_et_ip);
      	spSsidApMode=(Spinner)findViewById(R.id.ap_m_sp_ssid);
      	spSsidApMode.setOnItemSelectedListener(new SsidSelectListener());
      	screenAdjust.viewSizeSetLine(1.0f, 0.1f, spSsidApMode);
      	btnGetIpApMode=(Button)findViewById(R.id.ap_m_btn_get_ip);
      	btnGetIpApMode.setOnClickListener(new GetIpListener());
      	btnEnterApMode=(Button)findViewById(R.id.ap_m_btn_enter);
      	btnEnterApMode.setOnClickListener(new ApSelectListener());
      	screenAdjust.viewSizeSetLine(0.75f, 0.08f, btnEnterApMode);
      	btnSaveApData=(Button)findViewById(R.id.ap_m_save_data);
      	btnSaveApData.setOnClickListener(new SaveApDataListener());
      	screenAdjust.viewSizeSetLine(0.75f, 0.08f, btnSaveApData);
      	
      	btnApModeSet=(ImageButton)findViewById(R.id.btn_set_ap);
      	btnApModeSet.setOnClickListener(listenerCollection.setApMode);
      	btnDeModeSet=(ImageButton)findViewById(R.id.btn_set_de);
      	btnDeModeSet.setOnClickListener(listenerCollection.setDeMode);
    	
    	btnAbout=(ImageButton)findViewById(R.id.btn_about_us);
    	btnAbout.setOnClickListener(listenerCollection.aboutUs);
    	iView=(ImageView)findViewById(R.id.im_logo_info);
    	screenAdjust.viewSizeSetLine(0.9f, 0.1f, iView);
    	iView.setOnClickListener(listenerCollection.logoClick);
    	btnUpdata=(ImageButton)findViewById(R.id.btn_updata);
    	btnPInfo=(ImageButton)findViewById(R.id.btn_p_info);
      	btnBackControl=(ImageButton)findViewById(R.id.btn_backcontrol);
    	btnBackAbout=(ImageButton)findViewById(R.id.btn_backabout);
    	btnBackMenu=(ImageButton)findViewById(R.id.btn_backmenu);
    	btnBackMenu2=(ImageButton)findViewById(R.id.btn_backmenu2);
    	btnMenu=(ImageButton)findViewById(R.id.btn_menu);
    	btnManual=(ImageButton)findViewById(R.id.btn_manual);
    	btnBackAbout2=(ImageButton)findViewById(R.id.btn_backabout2);
    	btnUpdata2=(ImageButton)findViewById(R.id.btn_updata2);
    	
    	screenAdjust.viewSizeSetLine(0.44f, 0.11f, btnUpdata);
    	screenAdjust.viewSizeSetLine(0.44f, 0.11f, btnPInfo);
    	screenAdjust.viewSizeSetLine(0.44f, 0.11f, btnBackControl);
    	screenAdjust.viewSizeSetLine(0.44f, 0.11f, btnBackAbout);
    	screenAdjust.viewSizeSetLine(0.44f, 0.11f, btnBackMenu);
    	screenAdjust.viewSizeSetLine(0.44f, 0.11f, btnBackMenu2);
    	screenAdjust.viewSizeSetLine(0.44f, 0.11f, btnMenu);
    	screenAdjust.viewSizeSetLine(0.44f, 0.11f, btnManual);
    	screenAdjust.viewSizeSetLine(0.44f, 0.11f, btnUpdata2);
    	screenAdjust.viewSizeSetLine(0.44f, 0.11f, btnBackAbout2);
    	
    	btnUpdata.setOnClickListener(listenerCollection.updata);
    	btnPInfo.setOnClickListener(listenerCollection.pInfo);
      	btnBackControl.setOnClickListener(listenerCollection.backControl);
      	btnBackAbout.setOnClickListener(listenerCollection.backAbout);
      	btnBackMenu.setOnClickListener(listenerCollection.backMenu);
      	btnBackMenu2.setOnClickListener(listenerCollection.backMenu2);
      	btnMenu.setOnClickListener(listenerCollection.menu);
      	btnManual.setOnClickListener(listenerCollection.manual);
      	btnUpdata2.setOnClickListener(listenerCollection.updata2);
      	btnBackAbout2.setOnClickListener(listenerCollection.backAbout2);
    }
    /**
     * Restores the channel and both modes' SSID, key and IP from preferences, falling back to the
     * ConstData defaults. It then copies the set for the saved mode into the active target that
     * ClientThread will join.
     */
    public void getStorePara(){
		SharedPreferences preferences=getSharedPreferences(ConstData.SHARE_TITLE,Context.MODE_PRIVATE);
		selectChannelNow=preferences.getInt("SELECT CHANNEL",ConstData.CHANNAL0);
		// displaySelectChannel needs selectChannelNow and the panel drawables that viewInitialize
		// has already loaded.
		dwControlerL=myCreateBitMapDrawable(R.drawable.data_area_blue);
		dwControlerR=myCreateBitMapDrawable(R.drawable.data_area_blue);		
		displaySelectChannel();
		
		wifiConnectMode=preferences.getString("WIFI MODE",ConstData.WIFI_MODE_DE);
		mSsidApMode=preferences.getString("AP SSID",ConstData.WIFI_SSID_DEF);
		mKeyApMode=preferences.getString("AP KEY",ConstData.WIFI_KEY_DEF);
		mIpApMode=preferences.getString("AP IP",ConstData.WIFI_AP_IP_DEF);
		mSsidDeMode=preferences.getString("DE SSID",ConstData.WIFI_SSID_DEF);
		mKeyDeMode=preferences.getString("DE KEY",ConstData.WIFI_KEY_DEF);
		mIpDeMode=preferences.getString("DE IP",ConstData.WIFI_DE_IP_DEF);
		etKeyApMode.setText(mKeyApMode);
		etNipApMode.setText(mIpApMode);
		etKeyDirectMode.setText(mKeyDeMode);
		
		System.out.println("GET CHENNEL:"+controlChannel);
		System.out.println("GET MODE:"+wifiConnectMode);
		System.out.println("GET AP SSID:"+mSsidApMode);
		System.out.println("AP ssid len:"+mSsidApMode.length());
		System.out.println("GET AP IP:"+mIpApMode);
		System.out.println("GET DE SSID:"+mSsidDeMode);
		System.out.println("GET DE IP:"+mIpDeMode);
		System.out.println("DE ssid len:"+mSsidDeMode.length());
		
		// Uses endsWith rather than equals. Any stored mode that ends with WIFI_MODE_AP picks the
		// AP settings, and every other value, including the default WIFI_MODE_DE, picks the direct
		// settings.
		if(wifiConnectMode.endsWith(ConstData.WIFI_MODE_AP)){
			wifiConnectSsid=mSsidApMode;
			wifiConnectKey=mKeyApMode;
			wifiConnectIp=mIpApMode;
		}else{
			wifiConnectSsid=mSsidDeMode;
			wifiConnectKey=mKeyDeMode;
			wifiConnectIp=mIpDeMode;
		}
	}
  	
	/**
	 * True only when an active network exists and it is Wi-Fi. Mobile data or no network gives
	 * false.
	 */
	public boolean isNetworkConnection() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if(networkInfo == null){
			return false;
		}
		return networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}
	/**
	 * Treats the literal text "null" as the SSID, or an IP of 0, as not connected.
	 */
	public boolean isWifiConnectted() {
		
		if(wifiConnectSsidNow.equals("null")){
			return false;
		}else if(wifiConnectIpNow==0){
			return false;
		}else{	
			return true;
		}
	}
	/**
	 * Does nothing while a setup thread has cleared wifiSetDlgEn. If the dialog is already up, the
	 * call is ignored, so repeated failures do not stack prompts or change the shown text.
	 */
	public void showDoilogWifiAsk(String s){
		if(!wifiSetDlgEn){
			System.out.println("set wifi mantal,but forbidded");
			return;
		}else{
			System.out.println("set wifi mantal");
		}
		
		// The progress spinner is dismissed first so the prompt is not hidden behind it.
		if(!alertDialog.isShowing()){
			progrDialog.dismiss();
			alertDialog.setMessage(s);
			alertDialog.show();	
		}
	}
	/**
	 * Builds the reusable Wi-Fi prompt once. The empty message is replaced on each show by
	 * showDoilogWifiAsk.
	 */
	public void createDoilogWifiAsk(){
		builder.setMessage("");	
		builder.setTitle(R.string.owsd_title);
		builder.setPositiveButton(R.string.owsd_ok_text,
				       new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int whichButton) {
                    	   // Opens the system Wi-Fi settings screen. Once the user joins a network
                    	   // there, the setup threads' wait loops can finish.
                    	   startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                       }
				       });
		builder.setNegativeButton(R.string.owsd_cancel_text,
				             new DialogInterface.OnClickListener() {
		                     public void onClick(DialogInterface dialog, int whichButton) {
		                    	 progrDialog.dismiss();
		                         dialog.dismiss();
		                     }
		                    });
		alertDialog=builder.create();
	}

	protected void onPause() { 
        super.onPause(); 
	} 
	/**
	 * Sets the static visibility flag before the UI handler's queued messages can run.
	 */
	protected void onResume() { 
		isActivityVisble=true;
        super.onResume(); 
	} 
	/**
	 * Sends a CMD_NULL probe. If the socket is gone, sendCmd raises socketConnectEn and
	 * ClientThread reconnects. Clearing threadWaitEn lets a waiting setup thread finish.
	 */
	protected void onRestart() { 
		System.out.println("restart");
		sendCmd(ConstData.CMD_NULL);
		threadWaitEn=false;
		super.onRestart(); 
	}
	/**
	 * Marks the activity hidden, so UI messages are dropped from now on, and holds the setup
	 * threads' wait loops open.
	 */
	protected void onStop() { 
		isActivityVisble=false;
		threadWaitEn=true;
		super.onStop(); 
	}

	/**
	 * Saves the selected channel, closes the dialogs and stops the timer. It then ends
	 * ClientThread by clearing its loop flag and interrupting it, which breaks any sleep it is in.
	 */
	protected void onDestroy() { 
        super.onDestroy();
        System.out.println("destroy");
        SharedPreferences preferences=getSharedPreferences(ConstData.SHARE_TITLE,Context.MODE_PRIVATE);
        int storedChannel=preferences.getInt("SELECT CHANNEL",ConstData.CHANNAL0);
        // Writes only when the value has changed.
        if(storedChannel!=selectChannelNow){
        	SharedPreferences.Editor edit=preferences.edit();
        	edit.putInt("SELECT CHANNEL",selectChannelNow);
        	edit.commit();
        }
        if(alertDialog!=null)
        	alertDialog.dismiss();
        if(progrDialog!=null)
        	progrDialog.dismiss();
        if(mTimer!=null)
        	mTimer.cancel();
        
        // ClientThread sees this at the top of its next pass, closes the socket and leaves the
        // loop.
        socketThreadEn=false;
        if(clientThread!=null)
        	clientThread.interrupt();
        if(wifiSetThread!=null)
        	wifiSetThread.interrupt();
         System.out.println("Stop Work");
	} 
	/**
	 * Copies the first count characters into a new String. count must not exceed buff.length, 256
	 * for socketRecBuf.
	 */
	private String getInfoBuff(char[] buff,int count){
		
		char[] temp=new char[count];
		int i;
		for(i=0;i<count;i++){
			temp[i]=buff[i];
		}			
		return new String(temp);		
	}
	/**
	 * Folds two hex digits (0-9, A-F) into one byte as first*16 + second.
	 */
	public static byte stringToHex(char[] chars){
		int value;
		
		// Example: for {'3','F'}, '3' is below 'A' and gives 3*16 = 48, and 'F' gives 15, for 63.
		// For {'F','F'} the sum 255 casts to the byte -1.
		if(chars[0]<'A')
			value=(chars[0]-'0')*16;
		else
			value=(chars[0]-'A'+10)*16;
		if(chars[1]<'A')
			value+=(chars[1]-'0');
		else
			value+=(chars[1]-'A'+10);
		return (byte)value;
	}

	/**
	 * Formats 0 to 999 as exactly three characters with leading zeros blanked. For 7: 7/100 = 0
	 * becomes a blank, 7%100/10 = 0 becomes a blank because the first is blank, and 7 gives "  7".
	 * For 40 the result is " 40", and for 105 it is "105".
	 */
	public static String pressIntToString(int press){

		char[] chars=new char[4];
		chars[0]=(char)(press/100+'0');
		if(chars[0]=='0')
			chars[0]=' ';
		chars[1]=(char)(press%100/10+'0');
		// The tens digit is blanked only when the hundreds digit already is, so the inner zero of
		// 105 stays.
		if(chars[0]==' '&&chars[1]=='0')
			chars[1]=' ';
		chars[2]=(char)(press%100%10+'0');
		// The terminator is set in the array but left out of the String, which takes only the
		// first three characters.
		chars[3]='\0';
		return new String(chars,0,3);
	}
	public static void pressSetLevel(TextView tv,int level){
		
	}
	/**
	 * Receives the timer's 100 ms ticks. It holds the activity only through a weak reference and
	 * does nothing beyond the base Handler.
	 */
	public static class TimeHandler extends Handler{
		WeakReference <MainActivity> mActivity;  
		TimeHandler(MainActivity activity){
			mActivity=new WeakReference<MainActivity>(activity); 
		}
		public void handleMessage(Message msg){
			super.handleMessage(msg);
		}
	};
	/**
	 * Safe to call from any thread: the message runs later on the main thread through
	 * UIChangeHandler.
	 */
	public void sendMessageUI(int what){
		msg_ui=uiChangeHandler.obtainMessage();
		msg_ui.what=what;
		uiChangeHandler.sendMessage(msg_ui);
	}
	public void dialogShowSendMessage(String s){
		msg_ui=uiChangeHandler.obtainMessage();
		msg_ui.what=ConstData.MSG_DLG_SHOW;
		msg_ui.obj=s;
		uiChangeHandler.sendMessage(msg_ui);
	
	}
	/**
	 * Called only from ClientThread's loop. With Wi-Fi as the active network, it replaces the
	 * client with a new one to the active target IP, and if that fails and the activity is
	 * visible, it tries the saved direct IP. It returns true once a client is open and updates the
	 * connection label in both cases.
	 */
	public Boolean tryToConnectSocket(){
		if(isNetworkConnection()){
	    	// Any previous client is closed first, and a failure to close is ignored, so only one
	    	// connection is kept.
	    	if(socketClient!=null){
				try{
    				socketClient.close();	    				
    			}catch(Exception iE){
    				
    			}	    			
			}
			try{
				socketClient=new SocketClient(wifiConnectIp,ConstData.CONNECT_PORT);
				socketConnectted=true;
				// The label is chosen by address. Example: when the target IP equals the saved
				// direct IP, the label is direct, and for any other IP it is AP.
				if(wifiConnectIp.equals(mIpDeMode)){
					wifiConnecttedMode=ConstData.WIFI_CONNNECT_DIRECT;
					sendMessageUI(ConstData.MSG_CHANGE_CONNECT_MODE);
				}else{
					wifiConnecttedMode=ConstData.WIFI_CONNNECT_AP;
					sendMessageUI(ConstData.MSG_CHANGE_CONNECT_MODE);
				}
				sendMessageUI(ConstData.MSG_DLG_DISMISS);
				return true;
    		}catch(Exception iE){
    			socketConnectted=false;
    			System.out.println("can not create client!");
    			// When the activity is hidden, the method gives up after the first failure instead
    			// of trying the saved direct address.
    			if(!isActivityVisble)
    				return false;
    			try{
					// Falls back to the saved direct address whatever the target was, and labels
					// the link as direct.
					socketClient=new SocketClient(mIpDeMode,ConstData.CONNECT_PORT);
	    			wifiConnecttedMode=ConstData.WIFI_CONNNECT_DIRECT;
	    			sendMessageUI(ConstData.MSG_CHANGE_CONNECT_MODE);
	    			sendMessageUI(ConstData.MSG_DLG_DISMISS);								    			
	    			socketConnectted=true;
    				return true;
    			}catch(Exception ie){
    				socketConnectted=false;
    				System.out.println("can not create client def!");	  
    				// The "open Wi-Fi settings" prompt (MSG_SET_WIFI_DLG) is suppressed while a setup
    				// thread has cleared wifiSetDlgEn.
    				if(wifiSetDlgEn){
	    				sendMessageUI(ConstData.MSG_SET_WIFI_DLG);		   
    					wifiConnecttedMode=ConstData.WIFI_CONNNECT_NULL;
    					sendMessageUI(ConstData.MSG_CHANGE_CONNECT_MODE);    	    			
    				}
    			} 				    			
    		}
		}else{
			// No Wi-Fi network at all: the method marks the socket down and, if allowed, asks the
			// user to open Wi-Fi settings.
			socketConnectted=false;
			if(wifiSetDlgEn){
				sendMessageUI(ConstData.MSG_SET_WIFI_DLG);		   
				wifiConnecttedMode=ConstData.WIFI_CONNNECT_NULL;
				sendMessageUI(ConstData.MSG_CHANGE_CONNECT_MODE);	    	    			
    		}
		}
		return false;
	}
	/**
	 * The only thread that joins networks, opens the socket and reads from it. After a one-time
	 * start-up that turns Wi-Fi on if needed, each pass runs in a fixed order: stop check, join,
	 * SSID and IP refresh, forced close, connect, then one read. Other threads steer it only
	 * through the request flags.
	 */
	private class ClientThread extends Thread{
		public void run(){
			int i;
	    	System.out.println("ClientThread start");
    		sendMessageUI(ConstData.MSG_WIFI_CONNECTTING);
    	
		    // When Wi-Fi was off, it is switched on and polled once a second for up to 6 s. After
		    // a further 1 s, a join is requested.
		    if(wifiAdmin.isClose()){
				wifiAdmin.openWifi();	
				System.out.println("open wifi");
				for(i=0;i<6;i++){
					if(!wifiAdmin.isOpened()){
						System.out.println("WIFI openning");
						try{
							sleep(1000);
						}catch(Exception e){
							closeSocket();
							return;
						}						
					}else{
						break;
					}
				}
				try{
					sleep(1000);
				}catch(Exception e){
					closeSocket();
					return;
				}
				wifiConnectEn=true;
			}else{
				wifiConnectEn=false;
			}

			// With no Wi-Fi link the loop starts by joining the saved network. Otherwise it goes
			// straight to connecting the socket.
			if(!isNetworkConnection()){
				wifiConnectEn=true;
			}else{
               	socketConnectEn=true;
			}
			// Connect requests are honoured from here on, until a setup thread raises the flag
			// again.
			forbidConnectSocket=false;
			socketThreadEn=true;
			while(true){
				// Checked first on every pass, so onDestroy's flag takes effect before any new
				// join or connect.
				if(!socketThreadEn){
					System.out.println("socketThread stop");
					closeSocket();
					break;
				}
				if(wifiConnectEn){
					wifiConnectEn=false;
					// The key length picks the third argument to CreateWifiInfo. Under 5
					// characters gives 1 with an empty key, 5 to 7 gives 2, and 8 or more gives 3.
					// Example: a 5-character key uses 2.
					if(wifiConnectKey.length()<5){
						wifiAdmin.addNetwork(wifiAdmin.CreateWifiInfo(wifiConnectSsid, "", 1));
						System.out.println("open ssid"+wifiConnectSsid+"  key");
					}else if(wifiConnectKey.length()<8){	
						wifiAdmin.addNetwork(wifiAdmin.CreateWifiInfo(wifiConnectSsid, wifiConnectKey, 2));
						System.out.println("wpa  ssid"+wifiConnectSsid+"  key");
					}else{
						wifiAdmin.addNetwork(wifiAdmin.CreateWifiInfo(wifiConnectSsid, wifiConnectKey, 3));
						System.out.println("wpa2  ssid"+wifiConnectSsid+"  key");
					}				
					// Polls once a second, up to 15 times. It counts as joined only when the live
					// SSID equals the target and the IP is non-zero, and after a break i stays
					// below 15.
					for(i=0;i<15;i++){
						wifiAdmin.getWifiInfo();
						wifiConnectSsidNow=wifiAdmin.getSSID();
						wifiConnectIpNow=wifiAdmin.getIPAddress();
						System.out.println("GET SSID:"+wifiConnectSsidNow);
						System.out.println("GET IP:"+intToIp(wifiConnectIpNow));
						if(wifiAdmin.getSSID().equals(wifiConnectSsid)&&wifiConnectIpNow!=0){
							break;
						}
						try{
							sleep(1000);
						}catch(Exception e){
							closeSocket();
							return;
						}					
					}
					// On timeout the Wi-Fi prompt is posted. On success it requests a socket
					// connect and sets ssidConnectted, which the setup threads wait for.
					if(i>=15){
						System.out.println("unable to connect AP");
						sendMessageUI(ConstData.MSG_SET_WIFI_DLG);
					}else{
		    			socketConnectEn=true;
		    			ssidConnectted=true;
		    			System.out.println("connect to AP");
					}
					// An interrupt here leaves the loop, while interrupts in the other sleeps
					// return. Both paths close the socket first.
					try{
						sleep(1000);
					}catch(Exception e){
						closeSocket();
						break;
					}		

				}	

				// Serves the setup threads, which set this and then read wifiConnectSsidNow and
				// wifiConnectIpNow about a second later.
				if(socketGetSsidIpEn){
					socketGetSsidIpEn=false;
					wifiAdmin.getWifiInfo();
					wifiConnectSsidNow=wifiAdmin.getSSID();
					wifiConnectIpNow=wifiAdmin.getIPAddress();
				}
				if(forceCloseSocket){
					forceCloseSocket=false;
					if(socketClient!=null){
						socketClient.close();
						socketClient=null;
					}
				}
				// The request is cleared even when connecting is forbidden, so a request made
				// during a forbidden period is dropped, not deferred.
				if(socketConnectEn){
					socketConnectEn=false;
					if(forbidConnectSocket==false)
						tryToConnectSocket();
				}
				try{
					// One read per pass. The loop has no pause of its own here, so its pace
					// depends on how getReciveData returns.
					if(socketClient!=null){
						socketRecCount=socketClient.getReciveData(socketRecBuf);
						if(socketRecCount>0){
							// The characters are copied into a new String because socketRecBuf is
							// overwritten by the next read before the handler runs.
							socketRecHandler.sendMessage(socketRecHandler.obtainMessage(0,getInfoBuff(socketRecBuf,socketRecCount)));
				    	}
						// A count of -1 is handled like an exception: the socket is closed and the
						// Wi-Fi prompt is posted. The next sendCmd then finds no client and
						// requests a reconnect.
						if(socketRecCount==-1){
							closeSocket();
		    				System.out.println("shut down1");
		    				sendMessageUI(ConstData.MSG_SET_WIFI_DLG);
						}
					}
		    	}catch(Exception e){
		    			System.out.println("shut down2");
		    			closeSocket();
		    			sendMessageUI(ConstData.MSG_SET_WIFI_DLG);
		    	}
			}
	    				
			
		}
	}
	/**
	 * The spinner value is read directly with getSelectedItem when a setup button is pressed, so
	 * selecting an item changes no state.
	 */
	class SsidSelectListener implements AdapterView.OnItemSelectedListener {
		
		public SsidSelectListener(){
			
		}
		@Override
		public void onItemSelected(AdapterView<?> parent, View arg1,
				int pos, long id) {
			
			parent.getItemAtPosition(pos).toString();

		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}

	}
	

	
	/**
	 * Setting the client to null makes every later sendCmd fail and request a reconnect.
	 */
	public void closeSocket(){
		if(socketClient!=null){
			socketClient.close();
			socketClient=null;
			System.out.println("Thread close socket");
		}
	}
	/**
	 * Returns true only if sendMsg did not throw. With no client, or on an exception, it marks the
	 * socket down and asks ClientThread to reconnect. The setup threads send CMD_NULL for exactly
	 * this side effect.
	 */
	public boolean sendCmd(String str){

		// A successful send does not set socketConnectted. Only tryToConnectSocket sets it.
		if(socketClient!=null){
			try{
				System.out.println("sendcmd");
				socketClient.sendMsg(str);	   
			}catch(Exception e){
				System.out.println("client exception");
		    		socketConnectEn=true;	
	    			socketConnectted=false;
				return false;
			}
		}else{
			System.out.println("send found client not create");
				socketConnectted=false;
		    	socketConnectEn=true;
			return false;
		}
		return true;
	}
	/**
	 * Locks the three AP buttons, takes the target IP, SSID and key from the AP page, and starts
	 * WifiSetThread in AP mode. The buttons come back through MSG_WIFI_SET_FAIL,
	 * MSG_WIFI_SET_SUCCESSFUL or MSG_CONNECT_FAIL.
	 */
	class ApSelectListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			btnEnterApMode.setClickable(false);
			btnGetIpApMode.setClickable(false);
			btnSaveApData.setClickable(false);
			wifiConnectIp=etNipApMode.getText().toString();
			// The spinner's items must be Strings for this cast. With nothing selected, the SSID
			// becomes null.
			wifiConnectSsid=(String)spSsidApMode.getSelectedItem();
			wifiConnectKey=etKeyApMode.getText().toString();
			threadSetMode=ConstData.THREAD_SET_MODE_AP;
			wifiSetThread=new WifiSetThread();
			wifiSetThread.start();
			
			System.out.println("Set AP");
		}
	}
	/**
	 * Keeps the current target IP and key, points the target at the spinner's network, stops
	 * prompts and socket connects through wifiSetStart, and runs GetIpThread to find a free
	 * address on that network.
	 */
	class GetIpListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			System.out.println("Get IP");
			btnEnterApMode.setClickable(false);
			btnGetIpApMode.setClickable(false);
			btnSaveApData.setClickable(false);
			// GetIpThread uses these buffers, together with the SSID it saves itself, to rejoin
			// the original network after probing.
			wifiConnectIpBuf=wifiConnectIp;
			wifiConnectKeyBuf=wifiConnectKey;
			wifiConnectSsid=(String)spSsidApMode.getSelectedItem();
			wifiConnectKey=etKeyApMode.getText().toString();
			// The IP field is cleared here and later refilled by MSG_GET_IP_OK.
			etNipApMode.setText("");
			wifiSetStart();
			getIpThread=new GetIpThread();
			getIpThread.start();
		}
	}
	/**
	 * Accepts a direct-mode key of length 0 or 5 and starts WifiSetThread in direct mode. Example:
	 * "abcd" has length 4 and shows the error dialog, and an empty key is accepted.
	 */
	class DirectEnterListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			String strBuff=etKeyDirectMode.getText().toString();
			// The error branch starts no thread and leaves the button clickable.
			if(strBuff.length()!=5&&strBuff.length()!=0){
				AlertDialog.Builder builder=new AlertDialog.Builder(MainActivity.this);								
				progrDialog.dismiss();
				builder.setMessage("Key length must be 0 or 5!");	
				builder.setTitle("Error");
				builder.setPositiveButton(R.string.owsd_ok_text,
						       new DialogInterface.OnClickListener() {
	                       public void onClick(DialogInterface dialog, int which) {
	                    	   progrDialog.dismiss();
	                    	   dialog.dismiss();
	                       }
						   });
				builder.create().show();
				

			}else{	
				btnEnterDirectMode.setClickable(false);
				wifiConnectIp=mIpDeMode;
				wifiConnectKey=etKeyDirectMode.getText().toString();
				threadSetMode=ConstData.THREAD_SET_MODE_DE;
				wifiSetThread=new WifiSetThread();
				wifiSetThread.start();
			}
			// Runs in both branches, after the thread has started. A rejected key still changes
			// wifiConnectSsid, which ClientThread uses for its next join. WifiSetThread first
			// reads the value after two 300 ms sleeps.
			wifiConnectSsid=etSsidDirectMode.getText().toString();	
		}
	}
	/**
	 * Starts WifiSetThread in THREAD_MODE_STORE_AP. That mode sends no commands to the device and
	 * goes straight to saving the AP values and reconnecting.
	 */
	class SaveApDataListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			btnEnterApMode.setClickable(false);
			btnGetIpApMode.setClickable(false);
			btnSaveApData.setClickable(false);
			wifiConnectIp=etNipApMode.getText().toString();
			wifiConnectSsid=(String)spSsidApMode.getSelectedItem();
			wifiConnectKey=etKeyApMode.getText().toString();
			threadSetMode=ConstData.THREAD_MODE_STORE_AP;
			wifiSetThread=new WifiSetThread();
			wifiSetThread.start();
			System.out.println("ap data save!");
		}
	}
	/**
	 * Prints the lowest byte first. Example: 0x0100A8C0 gives 192.168.0.1.
	 */
	public String intToIp(int ip){      
        return (ip & 0xFF) + "." +      
                      ((ip >> 8) & 0xFF)+ "." +      
                      ((ip >> 16) & 0xFF) + "." +      
                      ( ip >> 24 & 0xFF) ;                     
	}
	// Walks the subnet from host .199 onward and stops at the first address that does not answer a ping
	public String pingIPCheck(int ip){
		Runtime run=Runtime.getRuntime();
       	Process proc = null;
		String str="";
		int i;
		int a;
		boolean er;
		
		// Candidate host bytes in order: i = 0 to 55 gives 199 to 254, i = 56 gives 255, which is
		// mapped to 0, and i = 57 to 254 gives 256 to 453, reduced to 1 to 198. That is 255 tries,
		// and 255 itself is never tried.
		for(i=0;i<255;i++){
			a=i+199;
			if(a>255)
				a=a-255;
			if(a==255)
				a=0;
			str=intToIp(ip&0x00ffffff|(a<<24));
			er=true;
			try {
				
				// Sends one echo request with a 0.2 s interval and a 1 s reply timeout. Exit code
				// 0 means a reply came back.
				String newStr = "ping -c 1 -i 0.2 -W 1 " +str;
				System.out.println(newStr);
				proc = run.exec(newStr);
				int result = proc.waitFor();

				if (result == 0) {
					System.out.println("ping\u00c1\u00ac\u00bd\u00d3\u00b3\u00c9\u00b9\u00a6");
					er=false;
				} else {
					System.out.println("ping\u00b2\u00e2\u00ca\u00d4\u00ca\u00a7\u00b0\u00dc");
					er=true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				if(proc!=null)
					proc.destroy();
			}
			// An IOException or an interrupt leaves er true, so the scan stops and returns the
			// address being tried. If every address answers, the last one tried, host 198, is
			// returned.
			if(er)
				break;
		}
		// Returns the address as dotted text. GetIpThread posts it with MSG_GET_IP_OK into the AP
		// IP field.
		return str;	
	}
	/**
	 * Main-thread side of every worker status message. It reaches the activity through a weak
	 * reference and ignores all messages while the static visibility flag is false.
	 */
	static class UIChangeHandler extends Handler{
		WeakReference <MainActivity> mActivity;  
		UIChangeHandler(MainActivity activity){
			mActivity=new WeakReference<MainActivity>(activity); 
		}
		public void handleMessage(Message msg){
			MainActivity theActivity=mActivity.get();
			int what=msg.what;		
			// Dropped messages are not queued for later. For example, a MSG_WIFI_SET_SUCCESSFUL
			// that arrives while the activity is stopped never re-enables the buttons.
			if(isActivityVisble){
				switch(what){
					case ConstData.MSG_WIFI_CONNECTTING:
						theActivity.progrDialog.setMessage("Waitting...");
						theActivity.progrDialog.show();
						break;  				
					case ConstData.MSG_SET_WIFI_DLG:
						theActivity.showDoilogWifiAsk(theActivity.getResources().getString(R.string.owsd_content));
						break;
					case ConstData.MSG_DLG_DISMISS:
						// The dismiss is skipped once a setup thread has set waitDlgCloseForbid,
						// so the setup text stays visible while the socket reconnects.
						if(!theActivity.waitDlgCloseForbid)
							theActivity.progrDialog.dismiss();
						break;
					case ConstData.MSG_START_SET_WIFI:
						theActivity.progrDialog.setMessage("Start set...");
						theActivity.progrDialog.show();
						break;
					case ConstData.MSG_WIFI_SET_FAIL:
						// The failure text stays on screen in the spinner dialog, and all four
						// setup buttons become clickable again.
						theActivity.progrDialog.setMessage("Sorry!Operation Failed...");
						theActivity.progrDialog.show();
						theActivity.btnEnterDirectMode.setClickable(true);
						theActivity.btnEnterApMode.setClickable(true);
						theActivity.btnGetIpApMode.setClickable(true);
						theActivity.btnSaveApData.setClickable(true);
						break;
					case ConstData.MSG_WIFI_SET_FINISH:
						theActivity.progrDialog.setMessage("Set finished!System restart...");
						theActivity.progrDialog.show();
						break;
					case ConstData.MSG_CONNECT_SSID_OK:
						theActivity.progrDialog.setMessage("Connectted SSID...");
						theActivity.progrDialog.show();
						break;
					case ConstData.MSG_CONNECT_FAIL:
						// Drops the spinner, raises the Wi-Fi prompt if it is allowed, re-enables
						// the buttons and returns to the control page.
						theActivity.progrDialog.dismiss();
						theActivity.showDoilogWifiAsk(theActivity.getResources().getString(R.string.owsd_content));
						theActivity.btnEnterDirectMode.setClickable(true);
						theActivity.btnEnterApMode.setClickable(true);
						theActivity.btnGetIpApMode.setClickable(true);
						theActivity.btnSaveApData.setClickable(true);
						theActivity.mFlipper.setDisplayedChild(0);
						break;
					case ConstData.MSG_DLG_SHOW:
						theActivity.progrDialog.setMessage((String)msg.obj);
						theActivity.progrDialog.show();
						break;
					case ConstData.MSG_CHANGE_CONNECT_MODE:
				        // Only NULL and AP are matched. Any other mode value shows the direct
				        // label.
				        if(theActivity.wifiConnecttedMode==ConstData.WIFI_CONNNECT_NULL)
				         	theActivity.tvConnectFlag.setText(R.string.null_connect_text);
				        else if(theActivity.wifiConnecttedMode==ConstData.WIFI_CONNNECT_AP)
				        	theActivity.tvConnectFlag.setText(R.string.ap_connect_text);
				        else
				        	theActivity.tvConnectFlag.setText(R.string.direct_connect_text);					
						break;
					case ConstData.MSG_CONNECT_SSID:
						theActivity.progrDialog.dismiss();
						// msg.obj carries the SSID that could not be joined. The text is still
						// subject to the wifiSetDlgEn gate in showDoilogWifiAsk.
						theActivity.showDoilogWifiAsk("Can not connect "+msg.obj+"!Plese connect by yourself... ");	
						break;
					case ConstData.MSG_GET_IP_FINISH:
						theActivity.wifiSetQuit();
						theActivity.progrDialog.dismiss();
						break;
					case ConstData.MSG_WIFI_SET_SUCCESSFUL:
						theActivity.progrDialog.dismiss();
						theActivity.btnEnterDirectMode.setClickable(true);
						theActivity.btnEnterApMode.setClickable(true);
						theActivity.btnGetIpApMode.setClickable(true);
						theActivity.btnSaveApData.setClickable(true);
						theActivity.mFlipper.setDisplayedChild(0);
						break;
					// Fills the AP IP field with the free address found by pingIPCheck.
					case ConstData.MSG_GET_IP_OK:
						theActivity.etNipApMode.setText((String)msg.obj);
						System.out.println("GET IP"+msg.obj);
						break;
					default:
						break;
				}
				super.handleMessage(msg);
			}
			
		}
	};
	/**
	 * Parses device lines on the main thread. Each line is a three-letter name, one separator
	 * character, then the payload: DA0 lines carry readings, and RET lines carry replies to setup
	 * commands.
	 */
	static class SocketRecHandler extends Handler{
		WeakReference <MainActivity> mActivity;  
		SocketRecHandler(MainActivity activity){
			mActivity=new WeakReference<MainActivity>(activity); 
		}
		/**
		 * Example: "DA0:xyz" gives the name DA0 and the payload "xyz". Lines shorter than 4
		 * characters throw here, and the exception is caught in handleMessage.
		 */
		void reciveTreat(String s){
			MainActivity theActivity=mActivity.get();
			// The character at index 3 is skipped as the separator.
			String packet_name=s.substring(0, 3);								
			String packet_data=s.substring(4);
			if(packet_name.equals("DA0")){
				theActivity.pumbData.streamExplainDA0(packet_data);
				theActivity.display();	
			}else if(packet_name.equals("RET")){
				if(packet_data.equals("WIFI_SET_SUC")){
					System.out.println(s);
					hostWifiSetFinish=true;
				}else if(packet_data.substring(0, 7).equals("DE_SSID")){
					// Example: for the payload "DE_SSID:Net1", substring(8) gives "Net1". This
					// also changes the active join target, and a payload shorter than 7 characters
					// throws before this point.
					wifiConnectSsid=packet_data.substring(8);
					theActivity.etSsidDirectMode.setText(wifiConnectSsid);
					theActivity.etDeviceName.setText(wifiConnectSsid);
					System.out.println("GET SSID:"+wifiConnectSsid);
				}
			}
		}
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			try{
				// The message carries the characters of one read, copied before the next read.
				String s=(String)msg.obj;
				
				// A chunk shorter than 4 characters throws here, so the whole chunk is skipped.
				// "UART" chunks are only logged and then parsed like any other.
				if(s.subSequence(0, 4).equals("UART")){
					System.out.println(s);
				}
				int newlineIndex,i;
				// Handles at most five newline-ended lines per chunk. Text after the last newline
				// is not kept for the next chunk. Example: "DA0:a\nRET:WIFI_SET_SUC\npart" handles
				// two lines and discards "part". An exception in any line ends the rest of the
				// chunk.
				for(i=0;i<5;i++){
					newlineIndex=s.indexOf('\n');
					if(newlineIndex==-1)
						return;
					reciveTreat(s.substring(0, newlineIndex));
					s=s.substring(newlineIndex+1);
				}
			}catch(Exception e){
				e.printStackTrace();
				System.out.println("Exception not get");
			}
		}
	};
	/**
	 * Finishes this activity and starts it again from its own intent, with transition animations
	 * turned off on both sides.
	 */
	public void reload() {  
	    Intent intent = getIntent();  
	    overridePendingTransition(0, 0);  
	    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);  
	    finish();  
	    overridePendingTransition(0, 0);  
	    startActivity(intent);  
	}  
	/**
	 * Closes the activity on the main thread. Back on the control page posts it 300 ms after
	 * sending CMD_STOP.
	 */
	static class FinishHandler extends Handler{
		WeakReference <MainActivity> mActivity;  
		FinishHandler(MainActivity activity){
			mActivity=new WeakReference<MainActivity>(activity); 
		}
		@Override
		public void handleMessage(Message msg){
			MainActivity theActivity=mActivity.get();
			super.handleMessage(msg);
			theActivity.finish();
		}		
	}
	/**
	 * Highlights the selected channel. CHANNAL0 turns the left head and feet green, CHANNAL1 the
	 * left lumber panel green, CHANNAL2 the right head and feet red, and CHANNAL3 the right lumber
	 * panel red. Any other value leaves the backgrounds as they were.
	 */
	public void displaySelectChannel(){
		
		if(selectChannelNow==ConstData.CHANNAL0){
			llData0.setBackgroundDrawable(dataAreaBackGreen);
			llData1.setBackgroundDrawable(dataAreaBackLucency);
			llData2.setBackgroundDrawable(dataAreaBackGreen);
			llDataR0.setBackgroundDrawable(dataAreaBackLucency);
			llDataR1.setBackgroundDrawable(dataAreaBackLucency);
			llDataR2.setBackgroundDrawable(dataAreaBackLucency);
		}else if(selectChannelNow==ConstData.CHANNAL1){
			llData0.setBackgroundDrawable(dataAreaBackLucency);
			llData1.setBackgroundDrawable(dataAreaBackGreen);
			llData2.setBackgroundDrawable(dataAreaBackLucency);
			llDataR0.setBackgroundDrawable(dataAreaBackLucency);
			llDataR1.setBackgroundDrawable(dataAreaBackLucency);
			llDataR2.setBackgroundDrawable(dataAreaBackLucency);
		}else if(selectChannelNow==ConstData.CHANNAL2){
			llData0.setBackgroundDrawable(dataAreaBackLucency);
			llData1.setBackgroundDrawable(dataAreaBackLucency);
			llData2.setBackgroundDrawable(dataAreaBackLucency);
			llDataR0.setBackgroundDrawable(dataAreaBackRed);
			llDataR1.setBackgroundDrawable(dataAreaBackLucency);
			llDataR2.setBackgroundDrawable(dataAreaBackRed);
		}else if(selectChannelNow==ConstData.CHANNAL3){
			llData0.setBackgroundDrawable(dataAreaBackLucency);
			llData1.setBackgroundDrawable(dataAreaBackLucency);
			llData2.setBackgroundDrawable(dataAreaBackLucency);
			llDataR0.setBackgroundDrawable(dataAreaBackLucency);
			llDataR1.setBackgroundDrawable(dataAreaBackRed);
			llDataR2.setBackgroundDrawable(dataAreaBackLucency);
		}
	}
	public void display(){
		// Head and feet panels both show A on the left and C on the right, and the lumber panels
		// show B and D, all as percentages from PumbData.
		tvMemory0.setText("Memory "+pumbData.changeToPressPercent(pumbData.memoryA));
		tvMemory1.setText("Memory "+pumbData.changeToPressPercent(pumbData.memoryB));
		tvMemory2.setText("Memory "+pumbData.changeToPressPercent(pumbData.memoryA));
		tvPress0.setText(""+pumbData.changeToPressPercent(pumbData.pressA));
		tvPress1.setText(""+pumbData.changeToPressPercent(pumbData.pressB));
		tvPress2.setText(""+pumbData.changeToPressPercent(pumbData.pressA));
		tvMemoryR0.setText("Memory "+pumbData.changeToPressPercent(pumbData.memoryC));
		tvMemoryR1.setText("Memory "+pumbData.changeToPressPercent(pumbData.memoryD));
		tvMemoryR2.setText("Memory "+pumbData.changeToPressPercent(pumbData.memoryC));
		tvPressR0.setText(""+pumbData.changeToPressPercent(pumbData.pressC));
		tvPressR1.setText(""+pumbData.changeToPressPercent(pumbData.pressD));
		tvPressR2.setText(""+pumbData.changeToPressPercent(pumbData.pressC));
		displaySelectChannel();
	}

	/**
	 * Changes the device's Wi-Fi and brings the link back. Unless in store mode, it sends the
	 * command sequence 300 ms apart and waits up to about 8 s for the device's acknowledgement. It
	 * then blocks socket connects for 8 s while the device restarts, saves the settings, rejoins,
	 * and retries the socket every 5 s, up to 8 times.
	 */
	private class WifiSetThread extends Thread{
		public void run(){
			boolean sendRetB;
			boolean errorBit=false;
			String dataBuff;
			int i;
			// Prompts stay off for the whole run, because the socket and Wi-Fi drop by design
			// while the device is reconfigured.
			wifiSetDlgEn=false;
			// Cleared before anything is sent, so only an acknowledgement to this run counts.
			hostWifiSetFinish=false;
			Message msg;
			dialogShowSendMessage("start set wifi.");
						
			// A failed send sets errorBit, but the remaining commands are still sent. Failure is
			// acted on only after the sequence.
			if(threadSetMode!=ConstData.THREAD_MODE_STORE_AP){
				dataBuff="CMD:WIFI.SET_E\n";
				sendRetB=sendCmd(dataBuff);
				if(sendRetB){
					System.out.println("step0");	
				}else
					errorBit=true;
				try{
					sleep(300);		
				}catch(Exception e){
					e.printStackTrace();
					return;
				}
				sendRetB=sendCmd(dataBuff);
				if(sendRetB){
					System.out.println("step1");	
				}else
					errorBit=true;
				try{
					sleep(300);		
				}catch(Exception e){
					e.printStackTrace();
					return;
				}
				
				// Each command is one text line ending in a newline, which matches how the
				// device's own replies are split.
				dataBuff="CMD:WIFI.SET_SSID."+wifiConnectSsid+'\n';
				sendRetB=sendCmd(dataBuff);

				if(sendRetB){
					System.out.println("step2");	
				}else
					errorBit=true;
				try{
					sleep(300);		
				}catch(Exception e){
					e.printStackTrace();
					return;
				}			
				
				dataBuff="CMD:WIFI.SET_KEY."+wifiConnectKey+'\n';
				sendRetB=sendCmd(dataBuff);
				if(sendRetB){
					System.out.println("step3");	
				}else
					errorBit=true;
				try{
					sleep(300);		
				}catch(Exception e){
					e.printStackTrace();
					return;
				}
				
				// In AP mode the IP is read from the edit text at send time, not from
				// wifiConnectIp. The two sources hold the same text unless the field changes in
				// between.
				if(threadSetMode==ConstData.THREAD_SET_MODE_AP){//set to AP mode
					dataBuff="CMD:WIFI.SET_IP."+etNipApMode.getText()+'\n';
					sendRetB=sendCmd(dataBuff);
					if(sendRetB){
						System.out.println("step4");	
					}else
						errorBit=true;
					try{
						sleep(300);		
					}catch(Exception e){
						e.printStackTrace();
						return;
					}
					sendRetB=sendCmd("CMD:WIFI.SAVE_AP\n");
					if(sendRetB){
						System.out.println("step5");	
					}else
						errorBit=true;	
				}else if(threadSetMode==ConstData.THREAD_SET_MODE_DE){//set to DE mode
					// Direct mode sends SAVE_DIRECT twice with no pause between the sends.
					sendRetB=sendCmd("CMD:WIFI.SAVE_DIRECT\n");
					if(sendRetB){
						System.out.println("step4");	
					}else
						errorBit=true;
					sendRetB=sendCmd("CMD:WIFI.SAVE_DIRECT\n");
					if(sendRetB){
						System.out.println("step4");	
					}else
						errorBit=true;					
				}else{
					// Any mode other than AP, direct or store ends the run here with a failure
					// message.
					sendMessageUI(ConstData.MSG_WIFI_SET_FAIL);	
					return;
				}
			}
			if(!errorBit){
				if(threadSetMode!=ConstData.THREAD_MODE_STORE_AP){
					dialogShowSendMessage("Data send finish!");
					i=0;
					
					// Polls every 20 ms for the RET WIFI_SET_SUC reply, and fails after 400 polls.
					while(hostWifiSetFinish!=true){						
						try{
							sleep(20);
						}catch(Exception e){	
							return;
						}
						i++;
						if(i==400){
							dialogShowSendMessage("Can not get data return,failed!");
							sendMessageUI(ConstData.MSG_WIFI_SET_FAIL);
							wifiSetDlgEn=true;
							return;
						}
					}		
					dialogShowSendMessage("Get data return from host!System restart...");
				}
				
				System.out.println("forbidConnectSocket start");
				// For the 8 s pause, ClientThread closes the socket and ignores connect requests,
				// so it does not reconnect to the device while it restarts.
				forbidConnectSocket=true;
				forceCloseSocket=true;
					
				try{
					sleep(8000);
				}catch(Exception e){	
					return;
				}
				System.out.println("forbidConnectSocket end");
				dialogShowSendMessage("Save wifi parameters...");
				SharedPreferences preferences=getSharedPreferences(ConstData.SHARE_TITLE,Context.MODE_PRIVATE);
				SharedPreferences.Editor edit=preferences.edit();
				// THREAD_MODE_STORE_AP stores the values as AP mode too.
				if(threadSetMode==ConstData.THREAD_SET_MODE_AP||threadSetMode==ConstData.THREAD_MODE_STORE_AP){
					edit.putString("WIFI MODE",ConstData.WIFI_MODE_AP);
				    edit.putString("AP SSID",wifiConnectSsid);
					edit.putString("AP IP",wifiConnectIp);
				    edit.putString("AP KEY",wifiConnectKey);

				}else{
					edit.putString("WIFI MODE",ConstData.WIFI_MODE_DE);
					edit.putString("DE SSID",wifiConnectSsid);
					// Direct mode always saves the saved direct IP, not the active target IP.
					edit.putString("DE IP",mIpDeMode);
					edit.putString("DE KEY",wifiConnectKey);
				}				
				edit.commit();
				System.out.println("write ssid:"+wifiConnectSsid);
				System.out.println("WIFI PARA SAVE");
				dialogShowSendMessage("Start connect "+wifiConnectSsid+"...");
				// ssidConnectted is cleared before the join request, so only a join made after
				// this point ends the 20 s wait.
				ssidConnectted=false;
				wifiConnectEn=true;
				for(i=0;i<20;i++){
					try{
						sleep(1000);
					}catch(Exception e){
						e.printStackTrace();
						return;
					}
					if(ssidConnectted){
						break;
					}
				}
			
				// The SSID and IP are refreshed first, so the check below sees current values and
				// not the last join's.
				socketGetSsidIpEn=true;
				try{
					sleep(1000);
				}catch(Exception e){
					e.printStackTrace();
					return;
				}
				// Automatic join failed. The user is prompted to connect by hand, and the loop
				// below waits with no time limit, refreshing once a second, until the target SSID
				// has an IP and the activity is not stopped. Only an interrupt ends it otherwise.
				if(!(wifiConnectSsidNow.equals(wifiConnectSsid))||wifiConnectIpNow==0){
					wifiSetDlgEn=true;
					msg=uiChangeHandler.obtainMessage();
					msg.what=ConstData.MSG_CONNECT_SSID;
					msg.obj=wifiConnectSsid;
					uiChangeHandler.sendMessage(msg);
					System.out.println("Can not connect SSID "+wifiConnectSsid);
					while(true){
						if((wifiConnectSsidNow.equals(wifiConnectSsid))&&!(wifiConnectIpNow==0)&&!threadWaitEn){
							break;
						}							
						socketGetSsidIpEn=true;
						try{
							sleep(1000);
						}catch(Exception e){
							e.printStackTrace();
							return;
						}
					}
					// Prompts are turned off again for the socket phase that follows.
					wifiSetDlgEn=false;
					dialogShowSendMessage("Connectted "+wifiConnectSsid+"!");
					try{
						sleep(1000);
					}catch(Exception e){
						e.printStackTrace();
						return;
					}
				}	
				dialogShowSendMessage("Start connect socket...");
				// Keeps the progress text on screen when tryToConnectSocket posts MSG_DLG_DISMISS.
				waitDlgCloseForbid=true;
				forbidConnectSocket=false;
				socketConnectted=false;
				// Each failed CMD_NULL raises a connect request for ClientThread. The loop checks
				// every 5 s, up to 8 times, about 40 s in all, and stops once socketConnectted is
				// set.
				for(i=0;i<8;i++){
					if(!socketConnectted){
						sendCmd(ConstData.CMD_NULL);
						try{
							sleep(5000);
						}catch(Exception e){
							return;
						}
					}else{
						break;
					}
				}
				
				// MSG_WIFI_SET_SUCCESSFUL returns to the control page. MSG_CONNECT_FAIL shows the
				// Wi-Fi prompt and also returns there.
				if(socketConnectted){
					sendMessageUI(ConstData.MSG_WIFI_SET_SUCCESSFUL);
					try{
						sleep(1000);
					}catch(Exception e){
						e.printStackTrace();
						return;
					}
					wifiSetDlgEn=true;
				}else{
					msg=uiChangeHandler.obtainMessage();
					msg.what=ConstData.MSG_CONNECT_FAIL;
					uiChangeHandler.sendMessage(msg);
					wifiSetDlgEn=true;
				}
			}else{
				sendMessageUI(ConstData.MSG_WIFI_SET_FAIL);
				try{
					sleep(1000);
				}catch(Exception e){
					e.printStackTrace();
					return;
				}		
			}	
			// Reached by the success, failure and error paths, so the prompt is allowed again
			// after the run. Early returns skip this line.
			wifiSetDlgEn=true;
		}			
	}
	
	/**
	 * Finds a free address on the network chosen in the spinner. If the phone is already on it,
	 * the thread scans and finishes. Otherwise it closes the socket, joins that network, scans,
	 * rejoins the original network from the saved buffers, and retries the socket every 5 s, up to
	 * 5 times.
	 */
	private class GetIpThread extends Thread{
		public void run(){
			
			String ip;
			System.out.println("Start get IP...");
			dialogShowSendMessage("Start get IP...");
			int i;
			Message msg;
			// Asks ClientThread for fresh SSID and IP, then waits 2 s so the snapshot below has
			// been updated.
			socketGetSsidIpEn=true;
			try{
				sleep(2000);
			}catch(Exception e){
				e.printStackTrace();
				return;
			}
			
			// The SSID is saved from the snapshot, while the IP and key were saved by
			// GetIpListener.
			wifiConnectSsidBuf=wifiConnectSsidNow;
			// Compares the live SSID from wifiAdmin with the target, not the snapshot.
			if(!(wifiAdmin.getSSID().equals(wifiConnectSsid))){
				System.out.println("close socket...");
				dialogShowSendMessage("close socket...");				
				// ClientThread closes the socket on its next pass. The 5 s wait comes before the
				// join request, and connects stay forbidden from wifiSetStart.
				forceCloseSocket=true;
				try{
					sleep(5000);
				}catch(Exception e){
					return;
				}
				dialogShowSendMessage("Connnect to  "+wifiConnectSsid+"...");
				System.out.println("Connnect to  "+wifiConnectSsid+"...");
				ssidConnectted=false;
				wifiConnectEn=true;
				// Waits up to 20 s for ClientThread's join to report success through
				// ssidConnectted.
				for(i=0;i<20;i++){
					try{
						sleep(1000);
					}catch(Exception e){
						e.printStackTrace();
						return;
					}
					if(ssidConnectted){
						break;
					}
				}
			
				socketGetSsidIpEn=true;
				try{
					sleep(1000);
				}catch(Exception e){
					e.printStackTrace();
					return;
				}
				if(!(wifiConnectSsidNow.equals(wifiConnectSsid))||wifiConnectIpNow==0){
					wifiSetDlgEn=true;
					msg=uiChangeHandler.obtainMessage();
					msg.what=ConstData.MSG_CONNECT_SSID;
					msg.obj=wifiConnectSsid;
					uiChangeHandler.sendMessage(msg);
					System.out.println("Can not connect SSID"+wifiConnectSsid);
					while(true){
						if((wifiConnectSsidNow.equals(wifiConnectSsid))&&!(wifiConnectIpNow==0)&&!threadWaitEn){
							break;
						}						
						socketGetSsidIpEn=true;
						try{
							sleep(1000);
						}catch(Exception e){
							e.printStackTrace();
							return;
						}
					}
					wifiSetDlgEn=false;
				}
				dialogShowSendMessage("Connectted! checking IP... "+wifiConnectSsid);
				System.out.println("Mantal connect SSID"+wifiConnectSsid);										
				// The scan uses the IP held on the target network, so candidates share its first
				// three parts.
				ip=pingIPCheck(wifiConnectIpNow);
				msg=uiChangeHandler.obtainMessage();
				msg.what=ConstData.MSG_GET_IP_OK;
				msg.obj=ip;
				uiChangeHandler.sendMessage(msg);
				System.out.println("Get IP finish");
				
				// The target is pointed back at the saved network before the rejoin, so
				// ClientThread's join uses it.
				wifiConnectIp=wifiConnectIpBuf;
				wifiConnectSsid=wifiConnectSsidBuf;
				// The rejoin uses the key saved before probing.
				wifiConnectKey=wifiConnectKeyBuf;
				ssidConnectted=false;
				wifiConnectEn=true;
				dialogShowSendMessage("Connnect to  "+wifiConnectSsid+"...");
				System.out.println("Connnect to  "+wifiConnectSsid+"...");
				for(i=0;i<20;i++){
					try{
						sleep(1000);
					}catch(Exception e){
						e.printStackTrace();
						return;
					}
					if(ssidConnectted){
						break;
					}
				}
			
				socketGetSsidIpEn=true;
				try{
					sleep(1000);
				}catch(Exception e){
					e.printStackTrace();
					return;
				}
				if(!(wifiConnectSsidNow.equals(wifiConnectSsid))||wifiConnectIpNow==0){
					wifiSetDlgEn=true;
					msg=uiChangeHandler.obtainMessage();
					msg.what=ConstData.MSG_CONNECT_SSID;
					msg.obj=wifiConnectSsid;
					uiChangeHandler.sendMessage(msg);
					System.out.println("Can no connect SSID"+wifiConnectSsid);
					while(true){
						if((wifiConnectSsidNow.equals(wifiConnectSsid))&&!(wifiConnectIpNow==0)&&!threadWaitEn){
							break;
						}
						socketGetSsidIpEn=true;
						try{
							sleep(1000);
						}catch(Exception e){
							e.printStackTrace();
							return;
						}
					}
					wifiSetDlgEn=false;
					dialogShowSendMessage("Connectted "+wifiConnectSsid+"!");
					System.out.println("Mantal connect SSID"+wifiConnectSsid);
				}	
				waitDlgCloseForbid=true;
				forbidConnectSocket=false;
				socketConnectted=false;
				// Same retry scheme as WifiSetThread, but with at most 5 tries, about 25 s.
				for(i=0;i<5;i++){
					if(!socketConnectted){
						sendCmd(ConstData.CMD_NULL);
						try{
							sleep(5000);
						}catch(Exception e){
							return;
						}
					}else{
						break;
					}
				}
				
				// MSG_GET_IP_FINISH re-enables the setup buttons and socket connects through
				// wifiSetQuit.
				if(socketConnectted){
					msg=uiChangeHandler.obtainMessage();
					msg.what=ConstData.MSG_GET_IP_FINISH;
					uiChangeHandler.sendMessage(msg);
					wifiSetDlgEn=true;
				}else{
					msg=uiChangeHandler.obtainMessage();
					msg.what=ConstData.MSG_CONNECT_FAIL;
					uiChangeHandler.sendMessage(msg);
					wifiSetDlgEn=true;
				}
			}else{
				// Already on the target network: scan at once, fill the field, and after 1 s end
				// through MSG_GET_IP_FINISH, which calls wifiSetQuit.
				ip=pingIPCheck(wifiConnectIpNow);
				msg=uiChangeHandler.obtainMessage();
				msg.what=ConstData.MSG_GET_IP_OK;
				msg.obj=ip;
				uiChangeHandler.sendMessage(msg);
				System.out.println("Get IP finish");
				try{
					sleep(1000);
				}catch(Exception e){
					e.printStackTrace();
					return;
				}						
				sendMessageUI(ConstData.MSG_GET_IP_FINISH);	
				System.out.println("Get IP finish...");
			}
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	/**
	 * Start of a setup run: turns off the prompt, blocks socket connects in ClientThread, and
	 * locks all four setup buttons. wifiSetQuit undoes each step.
	 */
	public boolean wifiSetStart(){
		wifiSetDlgEn=false;
		forbidConnectSocket=true;
		btnEnterDirectMode.setClickable(false);
		btnEnterApMode.setClickable(false);
		btnGetIpApMode.setClickable(false);
		btnSaveApData.setClickable(false);
		System.out.println("wifi set start");
		return true;
	}
	/**
	 * Undoes wifiSetStart and asks for the spinner to close, which MSG_DLG_DISMISS skips while
	 * waitDlgCloseForbid is set.
	 */
	public boolean wifiSetQuit(){
		wifiSetDlgEn=true;
		forbidConnectSocket=false;
		btnEnterDirectMode.setClickable(true);
		btnEnterApMode.setClickable(true);
		btnGetIpApMode.setClickable(true);
		btnSaveApData.setClickable(true);
		sendMessageUI(ConstData.MSG_DLG_DISMISS);
		System.out.println("wifi set quit");
		return true;
	}
    /**
     * Menu items reuse the listeners in ListenerCollection and call them with a null View.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch(item.getItemId()){
        	case R.id.memory_save_sleect:	listenerCollection.memorySave.onClick(null);	break;
        	case R.id.adjust_select:	listenerCollection.autoAdj.onClick(null);	break;
        	case R.id.wifi_ap_settings:	listenerCollection.setApMode.onClick(null);	break;
        	case R.id.wifi_direct_settings:	listenerCollection.setDeMode.onClick(null);	break;
        	case R.id.rest_app:	listenerCollection.restApp.onClick(null);	break;
        }
        return super.onMenuItemSelected(featureId, item);
    }
	public boolean onKeyDown(int keyCode,KeyEvent event){//重写系统方法，监听用户操作

		if(keyCode==KeyEvent.KEYCODE_BACK){
			System.out.println("Back key down");
			// On the control page Back sends CMD_STOP, turns off prompts and finishes 300 ms later
			// through FinishHandler.
			if(mFlipper.getDisplayedChild()==0){		
				sendCmd(ConstData.CMD_STOP);
				wifiSetDlgEn=false;
				finishHandler.sendMessageDelayed(new Message(), 300);
			}else{
				wifiSetQuit();
				if(wifiSetThread!=null)
					wifiSetThread.interrupt();
				if(getIpThread!=null)
					getIpThread.interrupt();
				mFlipper.setDisplayedChild(0);
			}
		}else if(keyCode==KeyEvent.KEYCODE_MENU){
			mFlipper.setDisplayedChild(3);
		}
		// Returns true for every key, so keys other than Back and Menu also get no default
		// handling.
		return true;
	}
}
