/*
 * Runs ApkBuilder the way a host does, with itself as the callback target, turning each inner JSON
 * array of the send property into one command Bundle and printing what CallPlugin returns and any
 * bundle sent back.
 */
package org.fendelin.plugins;

import android.os.Bundle;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Stand-in for the host app, which is not rebuilt here: it loads ApkBuilder as the host does and
 * sends it the commands given in the system property "send", a JSON array of arrays holding the
 * cmd, then p1..p8 (a JSON null leaves that key out). Run it with: mvn -B test -Dtest=HostExample -Dsend='[["GetVersion"]]'
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample
{
	public void CallScript( Bundle b )
	{
		System.out.println( "CallScript: " + b );
	}

	@Test
	public void run() throws Exception
	{
		// Robolectric's captured Log output goes to stdout, so plugin log lines appear next to
		// these prints.
		ShadowLog.stream = System.out;
		ApkBuilder plugin = new ApkBuilder();
		plugin.Init( RuntimeEnvironment.getApplication(), this );

		// Without the property, the default empty array sends nothing.
		JSONArray commands = new JSONArray( System.getProperty( "send", "[]" ) );
		for( int i = 0; i < commands.length(); i++ )
		{
			JSONArray command = commands.getJSONArray( i );
			Bundle b = new Bundle();
			for( int p = 0; p < command.length(); p++ )
			{
				String key = p == 0 ? "cmd" : "p" + p;
				Object value = command.get( p );
				if( value instanceof String ) b.putString( key, (String)value );
				else if( value instanceof Boolean ) b.putBoolean( key, (Boolean)value );
				else if( value instanceof Number ) b.putFloat( key, ((Number)value).floatValue() );
			}
			System.out.println( "CallPlugin(" + command + ") returned: " + plugin.CallPlugin( b ) );
		}
	}
}
