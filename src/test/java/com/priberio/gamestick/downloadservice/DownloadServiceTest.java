/*
 * Robolectric tests send real file: URLs through DownloadService and check the callbacks it passes
 * on to Recorder. Each test runs the downloader by hand on the intent that was started, then waits
 * for a success or failure callback.
 */
package com.priberio.gamestick.downloadservice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith( RobolectricTestRunner.class )
public class DownloadServiceTest {

	/**
	 * Each callback is recorded as text; success and failure also release the latch, which ends
	 * the wait in Download.
	 */
	static class Recorder implements DownloadService.IDownloadResponse {
		List<String> m_heard = new ArrayList<>( );
		CountDownLatch m_done = new CountDownLatch( 1 );

		public void DownloadProgress( String url, int progress ) { m_heard.add( "progress " + progress ); }
		public void DownloadSuccess( String url, String destination ) { m_heard.add( "success " + destination ); m_done.countDown( ); }
		public void DownloadFailed( String url, String error_message ) { m_heard.add( "failed " + url + " " + error_message ); m_done.countDown( ); }
	}

	List<String> Download( boolean as_package, String url ) throws Exception {
		Application application = RuntimeEnvironment.getApplication( );
		Recorder recorder = new Recorder( );
		DownloadService service = new DownloadService( application, recorder );
		if ( as_package ) {
			service.DownloadPackage( url );
		} else {
			service.DownloadResource( url );
		}
		// Robolectric records started services without running them, so the test fetches the
		// intent and starts the service itself.
		Intent intent = shadowOf( application ).getNextStartedService( );
		Robolectric.buildService( DownloadIntentService.class, intent ).create( ).startCommand( 0, 1 );
		// Gives up after 10 seconds if no success or failure callback arrives.
		assertTrue( recorder.m_done.await( 10, TimeUnit.SECONDS ));
		return recorder.m_heard;
	}

	@Test
	public void SavesPackagesAndResources( ) throws Exception {
		File source = File.createTempFile( "level", ".pak" );
		// With full 8192-byte reads, 20000 bytes report 40, 81 and 100, so "progress 100" is
		// always the entry just before success.
		byte[] bytes = new byte[ 20000 ];
		// A single nonzero byte lets the content check catch shifted or missing data that an
		// all-zero file would hide.
		bytes[ 12345 ] = 7;
		Files.write( source.toPath( ), bytes );
		for ( String folder : new String[] { "packages", "resources" } ) {
			List<String> heard = Download( folder.equals( "packages" ), source.toURI( ).toString( ));
			assertEquals( "progress 100", heard.get( heard.size( ) - 2 ));
			File saved = new File( heard.get( heard.size( ) - 1 ).substring( "success ".length( )));
			// The saved file must sit in the folder named by the action and keep the source file's
			// name.
			assertEquals( folder + "/" + source.getName( ), saved.getParentFile( ).getName( ) + "/" + saved.getName( ));
			assertArrayEquals( bytes, Files.readAllBytes( saved.toPath( )));
		}
	}

	@Test
	public void ReportsFailures( ) throws Exception {
		// An empty string fails when it is parsed as a URL, and a missing file fails when opened.
		// Both fail before any progress, so only one entry is heard, and it begins with the
		// exception's class name.
		for ( String url : new String[] { "", "file:/no/such/file.pak" } ) {
			List<String> heard = Download( false, url );
			assertEquals( 1, heard.size( ));
			assertTrue( heard.get( 0 ), heard.get( 0 ).startsWith( "failed " + url + " java." ));
		}
	}
}
