package com.ixronix.ul;

import android.os.Looper;

import com.ixronix.ul.debug.ULLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

/**
 * UDP control channel to a networked DAQ device (connection code and MAC queries). The socket is
 * bound to the given local interface and connected to the device's discovery port. Network work
 * never runs on the Android main thread.
 */
class NetUdpSocket {

	private static final String TAG = "UL->" + NetUdpSocket.class.getSimpleName();

	private DatagramSocket mUdpSkt = null;
	private ErrorInfo mError;

	/**
	 * The socket may be created on a worker thread; if that fails, mUdpSkt stays null and
	 * isConnected reports false.
	 */
	NetUdpSocket(final InterfaceAddress ifcAddr, final InetAddress devIpAddr, final int port){
		runOffMainThread(new Runnable(){
			@Override
			public void run(){
				try {
					// Local port 0 lets the system pick any free port on that interface.
					mUdpSkt = new DatagramSocket(0, ifcAddr.getAddress());
					mUdpSkt.connect(devIpAddr, port);
				} catch (IOException e) {
					e.printStackTrace();
					release();
				}
			}
		});
	}

	boolean isConnected(){
		return (mUdpSkt != null) && mUdpSkt.isConnected();
	}

	void release(){
		if(mUdpSkt != null){
			mUdpSkt.close();
		}
		mUdpSkt = null;
	}

	/**
	 * Sends the bytes 0..position() of sendBuf and waits up to timeout ms for one reply, which is
	 * written to receiveBuf's backing array from index 0.
	 */
	synchronized ErrorInfo query(final ByteBuffer sendBuf, final ByteBuffer receiveBuf, final int timeout){
		ULLog.d(TAG, "query<-----");
		// Reset first, because the task writes its result here and it is read after the task
		// returns.
		mError = ErrorInfo.NOERROR;
		if(!isConnected()){
			return ErrorInfo.NETCONNECTIONFAILED;
		}
		// Copied to a final local so the Runnable can use it, even if release later nulls the
		// field.
		final DatagramSocket udpSkt = mUdpSkt;
		runOffMainThread(new Runnable(){
			@Override
			public void run(){
				try {
					udpSkt.setSoTimeout(timeout);
					// Only position() bytes are sent, so a flipped buffer, with position 0, would
					// send an empty datagram.
					udpSkt.send(new DatagramPacket(sendBuf.array(), sendBuf.position()));
					// The reply length is not returned, and bytes past the reply keep their
					// earlier content.
					udpSkt.receive(new DatagramPacket(receiveBuf.array(), receiveBuf.capacity()));
				} catch (SocketTimeoutException e) {
					ULLog.d(TAG, "Wait timed out!!!");
					mError = ErrorInfo.NETTIMEOUT;
				} catch (IOException e) {
					e.printStackTrace();
					mError = ErrorInfo.NETCONNECTIONFAILED;
				}
			}
		});
		ULLog.d(TAG, "query----->");
		// Read after the task has run inline or its thread was joined.
		return mError;
	}

	/**
	 * Runs the task here, or on a joined worker thread when called on the main thread, where
	 * network calls throw NetworkOnMainThreadException.
	 */
	private static void runOffMainThread(Runnable task){
		// Off the main thread the task runs inline, so query blocks its caller for up to the
		// timeout.
		if(Looper.myLooper() != Looper.getMainLooper()){
			task.run();
		}else{
			Thread thread = new Thread(task);
			thread.start();
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
