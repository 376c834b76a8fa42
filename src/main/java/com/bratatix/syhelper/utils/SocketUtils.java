/*
 * Adapts the java_websocket WebSocketClient to SocketManager: text frames go to onReceiveMessage
 * and close events go to onCloseSocket, while open and error events are only logged. Only the
 * three-argument constructor sets the manager. Clients built through the other constructors log
 * events but forward nothing.
 */
package com.bratatix.syhelper.utils;

import com.bratatix.syhelper.controller.SocketManager;

import java.net.URI;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;

public class SocketUtils extends WebSocketClient
{
    private SocketManager _socketManager = null;
	
    public SocketUtils(URI serverUri)
	{
		super(serverUri);
	}

    public SocketUtils(URI serverUri,Draft draft)
	{
		super(serverUri,draft);
	}
    
    public SocketUtils(URI serverUri,Draft draft,SocketManager socketManager)
	{
		super(serverUri,draft);
		_socketManager = socketManager;
	}
    
	public SocketUtils(URI serverUri,Draft draft,Map<String,String> httpHeaders,int connectTimeout)
	{
		super(serverUri,draft,httpHeaders,connectTimeout);
	}
	
	@Override
	public void onOpen(ServerHandshake handshakedata)
	{
		SYLog.v("devtester", "----------------------------- >>>> SocketUtils onOpen!");
	}
	
	@Override
	public void onMessage(String message)
	{
		SYLog.v("devtester", "----------------------------- >>>> SocketUtils onMessage = " + message);
		
		// The manager is null when any constructor other than the three-argument one was used.
		if(_socketManager != null)
		{
			_socketManager.onReceiveMessage(message);
		}
	}
	
	@Override
	public void onClose(int code, String reason, boolean remote)
	{
		SYLog.v("devtester", "----------------------------- >>>> SocketUtils onClose!");
		
		if(_socketManager != null)
		{
			// This fires for both local and remote closes; the manager's _isRunning flag decides
			// whether a new connection is opened.
			_socketManager.onCloseSocket();
		}
	}

	@Override
	public void onError(Exception ex)
	{
		SYLog.v("devtester", "----------------------------- >>>> SocketUtils onError!");
	}
 	
}
