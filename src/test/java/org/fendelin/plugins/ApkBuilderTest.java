/*
 * Drives ApkBuilder through its Bundle command interface under Robolectric, with a Host object
 * that collects every bundle the plugin sends back through CallScript. Each test gets a fresh
 * plugin from init and builds commands with command(). For UpdateManifest, an optional build.json
 * is first written into a temporary app folder, and the plugin then rewrites the built template
 * into out.xml. The binary output is parsed back by AxmlReader into a tree of Node objects, whose
 * all() and values() helpers let assertions pick elements and attributes in document order.
 */
package org.fendelin.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import pxb.android.axml.AxmlReader;
import pxb.android.axml.AxmlVisitor;
import pxb.android.axml.NodeVisitor;

/** Runs ApkBuilder as the host joins it, on the template that the build makes from stubs/host. */
@RunWith(RobolectricTestRunner.class)
public class ApkBuilderTest
{
	/**
	 * The path is relative to the working directory, so tests must run from the project root after
	 * the build has produced the template.
	 */
	static final String TEMPLATE = "target/template/AndroidManifest.xml";

	/**
	 * Each test gets its own folder, deleted afterward, so one test's out.xml never reaches
	 * another.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	public static class Host
	{
		/**
		 * Bundles are appended in the order they arrive; an empty list means no callback was made.
		 */
		final List<Bundle> replies = new ArrayList<>();
		public void CallScript( Bundle b ) { replies.add( b ); }
	}

	/** Records the elements of a binary XML document and their attributes. */
	static class Node extends NodeVisitor
	{
		/**
		 * The root node uses "" here, so it never matches a real element name.
		 */
		final String name;
		final Map<String,Object> attrs = new HashMap<>();
		final List<Node> children = new ArrayList<>();

		Node( String name ) { this.name = name; }

		/**
		 * Only the local name is kept as the key, so a later attribute of the same name overwrites
		 * an earlier one; obj holds the typed value, such as Integer 23 for minSdkVersion or a
		 * Boolean for debuggable.
		 */
		@Override public void attr( String ns, String name, int resourceId, int type, Object obj ) { attrs.put( name, obj ); }

		@Override public NodeVisitor child( String ns, String name )
		{
			// The returned child becomes the visitor for that element, so the tree is filled while
			// the reader parses.
			Node n = new Node( name );
			children.add( n );
			return n;
		}

		/** Every element with this name below this one, in document order. */
		List<Node> all( String name )
		{
			// The search is depth-first pre-order and excludes this node itself, so results follow
			// document order, which the index-based intent-filter assertions rely on.
			List<Node> found = new ArrayList<>();
			for( Node c : children )
			{
				if( c.name.equals( name ) ) found.add( c );
				found.addAll( c.all( name ) );
			}
			return found;
		}

		List<Object> values( String element, String attr )
		{
			List<Object> v = new ArrayList<>();
			// Elements without the attribute are skipped rather than adding null, so the list only
			// counts elements that carry it.
			for( Node n : all( element ) ) if( n.attrs.containsKey( attr ) ) v.add( n.attrs.get( attr ) );
			return v;
		}
	}

	/**
	 * These fields are recreated by init before every test, so state only carries over between
	 * calls inside one test.
	 */
	Host host;
	ApkBuilder plugin;
	Context ctx;

	@Before
	public void init()
	{
		ctx = RuntimeEnvironment.getApplication();
		host = new Host();
		plugin = new ApkBuilder();
		plugin.Init( ctx, host );
	}

	/**
	 * Params become p1, p2 and so on in order. Only Float and Boolean get typed puts; everything
	 * else is cast to String, so an Integer would throw ClassCastException and numbers must be
	 * written as float literals like 1.17f.
	 */
	static Bundle command( String cmd, Object... params )
	{
		Bundle b = new Bundle();
		b.putString( "cmd", cmd );
		for( int i = 0; i < params.length; i++ )
		{
			Object p = params[i];
			if( p instanceof Float ) b.putFloat( "p" + (i + 1), (Float)p );
			else if( p instanceof Boolean ) b.putBoolean( "p" + (i + 1), (Boolean)p );
			else b.putString( "p" + (i + 1), (String)p );
		}
		return b;
	}

	/** Runs UpdateManifest on the template; buildJson null means no build.json in the app folder. */
	File updateManifest( String perms, String buildJson, String options ) throws Exception
	{
		File appFolder = tmp.newFolder();
		// Written only when buildJson is non-null, as UTF-8, into the folder whose path is sent as
		// p7.
		if( buildJson != null ) Files.write( new File( appFolder, "build.json" ).toPath(), buildJson.getBytes( "UTF-8" ) );
		// Every call writes the same out.xml at the temp root, so a later call overwrites an
		// earlier result; read it before calling again.
		File out = new File( tmp.getRoot(), "out.xml" );
		// The arguments map to p1 through p8: template, output path, package, label, version,
		// permission list, app folder and options. The null return is also asserted for the
		// failing calls, so only the output file shows success.
		assertNull( plugin.CallPlugin( command( "UpdateManifest", TEMPLATE, out.getPath(), "com.my.app", "My App",
				1.17f, perms, appFolder.getPath(), options ) ) );
		return out;
	}

	static Node read( File manifest ) throws Exception
	{
		// The unnamed root holds only the document's top-level elements, so callers reach the
		// manifest through all("manifest").
		Node root = new Node( "" );
		new AxmlReader( Files.readAllBytes( manifest.toPath() ) ).accept( new AxmlVisitor( root ) );
		return root;
	}

	static List<String> permissions( Node root )
	{
		List<String> names = new ArrayList<>();
		// The greedy pattern strips everything up to the last dot, so
		// "android.permission.INTERNET" becomes "INTERNET".
		for( Object v : root.values( "uses-permission", "name" ) ) names.add( ((String)v).replaceAll( ".*\\.", "" ) );
		return names;
	}

	@Test
	public void getVersionAndUnknownOrMissingCommands()
	{
		assertEquals( "1.6", plugin.CallPlugin( command( "GetVersion" ) ) );
		// An unknown command and a bundle with no cmd key both give null rather than throwing.
		assertNull( plugin.CallPlugin( command( "NoSuchCommand" ) ) );
		assertNull( plugin.CallPlugin( new Bundle() ) );
	}

	@Test
	public void myFuncRepliesToTheCallbackNamedBySetOnMyReply()
	{
		// With no callback name set yet, MyFunc sends nothing to the host.
		plugin.CallPlugin( command( "MyFunc", "hello", 1.5f, true ) );
		assertTrue( host.replies.isEmpty() );

		plugin.CallPlugin( command( "SetOnMyReply", "OnReply" ) );
		plugin.CallPlugin( command( "MyFunc", "hello", 1.5f, true ) );
		assertEquals( 1, host.replies.size() );
		Bundle reply = host.replies.get( 0 );
		assertEquals( "OnReply", reply.getString( "cmd" ) );
		// The reply carries transformed inputs: "hello" comes back as "hello world", 1.5 as 21.5,
		// and true as false.
		assertEquals( "hello world", reply.getString( "p1" ) );
		assertEquals( 21.5f, reply.getFloat( "p2" ), 0f );
		assertFalse( reply.getBoolean( "p3", true ) );
	}

	@Test
	public void hostWithoutCallScriptIsLoggedAndNothingThrows()
	{
		ApkBuilder lone = new ApkBuilder();
		// A plain Object has no CallScript method, so Init logs a failure and the later callback
		// fails as well.
		lone.Init( ctx, new Object() );
		lone.CallPlugin( command( "SetOnMyReply", "OnReply" ) );
		assertNull( lone.CallPlugin( command( "MyFunc", "hello", 1.5f, true ) ) );

		List<String> errors = new ArrayList<>();
		for( ShadowLog.LogItem item : ShadowLog.getLogsForTag( ApkBuilder.TAG ) )
			if( item.type == Log.ERROR ) errors.add( item.msg );
		// The exact list fails if any other error is logged under the plugin's tag or if the order
		// changes.
		assertEquals( List.of( "Failed to Initialise plugin!", "Failed to call script function!" ), errors );
	}

	@Test
	public void updateManifestRewritesIdentityAndAppliesBuildJsonAndOptions() throws Exception
	{
		Locale.setDefault( Locale.forLanguageTag( "tr-TR" ) ); // lower-cases "I" to a dotless "ı"
		// Options and permissions mix upper and lower case, so under this locale the assertions
		// pass only if names are compared without locale-dependent case rules.
		Node root = read( updateManifest( "Network,Camera",
				"{ \"manifest\": { \"minSdkVersion\": \"23\", \"targetSdkVersion\": \"33\", \"debuggable\": \"true\","
				+ " \"removePermissions\": \"ACCESS_WIFI_STATE,CAMERA\", \"homeScreen\": \"true\", \"launcher\": \"true\","
				+ " \"pathPattern\": \"a,b\", \"urlHost\": \"h1,h2\", \"urlPathPrefix\": \"/p1,/p2\" } }",
				"Launch,Share,USB,NOTIFYSERVICE,Transparent" ) );

		Node manifest = root.all( "manifest" ).get( 0 );
		assertEquals( "com.my.app", manifest.attrs.get( "package" ) );
		// A version of 1.17 gives a versionCode of 117, which is the version times 100;
		// versionName keeps the text "1.17".
		assertEquals( 117, manifest.attrs.get( "versionCode" ) );
		assertEquals( "1.17", manifest.attrs.get( "versionName" ) );
		assertEquals( List.of( "My App" ), root.values( "application", "label" ) );
		assertEquals( List.of( "My App", "Usb" ), root.values( "activity", "label" ) );

		// The list reflects removePermissions taking out ACCESS_WIFI_STATE and CAMERA, in the
		// order the output document lists them.
		assertEquals( List.of( "INTERNET", "ACCESS_NETWORK_STATE", "FLASHLIGHT", "CHANGE_WIFI_STATE",
				"CHANGE_WIFI_MULTICAST_STATE", "RECORD_VIDEO", "CHANGE_NETWORK_STATE", "POST_NOTIFICATIONS" ), permissions( root ) );
		assertEquals( List.of( 23 ), root.values( "uses-sdk", "minSdkVersion" ) );
		assertEquals( List.of( 33 ), root.values( "uses-sdk", "targetSdkVersion" ) );
		assertEquals( List.of( true ), root.values( "application", "debuggable" ) );

		List<Node> filters = root.all( "intent-filter" );
		// Filters are counted across all activities and services in document order, so indexes 3,
		// 4 and 7 name fixed positions in the template.
		assertEquals( 8, filters.size() );
		assertTrue( filters.get( 0 ).values( "category", "name" ).contains( "android.intent.category.HOME" ) );
		// The pathPattern list "a,b" goes fully into filter 3, while filter 4 keeps only its first
		// entry, "a".
		assertEquals( List.of( "a", "b" ), filters.get( 3 ).values( "data", "pathPattern" ) );
		assertEquals( List.of( "a" ), filters.get( 4 ).values( "data", "pathPattern" ) );
		assertEquals( List.of( "h1", "h2" ), filters.get( 7 ).values( "data", "host" ) );
		assertEquals( List.of( "/p1", "/p2" ), filters.get( 7 ).values( "data", "pathPrefix" ) );
		// Five services are expected here, against the four named in the next test, where
		// NOTIFYSERVICE is absent.
		assertEquals( 5, root.all( "service" ).size() );

		int transparent = ApkBuilder.GetResId( ctx, "style/Theme.Transparent", "" );
		// The Transparent option sets the first activity's theme to the template's own style,
		// which is resolved with "" as the package; the second activity keeps Theme_Light.
		assertEquals( List.of( transparent, android.R.style.Theme_Light ), root.values( "activity", "theme" ) );
		assertEquals( List.of( 0x20, 0x2 ), root.values( "activity", "windowSoftInputMode" ) );
	}

	@Test
	public void updateManifestWithoutBuildJsonKeepsTemplateValuesAndDropsWhatOptionsLeaveOut() throws Exception
	{
		Locale.setDefault( Locale.GERMANY ); // a device locale with a decimal comma
		Node root = read( updateManifest( "network,camera", null, "launch" ) );

		// Under a locale whose decimal separator is a comma, versionName must still read "1.17",
		// so the version is expected to be formatted without using the default locale.
		assertEquals( "1.17", root.all( "manifest" ).get( 0 ).attrs.get( "versionName" ) );
		assertEquals( List.of( "POST_NOTIFICATIONS" ), permissions( root ) );
		// Without build.json, uses-sdk and debuggable keep the template's values: 21, 34 and
		// false.
		assertEquals( List.of( 21 ), root.values( "uses-sdk", "minSdkVersion" ) );
		assertEquals( List.of( 34 ), root.values( "uses-sdk", "targetSdkVersion" ) );
		assertEquals( List.of( false ), root.values( "application", "debuggable" ) );

		List<Node> filters = root.all( "intent-filter" );
		assertEquals( 1, filters.size() );
		// Without homeScreen, the template's "_HOME" category name is left unchanged, unlike the
		// "HOME" seen in the previous test.
		assertTrue( filters.get( 0 ).values( "category", "name" ).contains( "android.intent.category._HOME" ) );
		assertEquals( List.of( ".AppService", ".SyncService", ".MediaService", ".WallpaperService" ),
				root.values( "service", "name" ) );
		// Without Transparent, the first activity keeps Theme_Holo_NoActionBar.
		assertEquals( List.of( android.R.style.Theme_Holo_NoActionBar, android.R.style.Theme_Light ),
				root.values( "activity", "theme" ) );
	}

	@Test
	public void updateManifestDropsTheLaunchFilterWithoutLaunchOrWithLauncherFalse() throws Exception
	{
		// Leaving out "launch", or setting launcher to "false", must both leave only these two USB
		// actions.
		List<Object> usbOnly = List.of( "android.hardware.usb.action.USB_DEVICE_ATTACHED", "android.hardware.usb.action.USB_ACCESSORY_ATTACHED" );
		assertEquals( usbOnly, read( updateManifest( "", null, "usb" ) ).values( "action", "name" ) );
		// The plug-in object is reused: the earlier build must not shift what this one drops.
		assertEquals( usbOnly, read( updateManifest( "", "{ \"manifest\": { \"launcher\": \"false\" } }", "launch,usb" ) )
				.values( "action", "name" ) );
	}

	@Test
	public void updateManifestErrorsLeaveNoOutput() throws Exception
	{
		// A null options parameter is enough to make the call write nothing.
		assertFalse( updateManifest( "Network", null, null ).exists() );
		// A non-numeric minSdkVersion in build.json also stops the output from being written.
		assertFalse( updateManifest( "Network", "{ \"manifest\": { \"minSdkVersion\": \"new\" } }", "" ).exists() );

		// The template path points to a file that does not exist, and no output is expected
		// either.
		File out = new File( tmp.getRoot(), "missing-input.xml" );
		plugin.CallPlugin( command( "UpdateManifest", new File( tmp.getRoot(), "none.xml" ).getPath(), out.getPath(),
				"com.my.app", "My App", 1f, "Network", tmp.getRoot().getPath(), "" ) );
		assertFalse( out.exists() );
	}

	@Test
	public void getResIdResolvesInFrameworkOrTemplatePackage()
	{
		// Passing "Android" as the package selects framework resources.
		assertEquals( android.R.style.Theme_Holo_NoActionBar, ApkBuilder.GetResId( ctx, "style/Theme.Holo.NoActionBar", "Android" ) );

		int transparent = ApkBuilder.GetResId( ctx, "style/Theme.Transparent", "" );
		// Android gives an app's own resources the package id 0x7f in the top byte, so this checks
		// that the style comes from the template package.
		assertEquals( 0x7f, transparent >>> 24 );
		Context otherApp = new ContextWrapper( ctx ) { @Override public String getPackageName() { return "com.other.app"; } };
		// The result must not change with the context's package name.
		assertEquals( transparent, ApkBuilder.GetResId( otherApp, "style/Theme.Transparent", "" ) );

		// An unknown name gives 0 rather than an exception.
		assertEquals( 0, ApkBuilder.GetResId( ctx, "style/NoSuchStyle", "" ) );
	}
}
