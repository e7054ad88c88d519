/*
 * Downloads one URL per intent into the app's files folder and answers over the Messenger passed
 * in the "response" extra. Each message's bundle carries an "id" and the "url". Id 0 carries
 * "progress" as an int percentage, 1 carries "destination" as the saved path, and 2 carries
 * "message" as the exception text. Progress only goes out while bytes are copied, so a request
 * fails before any progress if the URL or connection is bad.
 */
package com.priberio.gamestick.downloadservice;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Answers DownloadService: saves each URL into the app's files folder, packages/ or resources/,
 * one after another, and reports to the request's Messenger as ResponseHandler reads it.
 */
public class DownloadIntentService extends IntentService {

	public DownloadIntentService( ) {
		super( "DownloadIntentService" );
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		String url = intent.getStringExtra( "url" );
		Messenger messenger = intent.getParcelableExtra( "response" );
		// Only the package action selects packages; any other action, including null, falls back
		// to resources.
		String folder = "com.priberio.gamestick.downloadservice.DOWNLOAD_PACKAGE_INTENT".equals( intent.getAction( )) ? "packages" : "resources";
		try {
			URL source = new URL( url );
			URLConnection connection = source.openConnection( );
			// An unknown length is -1, which sends no progress in the loop and can never trip the
			// short-read check below.
			long length = connection.getContentLengthLong( );
			String path = source.getPath( );
			// The file is named after the last path segment, so "/a/b/level.pak" saves as
			// level.pak and replaces any earlier file of that name.
			File file = new File( new File( getFilesDir( ), folder ), path.substring( path.lastIndexOf( '/' ) + 1 ));
			file.getParentFile( ).mkdirs( );
			int progress = -1;
			long done = 0;
			byte[] buffer = new byte[ 8192 ];
			try ( InputStream in = connection.getInputStream( ); OutputStream out = new FileOutputStream( file )) {
				for ( int n; ( n = in.read( buffer )) > 0; ) {
					out.write( buffer, 0, n );
					done += n;
					// A message goes out only when the whole percentage rises; with length 20000
					// and an 8192-byte read, 819200 / 20000 gives 40.
					if ( length > 0 && done * 100 / length > progress ) {
						progress = ( int ) ( done * 100 / length );
						Send( messenger, 0, url, "progress", progress );
					}
				}
			}
			// A stream that ends early fails the request even though the partial file stays on
			// disk.
			if ( done < length ) {
				throw new IOException( "Ended after " + done + " of " + length + " bytes" );
			}
			// This covers an unknown length, so the receiver always sees 100 before success.
			if ( progress != 100 ) {
				Send( messenger, 0, url, "progress", 100 );
			}
			Send( messenger, 1, url, "destination", file.getAbsolutePath( ));
		} catch ( IOException e ) {
			// A malformed URL is also an IOException, so it arrives here as an id 2 message.
			Send( messenger, 2, url, "message", e.toString( ));
		}
	}

	void Send( Messenger messenger, int id, String url, String key, Object value ) {
		Bundle b = new Bundle( );
		b.putInt( "id", id );
		b.putString( "url", url );
		// Integers are stored as ints, and every other value is cast to String.
		if ( value instanceof Integer ) {
			b.putInt( key, ( Integer ) value );
		} else {
			b.putString( key, ( String ) value );
		}
		Message msg = Message.obtain( );
		msg.setData( b );
		try {
			messenger.send( msg );
		} catch ( RemoteException e ) {
			// A receiver that has gone away is only logged; the download result is dropped.
			Log.d( "GameStick", "Could not answer: " + e );
		}
	}
}
