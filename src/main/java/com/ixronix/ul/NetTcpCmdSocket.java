/*
 * Carries command frames to and from a networked DAQ device over one TCP connection, and also
 * sends unframed data on it. The constructor asks the device object to send a connection code,
 * then opens the socket on a helper thread bound to the given local interface. query and sendData
 * take turns on mQueryLock. When called on the Android main looper they run the work on a worker
 * thread and join it, so the network calls happen off the main thread. submitQuery builds a frame
 * with sendFrame, checks the reply through receiveFrame and receive, and on a malformed reply
 * drains pending input and tries once more. A dropped link is reopened by send before the next
 * write, and mClosingSocket, set by release, ends the polling loops.
 */
package com.ixronix.ul;

import android.os.Looper;

import com.ixronix.ul.debug.ULLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

class NetTcpCmdSocket
{
   private static final String TAG = "UL->" + NetTcpCmdSocket.class.getSimpleName();
   
   /**
    * Byte offsets in a frame: start byte at 0, command at 1, frame ID at 2, status at 3, a 16-bit
    * data count at 4 and 5, and data from 6.
    */
   static final private byte CMD_INDEX = 1;
   static final private byte FRAME_ID_INDEX = 2;
   static final private byte STATUS_INDEX = 3;
   static final private byte COUNT_INDEX = 4;
   static final private byte DATA_INDEX = 6;
   static final private byte FRAME_START = (byte)0xDB;
   /**
    * Six header bytes plus the trailing checksum byte, so a frame with n data bytes is 7 + n bytes
    * long.
    */
   private static final int FRAME_HEADER_SIZE = 7;
   
   NetDaqDevice mDaqDevice;

   // socket connection properties
   InterfaceAddress mIfcAddr;
   InetAddress mDevIpAddr;
   int mDevPort;
   int mConnectionTimeout;
   
   // socket variables
   Socket mTcpSkt = null;
   ErrorInfo mConnectionError;

   InputStream mInStream = null;
   OutputStream mOutStream = null;
   boolean mSocketConnected = false;
   /**
    * Volatile because the wait loops in receive and clearSocketInputQueue read it on a worker
    * thread while release sets it from another thread.
    */
   volatile boolean mClosingSocket;
   
   // "query" properties
   byte mCmd;
   /**
    * Copies of the query arguments. They are written under mQueryLock so TcpQuery_Thread can read
    * them when it runs on the main-looper path.
    */
   ByteBuffer mSendBuf;
   ByteBuffer mReceiveBuf;
   LongRef mStatus;
   int mTimeout;
   
   // internal "query" variables
   byte mFrameID = 0;
   Object mQueryLock;
   /**
    * Result handed back from TcpQuery_Thread. query reads it only after join returns.
    */
   ErrorInfo mError;
   
   // "sendData" properties
   ByteBuffer mSendDataBuf;
   ErrorInfo mSendDataError;
   
   NetTcpCmdSocket( NetDaqDevice daqDevice,
         InterfaceAddress ifcAddr, InetAddress devIpAddr, int devPort, int connectionTimeout )
   {
      mDaqDevice = daqDevice;
      mIfcAddr = ifcAddr;
      mDevIpAddr = devIpAddr;
      mDevPort = devPort;
      mConnectionTimeout = connectionTimeout;

      mTcpSkt = null;
      
      mConnectionError = ErrorInfo.NOERROR;
      
      // Connection failures are not thrown here. They are left in mConnectionError for
      // getConnectionError to report.
      establishSocketConnection();
      
      mQueryLock = new Object();
      
      mError = ErrorInfo.NOERROR;
   }
   
   /**
    * Every change to disconnected makes the device reconfigure its IO modules. This includes the
    * closeSocket calls made during a reconnect and during release.
    */
   private void setSocketConnected( boolean val )
   {
      mSocketConnected = val;
      
      // Let the device reconfigure its IO modules when the connection is lost
      if( mSocketConnected == false )
         mDaqDevice.reconfigureIOModules();
   }

   public boolean isConnected()
   {
      return mTcpSkt == null ? false : mSocketConnected;
   }

   void release()
   {
      ULLog.d(TAG, "release<-----" );
      
      // Set before taking the lock, so a query waiting in receive stops polling and gives up
      // mQueryLock; the close can then proceed without cutting into a frame exchange.
      mClosingSocket = true;
      
      synchronized( mQueryLock )
      {
         closeSocket();
      }
      
      ULLog.d(TAG, "release----->" );
   }
   
   /**
    * All closes sit in one try block. An IOException from an earlier close skips the later closes
    * and the 250 ms pause.
    */
   private void closeSocket()
   {
      try
      {
         setSocketConnected( false );
         
         if( mInStream != null )
            mInStream.close();
         
         if( mOutStream != null )
            mOutStream.close();
         
         if( mTcpSkt != null )
         {
            mTcpSkt.close();
            mTcpSkt = null;
         }
         
         try
         {
            Thread.sleep( 250 );
         }
         catch( InterruptedException e )
         {
            e.printStackTrace();
         }
      }
      catch( IOException e )
      {
         e.printStackTrace();
      }
      
   }
   
   ErrorInfo getConnectionError()
   {
      return mConnectionError;
   }
   
   /**
    * Fails fast with DEVNOTCONNECTED when the device object reports it is not connected, and sends
    * nothing. The caller's thread waits for the result on both paths.
    */
   ErrorInfo query( byte cmd, ByteBuffer sendBuf, ByteBuffer receiveBuf, LongRef status, int timeout )
   {
      ErrorInfo err = ErrorInfo.NOERROR;

      ULLog.d(TAG, "query<-----" );
      
      synchronized( mQueryLock )
      {
         // Return if device is disconnected. 
         if( mDaqDevice.isConnected() == false )
         {
            err = ErrorInfo.DEVNOTCONNECTED;
            return err;
         }
         
         mCmd = cmd;
         mSendBuf = sendBuf;
         mReceiveBuf = receiveBuf;
         mStatus = status;
         mTimeout = timeout;
         
         // Off the main looper the query runs inline on the caller's thread. On the main looper
         // the arguments go through fields to TcpQuery_Thread, and its result comes back in
         // mError.
         if( Looper.myLooper() != Looper.getMainLooper() )
         {
            err = submitQuery( cmd, sendBuf, receiveBuf, status, timeout );
         }
         else
         {
            TcpQuery_Thread queryThread = new TcpQuery_Thread();
            queryThread.setPriority(Thread.NORM_PRIORITY);
            queryThread.start();
            try
            {
               queryThread.join();
               err = mError;
            }
            catch( InterruptedException e )
            {
               e.printStackTrace();
            }
         }
      }
      
      ULLog.d(TAG, "query----->" );
      
      return err;
   }
   
   /**
    * Example: the first attempt gets a reply with the wrong command byte, giving INVALIDNETFRAME.
    * Pending input is drained, and the same frame is sent again with the same frame ID. A second
    * INVALIDNETFRAME is returned to the caller.
    */
   private ErrorInfo submitQuery( byte cmd, ByteBuffer sendBuf, ByteBuffer receiveBuf, LongRef status, int timeout )
   {
      ULLog.d(TAG, "submitQuery<-----" );
      
      int clearTryNumber;
      int maxClearTryCount = 5;
      
      int maxTryCount = 2;
      int tryNumber = 0;

      ErrorInfo err = ErrorInfo.NOERROR;
      
      mFrameID++;
      int bytesCleared;
      
      do
      {
         tryNumber++;
         err = sendFrame( cmd, mFrameID, sendBuf );
         if( err == ErrorInfo.NOERROR )
            err = receiveFrame( cmd, mFrameID, receiveBuf, status, timeout );

         // Log the number of bytes received
         if( receiveBuf != null )
            ULLog.d( TAG, "bytes received (data):" + receiveBuf.position() );
         
         // Only INVALIDNETFRAME leads to a drain and a retry. Timeouts, BADBUFFERSIZE and
         // connection failures end the loop at once.
         if( err == ErrorInfo.INVALIDNETFRAME )
         {
            // Discard pending input from the receive queue, then re-query the command.
            clearTryNumber = 0;
            // Each pass reads at most 1024 bytes. Draining continues for up to 5 passes, stopping
            // early at the first pass that finds nothing within its wait.
            do
            {
               bytesCleared = clearSocketInputQueue();
               clearTryNumber ++;
            } while ( bytesCleared > 0 &&
                  clearTryNumber < maxClearTryCount );
         }
      }
      while( err == ErrorInfo.INVALIDNETFRAME &&
          tryNumber < maxTryCount &&
          !mClosingSocket );

      
      ULLog.d(TAG, "submitQuery----->" );
     
      return err;
   }
   
   // Read pending input and discard it
   private int clearSocketInputQueue()
   {
      ULLog.d(TAG, "######ClearSocketInputQueue<-----" );
      
      // Checks available() about once per millisecond, up to 100 times. The first time data is
      // present it does one read of up to 1024 bytes and returns that count. It returns 0 if
      // nothing arrives or the socket is closing, and read errors are printed while the polling
      // goes on.
      int waitCount=0;
      int bytesCleared=0;
      byte[] tempBuffer = new byte[1024];
      int waitTimeout = 100; //ms
      
      while( (waitCount < waitTimeout) && !mClosingSocket )
      {
         try
         {
            if( mInStream.available() > 0 )
            {
               bytesCleared = mInStream.read( tempBuffer, 0, tempBuffer.length );
               break;
            }
         }
         catch( IOException e1 )
         {
            e1.printStackTrace();
         }
         
         try
         {
            Thread.sleep( 1 );
         }
         catch( InterruptedException e )
         {
            e.printStackTrace();
         }
         waitCount++;
      }
      
      ULLog.d(TAG, "bytesCleared:" + bytesCleared );
      ULLog.d(TAG, "ClearSocketInputQueue----->" );
      
      return bytesCleared;
   }

   private ErrorInfo sendFrame( byte cmd, byte frameID, ByteBuffer dataBuf )
   {
      ULLog.d(TAG, "SendFrame<-----" );
      
      ErrorInfo err = ErrorInfo.NOERROR;

      int byteCount;
      
      // Create a frame
      int dataSize = 0;
      // The data length is the buffer's position. Bytes are copied from index 0 of its backing
      // array, so the caller fills the buffer from the start and does not flip it.
      if( dataBuf != null )
         dataSize = dataBuf.position();
      
      int frameSize = FRAME_HEADER_SIZE + dataSize;
      byte checksum = 0;
      
      ByteBuffer frame = DaqDevice.createByteBuffer( frameSize );
      frame.put( FRAME_START );
      frame.put( cmd );
      frame.put( frameID );
      frame.put( (byte)0 );
      frame.putShort( (short)dataSize );
      if( dataBuf != null )
         frame.put( dataBuf.array(), 0, dataSize );
      
      // Let's calculate checksum and update the last byte in the frame
      for( byteCount = 0; byteCount < frame.position(); byteCount++ )
      {
         checksum += frame.array()[byteCount];
      }
      
      // The checksum makes all frame bytes sum to 0xFF mod 256, which receive checks. Example:
      // start 0xDB, command 0x10, ID 1, status 0 and count 0 sum to 0xEC, so the checksum is 0xFF
      // - 0xEC = 0x13.
      checksum = (byte)(255 - checksum);
      frame.put( checksum );

      err = this.send( frame );

      ULLog.d(TAG, "SendFrame----->" );
      
      return err;
   }
   
   /**
    * Reconnects first when the connected flag is down. The whole backing array of the buffer is
    * written, whatever its position. A write failure clears the flag, so the next send reconnects.
    */
   private ErrorInfo send( ByteBuffer frame )
   {
      ErrorInfo err = ErrorInfo.NOERROR;
      
      if( mSocketConnected == false )
      {
         closeSocket();
         establishSocketConnection();
      }
      
      if( isConnected() )
      { 
         try
         {
            mOutStream.write( frame.array() );
         }
         catch( IOException e )
         {
            e.printStackTrace();
            setSocketConnected(false);
            err = ErrorInfo.NETCONNECTIONFAILED;
         }
      }      
      else
      {
         err = ErrorInfo.NETCONNECTIONFAILED;
      }
      return err;
   }

   private ErrorInfo receiveFrame( byte cmd, byte frameID, ByteBuffer dataBuf, LongRef status, int timeout )
   {
      ULLog.d(TAG, "ReceiveFrame<-----" );
            
      ErrorInfo err = ErrorInfo.NOERROR;
      
      ByteBuffer frame = DaqDevice.createByteBuffer( 1024 );
      
      err = receive( frame, timeout );
      
      if( err == ErrorInfo.NOERROR )
      {
         // The reply command must be the request command with the high bit set, e.g. 0x10 answered
         // by 0x90. The frame ID must match, and the data count must fit in dataBuf's remaining
         // space.
         short dataCount = (short)(frame.getShort(COUNT_INDEX) & 0xffff);
         
         // Check the device response
         // ** Assuming that we always get a correct response from the device.  If not, need more error checking code.
         if( frame.get(CMD_INDEX) != (byte)(cmd | 0x80) )
         {
            ULLog.d(TAG + "!!!!!", "Invalid frame command!!!" );
            err = ErrorInfo.INVALIDNETFRAME; 
         }
         else if( frame.get(FRAME_ID_INDEX) != frameID )
         {
            ULLog.d(TAG + "!!!!!", "Invalid frame ID!!!" );
            err = ErrorInfo.INVALIDNETFRAME;
         }
         else if( dataBuf != null && dataCount > dataBuf.remaining() )
         {
            ULLog.d(TAG + "!!!!!", "Invalid buffer size!!!" );
            err = ErrorInfo.BADBUFFERSIZE;
         }
         else
         {
            // Everything seems OK, let's put the data on the caller's data buf.
            if( dataBuf != null && dataCount > 0 )
            {
               // Data is appended at dataBuf's current position, which advances by dataCount.
               dataBuf.put( frame.array(), DATA_INDEX, dataCount );
            }
            if( status != null )
               status.setValue( frame.get( STATUS_INDEX ) );
            
            // A non-zero device status is only logged; err stays NOERROR, so callers learn of a
            // failed command through the status they passed in.
            if( frame.get( STATUS_INDEX ) != 0 )
            {
               ULLog.d(TAG + "!!!!!", "Command failed!!! status:" + frame.get( STATUS_INDEX ) );
            }
         }
      }
      
      ULLog.d(TAG, "ReceiveFrame----->" );
      return err;
   }

   /**
    * Gathers bytes into a scratch buffer of frame's capacity (1024 from receiveFrame) until one
    * whole frame is present. Then it copies the frame into frame starting at its position.
    */
   private ErrorInfo receive( ByteBuffer frame, int timeout )
   {
      ErrorInfo err = ErrorInfo.NOERROR;
      
      int totalRecvBytes;
      int recvByte;
      boolean frameRecevied = false;
      ByteBuffer bufByte = DaqDevice.createByteBuffer( frame.capacity() );
      int availableByte = 0;
      
      int timeoutCount=0;
      int packetSum;
      
      int bufferPos=0;
      int bufferLeft = bufByte.array().length;
      
      try
      {
         totalRecvBytes = 0;
         packetSum=0;
         while( !frameRecevied && (mClosingSocket == false) )
         {
            timeoutCount=0;
            // timeout counts polls of about 1 ms each. The count restarts before every read, so it
            // limits each gap between chunks, not the whole frame.
            while( (availableByte == 0) && (timeoutCount < timeout) && (mClosingSocket == false) )
            {
               availableByte = mInStream.available();
               try
               {
                  Thread.sleep( 1 );
               }
               catch( InterruptedException e )
               {
                  e.printStackTrace();
               }
               timeoutCount++;
            }
            
            if( availableByte > 0 )
            {
               recvByte = mInStream.read( bufByte.array(), bufferPos, bufferLeft );
               // Consumed, so the rest of a partial frame goes through the timed wait again.
               availableByte = 0;
               bufferPos += recvByte;
               totalRecvBytes += recvByte;
               bufferLeft -= recvByte;
               
               // The first byte must be the frame delimiter
               if( bufByte.array()[0] != FRAME_START )
               {
                  ULLog.d(TAG + "!!!!!", "Invalid frame delimiter!!!" );
                  err = ErrorInfo.INVALIDNETFRAME;
                  break;
               }
               
               // Once the 7 header bytes are in, the expected size is 7 + data count. Extra bytes,
               // such as the start of a second frame, make the frame invalid. An exact match goes
               // on to the checksum test.
               if( totalRecvBytes >= FRAME_HEADER_SIZE )
               {
                  int dataCount = bufByte.getShort(COUNT_INDEX) & 0xffff;
                  int frameSize = FRAME_HEADER_SIZE + dataCount;

                  if( totalRecvBytes  > frameSize )
                  {
                     ULLog.d(TAG + "!!!!!", "Invalid frame size!!!" );
                     err = ErrorInfo.INVALIDNETFRAME;
                     break;
                  }
                  else if( totalRecvBytes == frameSize )
                  {
                     // Let's verify check sum byte now
                     packetSum=0;
                     int i;
                     for( i=0; i < totalRecvBytes; i++ )
                     {
                        packetSum += bufByte.array()[i];
                     }
                     // The low 8 bits of the sum of all bytes must be 0xFF, matching how sendFrame
                     // builds the checksum.
                     packetSum = (packetSum & 0xff);
                     if( packetSum != 0xff )
                     {
                        ULLog.d(TAG + "!!!!!", "Invalid check sum!!!" );
                        err = ErrorInfo.INVALIDNETFRAME;
                        break;
                     }
                     
                     frame.put( bufByte.array(), 0, totalRecvBytes );
                     
                     frameRecevied = true;
                  }
               }
            }
            else
            {
               if( mClosingSocket == true )
               {   
                  ULLog.d(TAG + "!!!!!", "Disconnecting!!!");
                  err = ErrorInfo.NETCONNECTIONFAILED;
               }
               else
               {
                  ULLog.d(TAG + "!!!!!", "Wait timed out!!!");
                  
                  // A wait with no data means a timeout only while the device still reports its
                  // socket connected. Otherwise it is a connection failure, and clearing the flag
                  // makes the next send reconnect.
                  if( mDaqDevice.isDevSocketConnected() == true )
                     err = ErrorInfo.NETTIMEOUT;
                  else
                  {
                     err = ErrorInfo.NETCONNECTIONFAILED;
                     setSocketConnected(false);
                  }
               }
               break;
            }
         }
      }
      catch ( IOException e )
      {
         e.printStackTrace();
         setSocketConnected(false);
         err = ErrorInfo.NETCONNECTIONFAILED;
      }

      return err;
   }
   
   private void establishSocketConnection()
   {
      // The socket is opened only after the device accepts the connection code. The connect runs
      // on SocketCreator_Thread while the caller waits in join.
      ErrorInfo errInfo = mDaqDevice.sendConnectionCode();
      
      if( errInfo == ErrorInfo.NOERROR )
      {
         SocketCreator_Thread socketCreatorThread = new SocketCreator_Thread();
         socketCreatorThread.setPriority(Thread.MAX_PRIORITY);
         socketCreatorThread.start();
         try
         {
            socketCreatorThread.join();
         }
         catch( InterruptedException e )
         {
            e.printStackTrace();
         }
      }
      else
      {
         mConnectionError = errInfo;
      }
   }
   
   private class SocketCreator_Thread extends Thread
   {

      @Override
      public void run()
      {
         // Create InetSocketAddress with source interface address to bind
         //  outgoing traffic over that particular interface.
         InetSocketAddress localAddr = new InetSocketAddress( mIfcAddr.getAddress(), 0 );
         // Local port 0 lets the system pick the source port, while the bind fixes the source
         // address to the chosen interface.
         InetSocketAddress remoteAddr = new InetSocketAddress( mDevIpAddr, mDevPort );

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
            
            // Cleared on each new connection so that, after a release, the polling loops work
            // again on the reconnected socket.
            mClosingSocket = false;
            
            if( mTcpSkt.isConnected() && mInStream != null && mOutStream != null )
            {
               setSocketConnected( true );
            }
         }
         catch( IOException e )
         {
            if( e instanceof SocketTimeoutException)
               ULLog.d(TAG, "Connection timedout" );
            e.printStackTrace();
         }

         if( mSocketConnected == false )
         {
            mConnectionError = ErrorInfo.NETCONNECTIONFAILED;
         }
      }
   }
   
   /**
    * Runs submitQuery with the arguments that query copied into fields, and leaves the result in
    * mError.
    */
   private class TcpQuery_Thread extends Thread
   {
      @Override
      public void run()
      {
         mError = submitQuery( mCmd, mSendBuf, mReceiveBuf, mStatus, mTimeout );
      }
   }
   
   /**
    * Uses the same lock and the same main-looper rule as query, so these bytes never land between
    * a query's request and its reply. It does not check the device's connected state first.
    */
   ErrorInfo sendData( ByteBuffer sendDataBuf )
   {
      ErrorInfo err = ErrorInfo.NOERROR;
      
      synchronized( mQueryLock )
      {
         if( Looper.myLooper() != Looper.getMainLooper() )
         {
            err = submitSendData( sendDataBuf );
         }
         else
         {
            mSendDataBuf = sendDataBuf;
            TcpSendData_Thread sendDataThread = new TcpSendData_Thread();
            sendDataThread.setPriority(Thread.NORM_PRIORITY);
            sendDataThread.start();
            try
            {
               sendDataThread.join();
               err = mSendDataError;
            }
            catch( InterruptedException e )
            {
               e.printStackTrace();
            }
         }
      }
      return err;
   }
   
   private ErrorInfo submitSendData( ByteBuffer sendDataBuf )
   {
      return send( sendDataBuf );
   }
   
   private class TcpSendData_Thread extends Thread
   {
      @Override
      public void run()
      {
         mSendDataError = submitSendData( mSendDataBuf );
      }
   }
}
