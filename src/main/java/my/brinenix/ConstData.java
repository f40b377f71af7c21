/*
 * Gathers the app's shared constants: view-page indices, command prefixes sent to the device,
 * default Wi-Fi settings and the socket port, channel and controller ids, handler message codes
 * and connection states. ListenerCollection builds most commands by appending a dot, a channel
 * digit or side letter, and a newline to a CMD_ prefix.
 */
package my.brinenix;

public	class	ConstData
{
	//page
	public final static int		PAGE_CONTROL_L	=0;
	public final static int		PAGE_CONTROL_R	=1;
	public final static int		PAGE_SET_AP	= 2;
	public final static int		PAGE_SET_DIRECT	= 3;
	public final static int  PAGE_ABOUT  = 4;
	public final static int  PAGE_MANUAL = 6;

	/**
	 * Placeholder for a memory value that is not yet known; PumbData starts memoryL and memoryR
	 * with it.
	 */
	public final static String  PRESS_SHOW_DEF = "--";
	
	//CMD
	public final static String  CMD_NULL          = "CMD:\n";
	public final static String  CMD_FILL          = "CMD:F";
	public final static String  CMD_EXCAPE        = "CMD:E";
	public final static String  CMD_MEMORY        = "CMD:M";
	public final static String  CMD_REFILL        = "CMD:R";
	public final static String  CMD_SAVE          = "CMD:S";
	public final static String  CMD_STOP          = "CMD:STOP\n";
	public final static String  CMD_CHECK_PRESS   = "CMD:C";
	public final static String  CMD_ADJ           = "CMD:ADJ";
	
	  
	//protocol
	public final static String   SHARE_TITLE = "brinenix";
	
	/**
	 * Not final, so any code can reassign it at run time; the same holds for the channel,
	 * controller and connection-state ids below.
	 */
	public static int		DIRECT_KEY_LENGTH = 5;
		
	//connect
	public final static int		CONNECT_PORT		= 8899;
	
	
	//wifi
	public final static String  WIFI_AP_IP_DEF     =  "192.168.1.199";
	public final static String  WIFI_DE_IP_DEF     =  "10.10.100.254";
	public final static String  WIFI_MODE_AP       = "AP";
	public final static String  WIFI_MODE_DE       = "DE";
	public final static String  WIFI_SSID_DEF      = "AIRBED 2000-DEF";
	public final static String  WIFI_KEY_DEF       = "";
	public final static int	 THREAD_SET_MODE_AP = 0;
	public final static int	 THREAD_SET_MODE_DE = 1;
	public final static int  THREAD_MODE_STORE_AP=2;

	//data
	public static int		CHANNAL0			= 0;
	public static int		CHANNAL1			= 1;
	public static int		CHANNAL2			= 2;
	public static int		CHANNAL3			= 3;
	/**
	 * LrChange toggles MainActivity.controlerNow between these two values.
	 */
	public static int		CONTROLER0			= 0;
	public static int		CONTROLER1			= 1;
	
	// message
	public static final int MSG_WIFI_CONNECTTING		= 0;
	public static final int MSG_SET_WIFI_DLG			= 1;
	public static final int MSG_DLG_DISMISS				= 2;
	public static final int MSG_START_SET_WIFI			= 3;
	public static final int MSG_WIFI_SET_FAIL			= 4;
	public static final int MSG_WIFI_SET_FINISH			= 5;
	public static final int MSG_CONNECT_SSID_OK 		= 6; 
	public static final int MSG_CONNECT_SOCKET_OK 		= 7; 
	public static final int MSG_CONNECT_FAIL 			= 8;
	public static final int MSG_CHANGE_CONNECT_MODE 	= 9;
	public static final int MSG_CONNECT_SSID			= 10;
	public static final int MSG_GET_IP_FINISH           = 11;
	public static final int MSG_DLG_SHOW	            = 12;
	public static final int MSG_GET_IP_OK               = 13;
	public static final int MSG_WIFI_SET_SUCCESSFUL	    = 14;
	
	public static int WIFI_CONNNECT_NULL = 0;
	public static int WIFI_CONNNECT_AP = 1;
	public static int WIFI_CONNNECT_DIRECT = 2;
	

}
