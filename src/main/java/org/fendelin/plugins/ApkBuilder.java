/*
 * Rewrites a compiled (binary XML) Android manifest for a generated app and exposes that work
 * through a command bundle. A host calls Init and then CallPlugin, whose "cmd" key picks the
 * handler. UpdateManifest reads the input file, passes its bytes through ModifyManifest and writes
 * the result. ModifyManifest resets the shared counters and option fields and loads optional
 * build.json settings. It then streams the manifest through nested AXML visitors that rename,
 * renumber or drop nodes. Most drop decisions depend on each node's position in the template, so
 * the counters must advance in document order. Replies go back to the host by a reflective
 * CallScript call.
 */
package org.fendelin.plugins;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Locale;

import org.json.JSONObject;

import pxb.android.axml.AxmlReader;
import pxb.android.axml.AxmlVisitor;
import pxb.android.axml.AxmlWriter;
import pxb.android.axml.NodeVisitor;

public class ApkBuilder
{
	/**
	 * Log tag shared by every log call in this class, including the static GetResId.
	 */
	public static String TAG = "ApkBuilder";
	/**
	 * Reported by GetVersion through Float.toString, so 1.60f is returned as "1.6".
	 */
	public static float VERSION = 1.60f;
	/**
	 * Host object and its reflected CallScript(Bundle) method, both set by Init. Until Init
	 * succeeds, CallScript fails inside its own catch and only logs.
	 */
	private Object m_parent;
	private Method m_callscript;
	/**
	 * Name of the host callback that MyFunc replies to. It stays null until SetOnMyReply runs, and
	 * while null MyFunc sends no reply.
	 */
	private String m_OnMyReply;
	private Context m_ctx;
	/**
	 * Position counters for the manifest visitors. ModifyManifest zeroes the first four before
	 * each pass. The last three are zeroed at every intent-filter, so the replacement lists
	 * restart for each filter.
	 */
	private int m_activityCount = 0;
	private int m_serviceCount = 0;
	private int m_intentFilterCount = 0;
	private int m_permsCount = 0;
	private int m_pathPatternCount = 0;
	private int m_urlCount = 0;
	private int m_urlPathCount = 0;
	/**
	 * Overrides read from the "manifest" object of build.json. Each stays null when the file, the
	 * object or the key is missing, and null means the template value is kept.
	 */
	private String m_minSdkVersion = null;
	private String m_targetSdkVersion = null;
	private String m_debuggable = null;
	private String m_noPerms = null;
	private String m_homeScreen = null;
	private String m_launch = null;
	private String m_pathPattern = null;
	private String m_url = null;
	private String m_urlPath = null;
	
	public ApkBuilder()
	{
		Log.d(TAG, "Creating plugin object");
	}
	
	/**
	 * Keeps the context for resource lookups and resolves the host's public CallScript(Bundle)
	 * once, so later replies skip the reflection lookup. Failure is only logged.
	 */
	public void Init( Context ctx, Object parent ) 
	{
		try
		{
			Log.d(TAG, "Initialising plugin object");
			m_ctx = ctx;
			m_parent = parent;
			
			Log.d(TAG, "Getting CallScript method");
			m_callscript = parent.getClass().getMethod( "CallScript", Bundle.class );
		}
		catch( Exception e ) { Log.e( TAG, "Failed to Initialise plugin!", e ); }
	}
	
	/**
	 * Forwards a bundle to the host. Any reflection or host exception is logged and swallowed, so
	 * callers never see a failure.
	 */
	private void CallScript( Bundle b )
	{
		try
		{
			m_callscript.invoke( m_parent, b ); //Call function.
		}
		catch( Exception e ) { Log.e( TAG, "Failed to call script function!", e ); }
	}
					
	/**
	 * Dispatches on the "cmd" string. Only GetVersion produces a non-null return, and an unknown
	 * command also returns null. A missing "cmd", or any handler exception such as a bad manifest,
	 * is logged and likewise yields null. Nothing is reported back beyond the log.
	 */
	public String CallPlugin( Bundle b )
	{				
		String cmd = b.getString("cmd");
		
		String ret = null;
		try
		{
			if( cmd.equals("GetVersion") )
				{ ret = GetVersion(b); }
			
			else if( cmd.equals("MyFunc") )
				{ MyFunc(b); }
			
			else if( cmd.equals("SetOnMyReply") )
				{ SetOnMyReply(b); }
			
			else if( cmd.equals("UpdateManifest") )
				{ UpdateManifest(b); }
		}
		catch( Exception e ) { Log.e( TAG, "Plugin command failed!", e ); }
		
		return ret;
	}
	
	private String GetVersion( Bundle b )
	{
		Log.d(TAG, "Got GetVersion");
		return Float.toString(VERSION);
	}
	
	/**
	 * Stores the callback name from "p1"; a later call replaces it and null disables replies.
	 */
	private void SetOnMyReply( Bundle b )
	{
		Log.d(TAG, "Got SetOnMyReply");
		m_OnMyReply = b.getString("p1");
	}
		
	/**
	 * Reads a string, float and boolean from p1 to p3 and echoes a changed copy to the registered
	 * callback. For example, "hello", 1.0 and true come back as "hello world", 21.0 and false.
	 * Bundle defaults apply to missing keys: 0.0 and false.
	 */
	private void MyFunc( Bundle b )
	{
		Log.d(TAG, "Got MyFunc");
		
		String txt = b.getString("p1");
		Log.d(TAG, "  txt = " + txt);
		
		float num = b.getFloat("p2");
		Log.d(TAG, "  num = " + num);
				
		boolean bool = b.getBoolean("p3");
		Log.d(TAG, "  bool = " + bool );
				
		if( m_OnMyReply!=null )
		{
			// The reply carries the callback name under "cmd", so the host can route it like an
			// incoming command.
			Bundle b1 = new Bundle();
			b1.putString("cmd",m_OnMyReply);
			b1.putString("p1",txt + " world");
			b1.putFloat("p2",num + 20.0f);
			b1.putBoolean("p3",!bool);
			CallScript(b1);
		}
	}
	
	/**
	 * Parameters arrive as p1 to p8: input path, output path, package name, app name, version,
	 * permission keywords, app folder and option keywords. Options are lower-cased here so all
	 * later keyword tests can be lower-case. The whole input is read before the output is opened,
	 * so both paths may name the same file. If any step throws, nothing is written.
	 */
	public void UpdateManifest( Bundle b ) throws Exception
	{
	 	Log.d(TAG, "Updating manifest...");
	 	
	 	String inputFile = b.getString("p1");
		Log.d(TAG, "  inputFile = " + inputFile);
	
		String outputFile = b.getString("p2");
		Log.d(TAG, "  outputFile = " + outputFile);
	
		String packageName = b.getString("p3");
		Log.d(TAG, "  packageName = " + packageName);
	
		String appName = b.getString("p4");
		Log.d(TAG, "  appName = " + appName);
	
		float version = b.getFloat("p5");
		Log.d(TAG, "  version = " + version);
	
		String perms = b.getString("p6");
		Log.d(TAG, "  perms = " + perms);
		
		String appFldr = b.getString("p7");
		Log.d(TAG, "  appFldr = " + appFldr);
		
		String options = b.getString("p8");
		Log.d(TAG, "  options = " + options);
		// A missing "p8" throws here, before any file is read.
		options = options.toLowerCase(Locale.ROOT);
	
		byte[] buf = ReadToBuffer(inputFile);
		buf = ModifyManifest(buf,packageName,appName,version,perms,appFldr,options);
		WriteBuffer(outputFile,buf);
	}
	
	/**
	 * Returns the named value as a string, or null when the key is absent or getString fails.
	 * Callers can therefore treat null as "keep template value".
	 */
	private String GetJsonString( JSONObject obj, String name )
	{
		String s = null;
		try
		{
			if( obj.has(name) )
				s = obj.getString(name);
		}
		catch( Exception e ) {}
		
		return s;
	}
	
	/**
	 * Returns the new manifest bytes and leaves the input array as it is. The visitor chain
	 * mirrors the tree depth: level 1 is the root element, level 2 its children, level 3 the
	 * children of application, and level 4 the children of activity. A child visitor that returns
	 * null drops that node and its whole subtree from the writer's output.
	 */
	private byte[] ModifyManifest(byte[] orgAndroidManifestData,
            final String packageName, 
            final String appName, 
            final float version,
            final String perms,
            String appFldr,
            final String options)
                    throws IOException
    {
        AxmlReader ar = new AxmlReader( orgAndroidManifestData );
        final AxmlWriter aw = new AxmlWriter();
        
        // Counters and overrides are instance fields shared with the anonymous visitors. They must
        // be cleared here, or a second UpdateManifest on the same object would continue counting
        // from the previous manifest.
        m_activityCount = 0;
        m_serviceCount = 0;
        m_intentFilterCount = 0;
        m_permsCount = 0;
        m_launch = null;
        m_homeScreen = null;
        m_noPerms = null;
        m_debuggable = null;
        m_targetSdkVersion = null;
        m_minSdkVersion = null;
        m_pathPattern = null;
        m_url = null;
        m_urlPath = null;
        
        //Read build.json file (if available) to grab options.
        try
        {
        	// A missing build.json makes ReadToBuffer throw, which lands in the catch below. All
        	// overrides then stay null.
        	byte[] buf = ReadToBuffer( appFldr + "/build.json" );
        	if( buf!=null )
        	{
        		JSONObject obj = new JSONObject( new String( buf, "UTF-8" ) );
        		
        		// A build.json without a "manifest" object throws before any field is set, so it
        		// behaves like a missing file.
        		JSONObject manifest = obj.getJSONObject("manifest");
        		m_minSdkVersion = GetJsonString(manifest,"minSdkVersion");
        		Log.d(TAG,"minSdkVersion: " + m_minSdkVersion );
        		m_targetSdkVersion = GetJsonString(manifest,"targetSdkVersion");
        		m_debuggable = GetJsonString(manifest,"debuggable");
        		m_noPerms = GetJsonString(manifest,"removePermissions");
        		m_homeScreen = GetJsonString(manifest,"homeScreen");
        		m_launch = GetJsonString(manifest,"launcher");
        		m_pathPattern = GetJsonString(manifest,"pathPattern");
        		m_url = GetJsonString(manifest,"urlHost");
        		m_urlPath = GetJsonString(manifest,"urlPathPrefix");
        	}
        }
        catch( Exception e ){ Log.d(TAG,"No build.json found"); }
        		
        ar.accept(new AxmlVisitor(aw) 
        {	
            public NodeVisitor child(String ns, String name) 
		    {
		    	Log.d( TAG, "Level 1: " + name );
		        NodeVisitor nv = super.child(ns, name);
		        
		        NodeVisitor nvRet = new NodeVisitor(nv)
		        {
		            public void attr(String ns, String name, int resourceId, int type, Object obj) 
		            {
		            	Log.d( TAG, "Found attrib: " + name + " type:" + type );
		                // Only the template package prefix is replaced, so any suffix after it in
		                // the attribute survives. For example, the prefix plus ".sub" becomes
		                // packageName plus ".sub".
		                if(name.equals("package")) //package
		                {
		                    Log.d(TAG, "Replacing Value: " + obj);
		                    String pkgName = (String)obj;
		                    obj = pkgName.replace("com.smartphoneremote.androidscriptfree", packageName);
		                    super.attr(ns, name, resourceId, type, obj);
		                }
		                else if(name.equals("versionCode")) //versionCode
		                {
		                    Log.d(TAG, "Changing Value: " + (Integer)obj );	
		                    // The float version is scaled to an integer code, so 1.25 becomes 125.
		                    // Two decimals are kept apart, while a third decimal is rounded away.
		                    obj = Math.round(version*100); 
		                    Log.d(TAG, "Changing version to: " + obj + " input was:" + version);
	                    	super.attr(ns, name, resourceId, type, obj);
		                }
		                else if(name.equals("versionName")) //versionName
		                {
		                    Log.d(TAG, "Changing Value: " + (String)obj );	
		                    // Locale.ROOT forces a dot separator, so 1.25 is written as "1.25"
		                    // whatever the device locale is.
		                    obj = String.format(Locale.ROOT, "%.2f",version);
	                    	super.attr(ns, name, resourceId, type, obj);
		                }
		                else
		                	super.attr(ns, name, resourceId, type, obj);
		            }
		            
		            public NodeVisitor child(String ns, String name) 
		            {
		    	        Log.d( TAG, "Level 2: " + name );
     
		                NodeVisitor nvRet;
		                if( name.equals("uses-permission") )
		                {
		                	// Counted before the decision, so the first uses-permission node is
		                	// position 1. The decision uses only this position, not the node's
		                	// name attribute. The template must list permissions in the order
		                	// named in the trailing comments below. Nodes past position 47 are
		                	// always kept.
		                	m_permsCount++;
		                	boolean deleteNode = false;
		                	
		                	Log.d( TAG, "m_permsCount  = " + m_permsCount );
		                	Log.d( TAG, "m_noPerms  = " + m_noPerms );
		                	
		                	// Adds a comma on each visit so every listed name can be matched as
		                	// "NAME,". For example, "INTERNET,CAMERA" becomes "INTERNET,CAMERA,"
		                	// on the first visit, so the last entry matches too. Extra commas on
		                	// later visits do not break these substring matches. With no list, the
		                	// value becomes "", then ",", and so on, and it never matches a name.
		                	if( m_noPerms==null ) m_noPerms = "";
		                	else m_noPerms += ",";
		                	
		                	// A node is dropped when its keyword is missing from perms, or when
		                	// its name is in removePermissions. Keywords are plain substrings of
		                	// perms, and one keyword can cover several positions: "Network" keeps
		                	// positions 1 to 3, 27, 29 and 44.
		                	if( m_permsCount==1 && (perms.indexOf("Network")<0 || m_noPerms.indexOf("INTERNET,")>-1) )
		                		deleteNode = true; //INTERNET
		                	else if( m_permsCount==2 && (perms.indexOf("Network")<0 || m_noPerms.indexOf("ACCESS_NETWORK_STATE,")>-1) )
		                		deleteNode = true; //ACCESS_NETWORK_STATE
		                	else if( m_permsCount==3 && (perms.indexOf("Network")<0 || m_noPerms.indexOf("ACCESS_WIFI_STATE,")>-1) )
		                		deleteNode = true; //ACCESS_WIFI_STATE
		                	else if( m_permsCount==4 && (perms.indexOf("Bluetooth")<0 || m_noPerms.indexOf("BLUETOOTH,")>-1) )
		                		deleteNode = true; //BLUETOOTH
		                	else if( m_permsCount==5 && (perms.indexOf("Bluetooth")<0 || m_noPerms.indexOf("BLUETOOTH_ADMIN,")>-1) )
		                		deleteNode = true; //BLUETOOTH_ADMIN
		                	else if( m_permsCount==6 && (perms.indexOf("Camera")<0 || m_noPerms.indexOf("CAMERA,")>-1) )
		                		deleteNode = true; //CAMERA
		                	else if( m_permsCount==7 && (perms.indexOf("Vibrate")<0 || m_noPerms.indexOf("VIBRATE,")>-1) )
		                		deleteNode = true; //VIBRATE
		                	else if( m_permsCount==8 && (perms.indexOf("Storage")<0 || m_noPerms.indexOf("WRITE_EXTERNAL_STORAGE,")>-1) )
		                		deleteNode = true; //WRITE_EXTERNAL_STORAGE
		                	else if( m_permsCount==9 && (perms.indexOf("Storage")<0 || m_noPerms.indexOf("READ_EXTERNAL_STORAGE,")>-1) )
		                		deleteNode = true; //READ_EXTERNAL_STORAGE
		                	else if( m_permsCount==10 && (perms.indexOf("License")<0 || m_noPerms.indexOf("CHECK_LICENSE,")>-1) )
		                		deleteNode = true; //CHECK_LICENSE	                	
		                	else if( m_permsCount==11 && (perms.indexOf("WakeLock")<0 || m_noPerms.indexOf("WAKE_LOCK,")>-1) )
		                		deleteNode = true; //WAKE_LOCK	                	
		                	else if( m_permsCount==12 && (perms.indexOf("Power")<0 || m_noPerms.indexOf("DEVICE_POWER,")>-1) )
	                			deleteNode = true; //DEVICE_POWER		                	
		                	else if( m_permsCount==13 && (perms.indexOf("Camera")<0 || m_noPerms.indexOf("FLASHLIGHT,")>-1) )
		                		deleteNode = true; //FLASHLIGHT	                	
		                	else if( m_permsCount==14 && (perms.indexOf("Shortcut")<0 || m_noPerms.indexOf("INSTALL_SHORTCUT,")>-1) )
		                		deleteNode = true; //INSTALL_SHORTCUT	                	
		                	else if( m_permsCount==15 && (perms.indexOf("Location")<0 || m_noPerms.indexOf("ACCESS_FINE_LOCATION,")>-1) )
		                		deleteNode = true; //ACCESS_FINE_LOCATION	                	
		                	else if( m_permsCount==16 && (perms.indexOf("SMS")<0 || m_noPerms.indexOf("SEND_SMS,")>-1) )
		                		deleteNode = true; //SEND_SMS	                	
		                	else if( m_permsCount==17 && (perms.indexOf("SMS")<0 || m_noPerms.indexOf("RECEIVE_SMS,")>-1) )
		                		deleteNode = true; //RECEIVE_SMS	                	
		                	else if( m_permsCount==18 && (perms.indexOf("Contacts")<0 || m_noPerms.indexOf("READ_CONTACTS,")>-1) )
		                		deleteNode = true; //READ_CONTACTS	                	
		                	else if( m_permsCount==19 && (perms.indexOf("SmartWatch2")<0 || m_noPerms.indexOf("EXTENSION_PERMISSION,")>-1) )
		                		deleteNode = true; //EXTENSION_PERMISSION	                	
		                	else if( m_permsCount==20 && (perms.indexOf("Vending")<0 || m_noPerms.indexOf("BILLING,")>-1) )
		                		deleteNode = true; //BILLING	                	
		                	else if( m_permsCount==21 && (perms.indexOf("Record")<0 || m_noPerms.indexOf("RECORD_AUDIO,")>-1) )
		                		deleteNode = true; //RECORD_AUDIO
		                	else if( m_permsCount==22 && (perms.indexOf("Phone")<0 || m_noPerms.indexOf("CALL_PHONE,")>-1) )
		                		deleteNode = true; //CALL_PHONE
		                	else if( m_permsCount==23 && (perms.indexOf("Phone")<0 || m_noPerms.indexOf("READ_PHONE_STATE,")>-1) )
		                		deleteNode = true; //READ_PHONE_STATE
		                	else if( m_permsCount==24 && (perms.indexOf("Phone")<0 || m_noPerms.indexOf("MODIFY_PHONE_STATE,")>-1) )
		                		deleteNode = true; //MODIFY_PHONE_STATE
		                	else if( m_permsCount==25 && (perms.indexOf("Accounts")<0 || m_noPerms.indexOf("GET_ACCOUNTS,")>-1) )
		                		deleteNode = true; //GET_ACCOUNTS
		                	else if( m_permsCount==26 && (perms.indexOf("Boot")<0 || m_noPerms.indexOf("RECEIVE_BOOT_COMPLETED,")>-1) )
		                		deleteNode = true; //RECEIVE_BOOT_COMPLETED
		                	else if( m_permsCount==27 && (perms.indexOf("Network")<0 || m_noPerms.indexOf("CHANGE_WIFI_STATE,")>-1) )
		                		deleteNode = true; //CHANGE_WIFI_STATE
		                	else if( m_permsCount==28 && (perms.indexOf("Sounds")<0 || m_noPerms.indexOf("MODIFY_AUDIO_SETTINGS,")>-1) )
		                		deleteNode = true; //MODIFY_AUDIO_SETTINGS
		                	else if( m_permsCount==29 && (perms.indexOf("Network")<0 || m_noPerms.indexOf("CHANGE_WIFI_MULTICAST_STATE,")>-1) )
		                		deleteNode = true; //CHANGE_WIFI_MULTICAST_STATE	 		                
		                	else if( m_permsCount==30 && (perms.indexOf("Camera")<0 || m_noPerms.indexOf("RECORD_VIDEO,")>-1) )
		                		deleteNode = true; //RECORD_VIDEO
		                	else if( m_permsCount==31 && (perms.indexOf("Body")<0 || m_noPerms.indexOf("BODY_SENSORS,")>-1) )
		                		deleteNode = true; //BODY_SENSORS	 		                
		                	else if( m_permsCount==32 && (perms.indexOf("Phone")<0 || m_noPerms.indexOf("ACCESS_COARSE_LOCATION,")>-1) )
		                		deleteNode = true; //ACCESS_COARSE_LOCATION	 
		                	else if( m_permsCount==33 && (perms.indexOf("Calendar")<0 || m_noPerms.indexOf("READ_CALENDAR,")>-1) )
		                		deleteNode = true; //READ_CALENDAR
		                	else if( m_permsCount==34 && (perms.indexOf("Calendar")<0 || m_noPerms.indexOf("WRITE_CALENDAR,")>-1) )
		                		deleteNode = true; //WRITE_CALENDAR	 		                
		                	else if( m_permsCount==35 && (perms.indexOf("NFC")<0 || m_noPerms.indexOf("NFC,")>-1) )
		                		deleteNode = true; //NFC
		                	else if( m_permsCount==36 && (perms.indexOf("SysWin")<0 || m_noPerms.indexOf("SYSTEM_ALERT_WINDOW,")>-1) )
		                		deleteNode = true; //SYSTEM_ALERT_WINDOW
		                	else if( m_permsCount==37 && (perms.indexOf("Unlock")<0 || m_noPerms.indexOf("DISABLE_KEYGUARD,")>-1) )
		                		deleteNode = true; //DISABLE_KEYGUARD
		                	else if( m_permsCount==38 && (perms.indexOf("Settings")<0 || m_noPerms.indexOf("WRITE_SETTINGS,")>-1) )
		                		deleteNode = true; //WRITE_SETTINGS
		                	else if( m_permsCount==39 && (perms.indexOf("Wallpaper")<0 || m_noPerms.indexOf("BIND_WALLPAPER,")>-1) )
		                		deleteNode = true; //BIND_WALLPAPER
		                	else if( m_permsCount==40 && (perms.indexOf("Install")<0 || m_noPerms.indexOf("REQUEST_INSTALL_PACKAGES,")>-1) )
		                		deleteNode = true; //REQUEST_INSTALL_PACKAGES
		                	else if( m_permsCount==41 && (perms.indexOf("Service")<0 || m_noPerms.indexOf("FOREGROUND_SERVICE,")>-1) )
		                		deleteNode = true; //FOREGROUND_SERVICE
		                	else if( m_permsCount==42 && (perms.indexOf("Tasks")<0 || m_noPerms.indexOf("REORDER_TASKS,")>-1) )
		                		deleteNode = true; //REORDER_TASKS
		                	else if( m_permsCount==43 && (perms.indexOf("Alarms")<0 || m_noPerms.indexOf("SET_ALARM,")>-1) )
		                		deleteNode = true; //SET_ALARM
		                	else if( m_permsCount==44 && (perms.indexOf("Network")<0 || m_noPerms.indexOf("CHANGE_NETWORK_STATE,")>-1) )
		                		deleteNode = true; //CHANGE_NETWORK_STATE
		                	else if( m_permsCount==45 && (perms.indexOf("MockLoc")<0 || m_noPerms.indexOf("ACCESS_MOCK_LOCATION,")>-1) )
		                		deleteNode = true; //ACCESS_MOCK_LOCATION
		                	else if( m_permsCount==46 && (perms.indexOf("Biometric")<0 || m_noPerms.indexOf("USE_FINGERPRINT,")>-1) )
		                		deleteNode = true; //USE_FINGERPRINT
		                	else if( m_permsCount==47 && (perms.indexOf("Biometric")<0 || m_noPerms.indexOf("USE_BIOMETRIC,")>-1) )
		                		deleteNode = true; //USE_BIOMETRIC
		                	
		                	Log.d( TAG, "Deleting permissions node: " + m_permsCount );
		           
		                	// Returning null omits this permission. Returning a visitor copies it,
		                	// with its attributes, to the writer.
		                	if( deleteNode )
		                		nvRet = null;
		                	else
		                	{
		                		NodeVisitor nvx = super.child(ns, name);
		                		nvRet = new NodeVisitor(nvx)
		                    	{
		                			public void attr(String ns, String name, int resourceId, int type, Object obj) 
		                    		{
		                				Log.d( TAG, "Found attrib: " + name + " type:" + type + " value:" + obj );	
		                				
		                				// The stripped name only feeds the log; the attribute goes
		                				// to the writer unchanged.
		                				String val = (String)obj;
		                				val = val.replace("android.permission.","");
		                				Log.d( TAG, "Value:" + val );
		                				Log.d( TAG, "Perms:" + perms );
		                				
		                				super.attr(ns, name, resourceId, type, obj);
		                			}
		                    	};
		                	}
		                }
		                else if( name.equals("uses-sdk") )
		                {
		                	NodeVisitor nvx = super.child(ns, name);
		                	nvRet = new NodeVisitor(nvx)
		                	{
		                		public void attr(String ns, String name, int resourceId, int type, Object obj) 
			                    {
		                			Log.d( TAG, "uses-sdk attrib: " + name + " type:" + type );	
		                			
		                			// Numeric strings from build.json replace the template values.
		                			// A non-numeric value makes parseInt throw, which aborts the
		                			// whole update, so no output file is written.
		                			if( name.equals("minSdkVersion") )
		                			{
		                				if( m_minSdkVersion!=null )
		                					obj = Integer.parseInt(m_minSdkVersion);
		                			}
		                			else if( name.equals("targetSdkVersion") )
		                			{
		                				if( m_targetSdkVersion!=null )
		                					obj = Integer.parseInt(m_targetSdkVersion);
			                		}
		                			
			                		super.attr(ns, name, resourceId, type, obj);
			                	}
		                	};
		                }
		                else if( name.equals("application") )
		                {
		                	NodeVisitor nv = super.child(ns, name);
		                	
			                nvRet = new NodeVisitor(nv)
			                {
			                    public void attr(String ns, String name, int resourceId, int type, Object obj) 
			                    {
			                		Log.d( TAG, "Found attrib: " + name + " type:" + type );	

			                		// Only the template label text inside the value is replaced,
			                		// so surrounding text is kept.
			                		if( name.equals("label") ) //application label
			                		{
			                			Log.d(TAG, "Replacing Value: " + obj);
			                			String value = (String)obj;
			                			obj = value.replace("DroidScript", appName);
			                			super.attr(ns, name, resourceId, type, obj);
			                		}
			                		else if( name.equals("debuggable") ) //debuggable
			                		{
			                			// parseBoolean turns anything but "true" (any case) into
			                			// false.
			                			if( m_debuggable!=null )
			                				obj = Boolean.parseBoolean(m_debuggable);
			                			super.attr(ns, name, resourceId, type, obj);
			                		}
			                		else
			                			super.attr(ns, name, resourceId, type, obj);
			                    }
			                
			                    public NodeVisitor child(String ns, String name) 
					            {
					    	        Log.d( TAG, "Level 3: " + name );
					                NodeVisitor nvRet;
					    	        
					                // Services are also judged by position: the fifth one is
					                // dropped unless the options contain "notifyservice". Every
					                // other service is copied unchanged.
					                if( name.equals("service") )
					                {
					                	m_serviceCount++;
					                	boolean deleteNode = false;
					                	
					                	//Options are lower-cased by UpdateManifest.
					                	if( m_serviceCount==5 && !options.contains("notifyservice")  )
					                		deleteNode = true;
					                	
					                	Log.d( TAG, "Deleting service node: " + m_serviceCount );
					                	if( deleteNode )
					                		nvRet = null;
					                	else
					                	{
					                		NodeVisitor nv = super.child(ns, name);
					                		nvRet = new NodeVisitor(nv)
					                    	{
					                    	};
					                	}
					                }
					                else if( name.equals("activity") )
					                {
					                	// Counted before its attributes are visited, so the attr
					                	// handler below can tell whether this is the first
					                	// activity.
					                	m_activityCount++;
					                	
					                	NodeVisitor nv = super.child(ns, name);
					                	nvRet = new NodeVisitor(nv)
					                	{
					                		public void attr(String ns, String name, int resourceId,int type,Object obj)
					                		{
							                    Log.d( TAG, "Found attrib: " + name + " type:" + type );	
							                    // The label must be a string exactly equal to the
							                    // template label. Any other label, including one
							                    // that only contains that text, is passed through
							                    // unchanged.
							                    if( name.equals("label") && type==TYPE_STRING && ((String)obj).equals("DroidScript") ) //activity label
							                    {
				                                    Log.d(TAG, "Replacing Value: " + obj);
				                                    String value = (String)obj;
				                                    obj = value.replace("DroidScript", appName);
				                                    super.attr(ns, name, resourceId, type, obj);
				                                }
							                    else if( name.equals("theme") )
				                                {
							                    	if( type==TYPE_REFERENCE )
							                    	{
						                                Log.d(TAG, "Theme Num: " + obj);
						                                // Only the first activity gets a new theme. It gets
						                                // a transparent theme from the app's own resources
						                                // when options contain "transparent", and otherwise
						                                // the framework's no-action-bar theme. Other
						                                // activities keep their reference.
						                                if( m_activityCount==1  ) //Application Activity
						                                {
				                                        	if( options.contains("transparent") )
				                                        		obj = GetResId( m_ctx, "style/Theme.Transparent", "" );
				                                        	else
				                                        		obj = GetResId( m_ctx, "style/Theme.Holo.NoActionBar", "android" );
						                                }
			                                    		super.attr(ns, name, resourceId, type, obj);
							                    	}
							                    	else
				                                    	super.attr(ns, name, resourceId, type, obj);
				                                }							                    
							                    else if( name.equals("windowSoftInputMode") && type==TYPE_INT_HEX )
				                                {
							                    	int adjustPan = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
						                            Log.d(TAG, "windowSoftInputMode: " + obj);
						                            // Only the first activity is forced to adjust-pan
						                            // input mode. Later activities keep their hex value.
						                            super.attr(ns, name, resourceId, type, m_activityCount==1 ? adjustPan : obj);
				                                }
							                    else
				                                	super.attr(ns, name, resourceId, type, obj);
							                    
					                		}
					                		
					                		public NodeVisitor child(String ns,String name)
					                		{
											 	Log.d( TAG, "Level 4: " + name );

											 	NodeVisitor nvRet;
											 	
											 	if( name.equals("intent-filter") )
								                {
								                	// Intent filters are counted across all activities,
								                	// not per activity, so positions refer to the whole
								                	// template. Position 1 is the launcher filter,
								                	// positions 2 to 5 are share and file-type filters,
								                	// positions 6 and 7 react to USB attach, and
								                	// position 8 handles URLs. Filters from position 9
								                	// on are always kept.
								                	m_intentFilterCount++;
								                	m_pathPatternCount = 0;
								                	m_urlCount = m_urlPathCount = 0;
								                	
								                	// The launcher filter survives only when options
								                	// contain "launch" and build.json does not set
								                	// launcher to "false".
								                	if( m_intentFilterCount==1 && (options.indexOf("launch")==-1 || (m_launch!=null && m_launch.equals("false"))) ) //Launch intent
								                		nvRet = null;
								                	else if( (m_intentFilterCount==2 || m_intentFilterCount==3) && options.indexOf("share")==-1 ) //Share intent
								                		nvRet = null;
								                	else if( m_intentFilterCount>=2 && m_intentFilterCount<=5 && !options.contains("share") ) //Filetypes - Share intent
								                		nvRet = null;
								                	else if( m_intentFilterCount>=6 && m_intentFilterCount<=7 && !options.contains("usb") ) //USB Attach
								                		nvRet = null;
								                	else if( m_intentFilterCount==8 && m_url==null ) //Url
								                		nvRet = null;
									                else
									                {
									                	NodeVisitor nv = super.child(ns, name);
									                	nvRet = new NodeVisitor(nv)
											            {
									                		public NodeVisitor child(String ns,String name)
									                		{
															 	NodeVisitor nvRet;
															 	
															 	if( name.equals("category") || name.equals("data") )
															 	{
															 		NodeVisitor nv = super.child(ns, name);
												                	nvRet = new NodeVisitor(nv)
														            {
												                		public void attr(String ns, String name, int resourceId,int type,Object obj)
												                		{												                			
												                			// Every category or data attribute is cast to String
												                			// here. The branches below compare or split these
												                			// values.
												                			String value = (String)obj;
												                			Log.d( TAG, "Found category or data attrib: " + name + " type:" + type );												                													                			
												                			
												                			if( name.equals("name") && m_intentFilterCount==1 && m_homeScreen!=null ) //Home
												                			{
												                				// The template carries a placeholder home category.
												                				// It becomes the real HOME category only in the
												                				// launcher filter, and only when homeScreen is
												                				// "true".
												                				if( value.equals("android.intent.category._HOME") && m_homeScreen.equals("true") )
												                				{
													                				Log.d(TAG, "Replacing Value: " + value);
													                				obj = "android.intent.category.HOME";
												                				}
												                			}
												                			else if( name.equals("pathPattern") && m_intentFilterCount>=2 && m_intentFilterCount<=5 && m_pathPattern!=null ) //FileTypes
												                			{
												                				// Each pathPattern attribute in filters 2 to 5 takes
												                				// the next entry of the comma list. For "a,b", the
												                				// first gets "a", the second "b", and a third keeps
												                				// its template value. The counter resets at each
												                				// filter, so every filter starts again at "a".
												                				String[] pattern = m_pathPattern.split(",",-1);
												                				obj = m_pathPatternCount<pattern.length ? pattern[m_pathPatternCount++] : obj;											    
												                			}
												                			else if( m_intentFilterCount==8 ) //Urls
												                			{
												                				if( name.equals("host") && m_url!=null )
												                				{
												                					// Hosts and path prefixes in the URL filter are
												                					// handed out in order, in the same way as path
												                					// patterns. Each has its own counter, so the nth
												                					// host and the nth prefix come from matching list
												                					// positions.
												                					String[] urls = m_url.split(",",-1);
					 											                	obj = m_urlCount<urls.length ? urls[m_urlCount++] : obj;
												                				}
												                				else if( name.equals("pathPrefix") && m_urlPath!=null )
												                				{
												                					String[] paths = m_urlPath.split(",",-1);
					 											                	obj = m_urlPathCount<paths.length ? paths[m_urlPathCount++] : obj;
												                				}
												                			}
												                			
												                			super.attr(ns, name, resourceId, type, obj);
												                		}
												                	}; 
										                		}
										                		else
										                			nvRet = super.child(ns, name);
										                		return nvRet;
										                	}
											            };
								                   }
								                }
											 	else
											 		nvRet = super.child(ns, name);
											 	return nvRet;
					                		}
					                	};
					                }
					                else
					                	nvRet = super.child(ns, name);
					                return nvRet;
					            }
			                };			                			            
			            }
			            else
			            	nvRet = super.child(ns, name);
		                return nvRet;
		            }			            
		        };
		        return nvRet;
		    }
        });
    
        // Serialization happens only after accept has pushed every kept node into the writer.
        return aw.toByteArray();
    }

    /** Read a file into a bytearray.
    * 
    * @param fileName
    * @return byte[] data.
    * @throws Exception
    */
    private byte[] ReadToBuffer(String fileName) throws Exception
    {
        // A missing file throws FileNotFoundException. ModifyManifest relies on this to treat
        // build.json as optional. The buffer is sized from available() before a single read.
        Log.d(TAG, "Reading file to buffer: " + fileName);
        File f = new File(fileName);
        FileInputStream fileIS = new FileInputStream(f);
        int iSrcFileSize = fileIS.available();
        byte[] buffer = new byte[iSrcFileSize];
        fileIS.read(buffer);
        fileIS.close();
        return buffer;
    }


    /** Write content of bytearray into file.
    * 
    * @param fileName
    * @param buffer
    * @throws Exception
    */
    private void WriteBuffer(String fileName, byte[] buffer) throws Exception
    {
        Log.d(TAG, "Writing buffer to file: " + fileName);
        // try-with-resources closes the stream even when the write fails. An existing file is
        // overwritten.
        try (OutputStream output = new FileOutputStream(fileName))
        {
            output.write(buffer, 0, buffer.length);
            output.flush();
        }
    }
    
	/**
	 * Resolves a resource name such as "style/Theme.Transparent" to its numeric id. With "android"
	 * in the options, the framework package is searched. Otherwise the running package is searched
	 * when its name contains the template package name, and the template package name is searched
	 * when it does not. getIdentifier returns 0 when nothing matches, and that 0 is passed on
	 * unchanged.
	 */
	public static int GetResId( Context ctx, String path, String options )
    {		
		options = options.toLowerCase(Locale.ROOT);
							
		String root = ctx.getPackageName();
		if( options.contains("android") ) root = "android";
		else if( root.indexOf("com.smartphoneremote.androidscriptfree")==-1 ) 
			root = "com.smartphoneremote.androidscriptfree";
					
		int id = ctx.getResources().getIdentifier( root + ":" + path, null, null );
		Log.d( TAG, "GetResId(" + path + ") -> " + id);
        return id;
    }
}
