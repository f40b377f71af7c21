package my.brinenix;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Thin wrapper over WifiManager: the joined network, scanning, and joining a saved network.
 */
public class WifiAdmin {
	private WifiManager mWifiManager=null;
	private WifiInfo mWifiInfo=null;

	/**
	 * Must run before any other method, since each one dereferences mWifiManager.
	 */
	public void wifiAdminIni(Context context){
		mWifiManager=(WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}
	/**
	 * Takes a snapshot; getSSID and getIPAddress read only the last one taken here.
	 */
	public void getWifiInfo(){
		mWifiInfo=mWifiManager.getConnectionInfo();
	}
	/**
	 * The joined network's name without the quotes WifiInfo puts around it, or "null" when there
	 * is no connection info.
	 */
	public String getSSID(){
		if(mWifiInfo==null||mWifiInfo.getSSID()==null)
			return "null";
		String ssid=mWifiInfo.getSSID();
		// The length check stops a lone quote character, which both starts and ends with a quote,
		// from being cut. "\"HOME\"" gives HOME.
		if(ssid.length()>1&&ssid.startsWith("\"")&&ssid.endsWith("\""))
			ssid=ssid.substring(1,ssid.length()-1);
		return ssid;
	}
	public int getIPAddress(){
		// Gives 0 until getWifiInfo has been called.
		return (mWifiInfo==null)?0:mWifiInfo.getIpAddress();
	}
	public void startScan(){
		mWifiManager.startScan();
	}
	public List<ScanResult> getWifiList(){
		return mWifiManager.getScanResults();
	}
	public boolean isClose(){
		return !mWifiManager.isWifiEnabled();
	}
	public boolean isOpened(){
		return mWifiManager.isWifiEnabled();
	}
	public void openWifi(){
		if(!mWifiManager.isWifiEnabled())
			mWifiManager.setWifiEnabled(true);
	}
	/**
	 * Adds the network and joins it.
	 */
	public boolean addNetwork(WifiConfiguration config){
		int netId=mWifiManager.addNetwork(config);
		// addNetwork gives -1 on failure, and then enableNetwork is not tried.
		return netId!=-1&&mWifiManager.enableNetwork(netId,true);
	}
	/**
	 * type 1 is an open network, 2 a WEP key (the 5-character direct key), 3 a WPA key.
	 */
	public WifiConfiguration CreateWifiInfo(String ssid,String key,int type){
		WifiConfiguration config=new WifiConfiguration();
		config.SSID="\""+ssid+"\"";
		if(type==1){
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}else if(type==2){
			config.wepKeys[0]="\""+key+"\"";
			config.wepTxKeyIndex=0;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		}else{
			config.preSharedKey="\""+key+"\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		}
		return config;
	}
}
