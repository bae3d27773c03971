/*
 * Reports the device's connection class and a 0-based signal level for LTE or Wi-Fi. The
 * constructor classifies the active network once and registers a telephony listener that keeps the
 * latest SignalStrength in a field. getLTEsignalStrength reads that field by reflection, so it
 * yields 0 until the first callback has arrived. getWIFILevel re-checks the active network on
 * every call and asks for the Wi-Fi RSSI only when the connection is Wi-Fi.
 */
package com.torvilia.unityplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public class PhoneNetworkState {
	/**
	 * These are the values returned by getNetworkClass. UNKNOWN also covers having no connection
	 * and any mobile type missing from its switch.
	 */
	public static final int NETWORK_CLASS_UNKNOWN = 0;  
    public static final int NETWORK_CLASS_2_G = 1;  
    public static final int NETWORK_CLASS_3_G = 2;  
    public static final int NETWORK_CLASS_4_G = 3;  
    public static final int NETWORK_CLASS_WIFI = 4;
    
    /**
     * Looked up by name among SignalStrength's public methods, so a platform without this method
     * gives level 0.
     */
    private static final String LTE_SIGNAL_STRENGTH = "getLteSignalStrength";
    /**
     * The dBm range is mapped linearly onto levels: readings at or below -90 become level 0, and
     * readings at or above 0 become the top level.
     */
    private static final int LTE_MIN = -90;
    private static final int LTE_MAX = 0;
    
    private Context _context = null;
    private SignalStrength _signalStrength;
    /**
     * Snapshot taken in the constructor; getWIFILevel calls getNetworkClass anew rather than
     * reading this.
     */
    private int _networkClass = NETWORK_CLASS_UNKNOWN;
    
    public PhoneNetworkState (Context c) {
    	_context = c;
    	_networkClass = getNetworkClass();
    	TelephonyManager telephonyManager=(TelephonyManager)_context.getSystemService(Context.TELEPHONY_SERVICE);  
                PhoneStateListener mListener = new PhoneStateListener()  
                {  
                    @Override
                    public void onSignalStrengthsChanged(SignalStrength sStrength)   
                    {  
                        // This is the only writer of _signalStrength, so getLTEsignalStrength
                        // reads whatever the last callback stored.
                        _signalStrength = sStrength;  
                    } 
                };  
        telephonyManager.listen(mListener,PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);  
    }
    
    /**
     * Returns 0..numLevels-1. With numLevels 5 the step is 90 / 4 = 22 by integer division, so -50
     * dBm gives (-50 + 90) / 22 = 1 and -10 gives 80 / 22 = 3. Any exception is caught and yields
     * 0, including a null _signalStrength before the first callback and the division by zero when
     * numLevels is 1.
     */
    public int getLTEsignalStrength (int numLevels) {  
    	Method[] methods;
    	int LTEsignalStrength;
    	try {
    		methods = SignalStrength.class.getMethods();
    		for (Method mthd : methods) {
				if (mthd.getName().equals(LTE_SIGNAL_STRENGTH)) {
					LTEsignalStrength = (Integer)mthd.invoke(_signalStrength);
					if (LTEsignalStrength <= LTE_MIN) LTEsignalStrength = 0;
					else if (LTEsignalStrength >= LTE_MAX) LTEsignalStrength = numLevels - 1;
					else LTEsignalStrength = (LTEsignalStrength - LTE_MIN) / ((LTE_MAX - LTE_MIN) / (numLevels - 1));
					return LTEsignalStrength;
				}
			}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
		return 0;
	}  
    
	public int getWIFILevel (int numLevels) {
		int wifiSignalStrength = 0;
		// With no context, or a connection that is not Wi-Fi, this returns level 0 without
		// touching WifiManager.
		if (_context == null || getNetworkClass() != NETWORK_CLASS_WIFI) return wifiSignalStrength;
		WifiManager wifiManager = (WifiManager)_context.getSystemService(Context.WIFI_SERVICE);  
	    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	    // calculateSignalLevel maps the RSSI in dBm onto 0..numLevels-1.
	    wifiSignalStrength = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), numLevels);
		return wifiSignalStrength;
	}

	private int getNetworkClass() {
		if (_context == null) return NETWORK_CLASS_UNKNOWN;
		ConnectivityManager connManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = connManager.getActiveNetworkInfo();
		
		// No active network, or one that is not yet connected, classifies as UNKNOWN.
		if (net != null && net.isAvailable() && net.isConnected()) {
			int connType = net.getType();
			if (connType == ConnectivityManager.TYPE_WIFI) return NETWORK_CLASS_WIFI;
			if (connType == ConnectivityManager.TYPE_MOBILE) {
				TelephonyManager telephManager = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
				int networkType = telephManager.getNetworkType();
	    		// The mobile radio type is grouped by generation; unlisted types, newer ones
	    		// included, fall to UNKNOWN.
	    		switch (networkType) {
	            case TelephonyManager.NETWORK_TYPE_1xRTT:
	            case TelephonyManager.NETWORK_TYPE_CDMA:
	            case TelephonyManager.NETWORK_TYPE_EDGE:  
	            case TelephonyManager.NETWORK_TYPE_IDEN:
	            case TelephonyManager.NETWORK_TYPE_GPRS:
	                 return NETWORK_CLASS_2_G;
	    		case TelephonyManager.NETWORK_TYPE_UMTS:
			    case TelephonyManager.NETWORK_TYPE_EVDO_0:
			    case TelephonyManager.NETWORK_TYPE_EVDO_A:
			    case TelephonyManager.NETWORK_TYPE_EVDO_B:
			    case TelephonyManager.NETWORK_TYPE_HSDPA:
			    case TelephonyManager.NETWORK_TYPE_HSPA:
			    case TelephonyManager.NETWORK_TYPE_HSUPA:
			    case TelephonyManager.NETWORK_TYPE_EHRPD:
			         return NETWORK_CLASS_3_G;
			    case TelephonyManager.NETWORK_TYPE_LTE:
			        return NETWORK_CLASS_4_G;
			    default:
			        return NETWORK_CLASS_UNKNOWN;
	        	}
			}
        }
		return NETWORK_CLASS_UNKNOWN;
	}

    private class WIFIReceiver extends BroadcastReceiver{  
        @Override  
        public void onReceive(Context context, Intent intent) {  

        }  
    }  
}
