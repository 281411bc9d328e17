/*
 * Opens and reads a second TCP connection that carries scan data from the device. connect makes up
 * to two attempts, each asking the device object whether its side of the data socket is ready. If
 * it is not, both ends are closed and the code waits 250 ms before the next attempt. readData
 * performs blocking reads into the caller's buffer, limited by setSocketTimeout, and evens out odd
 * byte counts for 16-bit samples. release and stopReading set mStopReading so that read errors
 * caused by shutting down are not reported.
 */
package com.ixronix.ul;

import com.ixronix.ul.debug.ULLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

class NetTcpDataSocket
{
   private static final String TAG = "UL->" + NetTcpDataSocket.class.getSimpleName();
   
   NetDaqDevice mDaqDevice;
   
   // socket connection properties
   InterfaceAddress mIfcAddr;
   InetAddress mDevIpAddr;
   int mScanDataPort;
   int mConnectionTimeout;
   
   // socket variables
   Socket mTcpSkt = null;
   ErrorInfo mConnectionError;

   InputStream mInStream = null;
   OutputStream mOutStream = null;
   boolean mSocketConnected = false;
   
   boolean mStopReading; // use to interrupt in stream process during release
   
   byte mCmd;
   ByteBuffer mSendBuf;
   ByteBuffer mReceiveBuf;
   LongRef mStatus;
   int mTimeout;
   
   ErrorInfo mError;

   NetTcpDataSocket( NetDaqDevice daqDevice,
         InterfaceAddress ifcAddr, InetAddress devIpAddr, int scanDataPort, int connectionTimeout )
   {
      mDaqDevice = daqDevice;
      mIfcAddr = ifcAddr;
      mDevIpAddr = devIpAddr;
      mScanDataPort = scanDataPort;
      mConnectionTimeout = connectionTimeout;

      mTcpSkt = null;
      
      mConnectionError = ErrorInfo.NOERROR;
      
      mError = ErrorInfo.NOERROR;
   }
   
   /**
    * Returns true only when a connection is made and the device confirms its data socket is ready.
    */
   boolean connect()
   {
      return openDataSocket();
   }

   public boolean isConnected()
   {
      return mTcpSkt == null ? false : mSocketConnected;
   }
   
   /**
    * Sets mStopReading before closing, so a readData blocked on the stream fails quietly with
    * NOERROR rather than reporting DATASOCKETCONNECTIONFAILED.
    */
   synchronized void release()
   {
      ULLog.d(TAG, "release<-----" );
      mStopReading = true;
      try
      {
         if( mInStream != null )
            mInStream.close();
         
         if( mOutStream != null )
            mOutStream.close();
         
         if( mTcpSkt != null )
         {
            ULLog.d(TAG, "closing data socket" );
            mTcpSkt.close();
            mTcpSkt = null;
         }
      }
      catch( IOException e)
      {
         e.printStackTrace();
      }
      
      mSocketConnected = false;
      ULLog.d(TAG, "release----->" );
   }
   
   /**
    * Only raises the flag without closing anything. Any read error after this returns NOERROR.
    */
   void stopReading()
   {
      mStopReading = true;
   }
   
   ErrorInfo getConnectionError()
   {
      return mConnectionError;
   }
   
   /**
    * Unlike the command socket, this connects on the calling thread. A failure leaves
    * DATASOCKETCONNECTIONFAILED in mConnectionError.
    */
   private void establishDataSocketConnection()
   {
      ULLog.d(TAG, "establishDataSocketConnection<-----" );
      
      // Create InetSocketAddress with source interface address to bind
      //  outgoing traffic over that particular interface.
      InetSocketAddress localAddr = new InetSocketAddress( mIfcAddr.getAddress(), 0 );
      InetSocketAddress remoteAddr = new InetSocketAddress( mDevIpAddr, mScanDataPort );

      try
      {
         mTcpSkt = new Socket();
         mTcpSkt.bind( localAddr );
               
         // Set linger timeout to prevent 'Time-wait' socket condition from
         // preventing socket to be re-created.
         mTcpSkt.setSoLinger(true, 0);
         
         // Connect to the device.
         mTcpSkt.connect( remoteAddr, mConnectionTimeout );
         
         mInStream = mTcpSkt.getInputStream();
         mOutStream = mTcpSkt.getOutputStream();

         mTcpSkt.setKeepAlive( true );
         
         mStopReading = false;
         if( mTcpSkt.isConnected() && mInStream != null && mOutStream != null )
         {
            mSocketConnected = true;
         }
      }
      catch( IOException e )
      {
         if( e instanceof SocketTimeoutException)
            ULLog.d(TAG, "##### Connection timedout!!!!");
         e.printStackTrace();
      }
      
      if( mSocketConnected == false )
      {
         mConnectionError = ErrorInfo.DATASOCKETCONNECTIONFAILED;
      }
      ULLog.d(TAG, "establishDataSocketConnection----->" );
   }

   /**
    * Example: the first attempt connects but the device is not ready. Both ends are closed, and
    * after 250 ms a second attempt runs. If that is not ready either, the method returns false. A
    * failed connect is retried without the pause.
    */
   private boolean openDataSocket()
   {
      boolean openned = false;
      int retry;
      for( retry=0; retry < 2 ; retry++ )
      {
         establishDataSocketConnection();
         
         if( mSocketConnected )
         {
            // If the device side is not ready, close it there and retry.
            openned = mDaqDevice.isDataSocketReady();
            if( openned )
            {
               ULLog.d(TAG, "DataSocket is ready" );
               break;
            }
            else
            {
               release();
               mDaqDevice.closeDataSocketFromDevice();

               // Wait a moment
               try
               {
                  Thread.sleep( 250 );
               }
               catch( InterruptedException e )
               {
                  e.printStackTrace();
               }
            }
         }
      }
      
      return openned;
   }
   
   /**
    * Sets SO_TIMEOUT in milliseconds for later blocking reads, with 0 meaning wait forever. The
    * call does nothing before a socket exists.
    */
   void setSocketTimeout( int timeout )
   {
      try
      {
         if( mTcpSkt != null )
            mTcpSkt.setSoTimeout( timeout );
      }
      catch( SocketException e )
      {
         e.printStackTrace();
      }
   }
   
   /**
    * Fills the buffer from index 0 of its backing array, ignoring its position, and then sets the
    * position to the byte count. Example: a read of 1023 bytes is followed by a one-byte read into
    * index 1023, so the position becomes 1024.
    */
   ErrorInfo readData( ByteBuffer dataBuf )
   {
      ErrorInfo err = ErrorInfo.NOERROR;
      
      int bytesReceived = 0;
      int singleDataToReceive = 0;
      
      try
      {
         bytesReceived = mInStream.read( dataBuf.array(), 0, dataBuf.array().length  );
         // End of stream: the device closed the connection.
         if( bytesReceived < 0 )
            throw new IOException( "Data socket closed by the device" );
         
         if( bytesReceived % 2 != 0 )
         {
            // Odd number is not accepted for sample data that is 16 bit.
            ULLog.d(TAG, "odd number of bytes received, Reading one more byte" );
            
            singleDataToReceive = mInStream.read( dataBuf.array(), bytesReceived, 1  );
            ULLog.d(TAG, "Single byte data : " + singleDataToReceive );
         }
         ULLog.d(TAG, "Number of bytes received: " + (bytesReceived + singleDataToReceive) );
         ((Buffer) dataBuf).position( bytesReceived + singleDataToReceive );
      }
      catch( IOException e )
      {
         // Every read error marks the socket disconnected, but while stopping the error is
         // swallowed and NOERROR is returned.
         mSocketConnected = false;
         if( mStopReading == false )
         {
             if( e instanceof SocketTimeoutException)
             {
                err = ErrorInfo.NETTIMEOUT;
                ULLog.d(TAG, "Wait timed out!!!!" );
             }
             else
             {
                err = ErrorInfo.DATASOCKETCONNECTIONFAILED;
                e.printStackTrace();
             }
         }
      }
      return err;
   }
}
