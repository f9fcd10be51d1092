/*
 * Runs one TCP connection for the game side, which names it by the int handle registered in
 * sockets at construction. connect starts a thread in run that opens the socket, posts CONNECT,
 * then reads into pooled 1024-byte buffers and posts READ events until end of stream, an error or
 * close. Events reach haxeOnTCPSocketEvent through postAsyncEvent, which then returns the buffer
 * to the pool. Writes are copied, queued and sent by writeRunnable on the thread pool.
 */
package com.dorrovan.digiplay;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class TCPSocket implements Runnable {
	String host;
	int port, thiz;
	Socket socket;
	InputStream in;
	OutputStream out;
	boolean closed, closedByConnection, connected;
	int eventGetPtr, eventPutPtr;
	static ConcurrentHashMap<Integer, TCPSocket> sockets = new ConcurrentHashMap<Integer, TCPSocket>();

	static final int CONNECT = 0;
	static final int DISCONNECT = 1;
	static final int READ = 2;
	/**
	 * Shared by every socket, so buffers freed by one connection are reused by others.
	 */
	static List<byte[]> bufferPool = new ArrayList<byte[]>();
	
	public TCPSocket(int thiz) {
		this.thiz = thiz;
		sockets.put(thiz, this);
	}
	
	public void connect(String host, int port) {
		try {
			this.host = host;
			this.port = port;
			new Thread(this).start();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void close() {
		// Removing the handle first lets run see a caller's close and skip the DISCONNECT event.
		sockets.remove(thiz);
		closed = true;
		
		try {
			socket.close();
		}catch (Exception e) {
		}
		
		try {
			in.close();
		}catch (Exception e) {
		}
		
		try {
			out.close();
		}catch (Exception e) {
		}
	}
	
	List<byte[]> writeBuffers = new ArrayList<byte[]>();
	/**
	 * Sends queued buffers in FIFO order and returns once the queue is empty; each write schedules
	 * it again, and one run sends at a time.
	 */
	Runnable writeRunnable =new Runnable() {
		@Override
		public synchronized void run() {
			while(!closed) {
				byte[] buffer;
				synchronized (writeBuffers) {
					if(writeBuffers.isEmpty()){
						return;
					}else {
						buffer = writeBuffers.remove(0);
					}
				}
				if(buffer == null) {
					return;
				} else  {
					try {
						out.write(buffer);
						out.flush();
					}catch (Exception e) {
					}
				}
		 	}
		}
	};
	
	public void write(byte[] buffer, int length) {
		if(closed) {
			return;
		}
		if(length == 0) {
			return;
		}
		// Copies the bytes, so the caller may reuse its buffer as soon as this returns.
		byte[] buf = new byte[length];
		System.arraycopy(buffer, 0, buf, 0, length);
		synchronized (writeBuffers) {
			writeBuffers.add(buf);
		}
		// Each write submits the runnable; since its run is synchronized, extra submissions wait,
		// then find the queue empty and return.
		GameActivity.threadPool.execute(writeRunnable);
	}
	
	public void run() {
		try {
			socket = new Socket(host, port);
			socket.setKeepAlive(true);
			// A read that waits 30 seconds throws, which is caught below, so 30 seconds of silence
			// ends the connection with DISCONNECT.
			socket.setSoTimeout(30 * 1000);
			socket.setTcpNoDelay(true);
			in = socket.getInputStream();
			out = socket.getOutputStream();
			postEvent(CONNECT, null, 0);
			while(!closed) {
				byte[] buffer = getBuffer();
				int readed = in.read(buffer);
				// read returns -1 at end of stream; that buffer goes straight back to the pool.
				if (readed <= 0) {
					releaseBuffer(buffer);
					break;
				} else {
					postEvent(READ, buffer, readed);
				}
			}
		} catch (Exception e) {
			Log.e("TcpSocket", "exception", e);
		}
		// DISCONNECT is posted only when the peer, a timeout or an error ended the connection, not
		// after close.
		if(!closed && sockets.containsKey(thiz)) {
			closedByConnection = true;
			postEvent(DISCONNECT, null, 0);
		}
		close();
	}
	
	void postEvent(final int type, final byte[] buffer, final int length) {
		if(closed) {
			return;
		}
		GameActivity.I.postAsyncEvent(new AsyncEvent() {
			public void handleAsync() {
				try {
					GameActivity.haxeOnTCPSocketEvent(thiz, type, buffer, length);
				} catch (Exception e) {
					Log.e("TCPSocket", "exception", e);
				}
				// The buffer goes back to the pool once the handler returns, so the handler must
				// copy any bytes it keeps.
				if(buffer != null) {
					releaseBuffer(buffer);
				}
			}
		});
	}
	
	static byte[] getBuffer() {
		synchronized (bufferPool) {
			if(bufferPool.isEmpty()) {
				return new byte[1024];
			}else {
				return bufferPool.remove(0);
			}
		}
	}
	
	static void releaseBuffer(byte[] buffer) {
		if(buffer == null) {
			return;
		}
		synchronized (bufferPool) {
			bufferPool.add(buffer);
		}
	}
	
	public static TCPSocket getByThiz(int thiz) {
		return sockets.get(thiz);
	}
}
