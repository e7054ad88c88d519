/*
 * Asks a component in the app's own package to download a URL and turns its replies into progress,
 * success or failure callbacks. The constructor starts a thread with its own Looper and blocks
 * until that thread has built a Messenger. Each request Intent carries that Messenger so the
 * handling component can send replies back. Replies are handled on the looper thread, not the
 * caller's, where a numeric id in the message bundle selects the callback.
 */
package com.priberio.gamestick.downloadservice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

public class DownloadService {

	public interface IDownloadResponse {
		public void DownloadProgress( String url, int progress );
		public void DownloadSuccess( String url, String destination );
		public void DownloadFailed( String url, String error_message );
	}
	
	//----------------------------------------------------------------------------------------------
	// This handler runs on the thread within LooperThread and forwards messages from the service
	//----------------------------------------------------------------------------------------------
	
	class ResponseHandler extends Handler {
		
		IDownloadResponse m_response;
		
		public ResponseHandler( IDownloadResponse response ) {
			m_response = response;
		}
	    
		@Override
        public void handleMessage( Message msg ) {
            Bundle b = msg.getData();
             
            // Ids 0, 1 and 2 select progress, success and failure; any other id is dropped without
            // a callback. Success reads "destination" while failure reads "message".
            switch ( b.getInt( "id" )) {
                case 0:
                	m_response.DownloadProgress( b.getString( "url" ), b.getInt( "progress" ));
                    break;
                case 1:
                	m_response.DownloadSuccess( b.getString( "url" ), b.getString( "destination" ));
                    break;
                case 2:
                	m_response.DownloadFailed( b.getString( "url" ), b.getString( "message" ));
                    break;
            }
        } 
 	}
	
	//----------------------------------------------------------------------------------------------
	// This thread runs a looper and creates the handler that will in turn forward messages to a callback
	//----------------------------------------------------------------------------------------------
	
	class LooperThread extends Thread {
		
		Messenger 		m_messenger;
		IDownloadResponse 	m_response;
		/**
		 * Set while holding m_lock, so the constructor's wait loop sees it.
		 */
		boolean			m_ready = false;
		
		public LooperThread( IDownloadResponse response ) {
			m_response = response;
		}
		
	    public void run() {
	        Looper.prepare();
	        // Built after Looper.prepare so the handler attaches to this thread's looper, and
	        // before m_ready is set so GetMessenger never returns null once the constructor has
	        // returned.
	        m_messenger = new Messenger( new ResponseHandler ( m_response ) );
	        synchronized( m_lock ) {
	        	m_ready = true;
	        	m_lock.notifyAll();
	        }
	        // Blocks for the rest of the thread's life, dispatching replies.
	        Looper.loop();
	    }
	    
	    public Messenger GetMessenger( ) {
	    	return m_messenger;
	    }
	    
	    public boolean Ready( ) {
	    	return m_ready;
	    }
	}
	
	//----------------------------------------------------------------------------------------------
	
	Context			m_application_context;
	LooperThread	m_thread;
	Object			m_lock = new Object( );
	
	public DownloadService( Context application_context, IDownloadResponse response ) {
		m_application_context = application_context;
		// We create a thread which creates a Looper (and a MessageQueue) and a handler forwarding to the callback
		m_thread = new LooperThread( response );
		m_thread.start( );
		// Lets block until the thread has created its messenger
		synchronized( m_lock ) {
			// Rechecking Ready after every wake means neither a spurious wakeup nor an interrupt,
			// which is only logged, can end the wait early.
			while ( !m_thread.Ready( )) {
				try {
					m_lock.wait( );
				} catch ( InterruptedException e) {
					Log.d( "GameStick", "Interrupted exception: " + e );
				}
			}
		}
	}
	
	public void DownloadPackage( String url ) {
		RequestDownload( url, "com.priberio.gamestick.downloadservice.DOWNLOAD_PACKAGE_INTENT" );
	}
	
	public void DownloadResource( String url ) {
		RequestDownload( url, "com.priberio.gamestick.downloadservice.DOWNLOAD_RESOURCE_INTENT" );
	}
	
	void RequestDownload( String url, String action ) {
        Intent intent = new Intent( action );
        // Limits delivery to components in this application's package.
        intent.setPackage( m_application_context.getPackageName( ));
        intent.putExtra( "url", url );
        // The Messenger is Parcelable, so it travels with the intent as the reply channel.
        intent.putExtra( "response", m_thread.GetMessenger( ));
        m_application_context.startService( intent );
	}
	
}
