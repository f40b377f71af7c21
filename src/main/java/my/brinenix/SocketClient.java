/*
 * Holds one TCP connection with a reader and an auto-flushing writer, all kept in static fields,
 * so each new instance replaces the connection that every instance uses. Constructing connects;
 * callers then read with getReciveData and write with sendMsg, and close releases everything and
 * clears the fields. Failures are printed and rethrown wrapped in a plain Exception.
 */
package my.brinenix;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class SocketClient {
	static Socket mSocketClient = null;
	static BufferedReader mBufferedReaderClient = null;
	static PrintWriter mPrintWriterClient = null;
	
	public SocketClient(String site,int port) throws Exception {
		try{
			mSocketClient = new Socket();
			SocketAddress socAddress = new InetSocketAddress(site,port);
			// Gives up after 2000 ms if the connection is not made.
			mSocketClient.connect(socAddress,2000);
			System.out.println("Client is created! site:"+site+" port:"+port);
			mBufferedReaderClient = new BufferedReader(new InputStreamReader(mSocketClient.getInputStream()));
			mPrintWriterClient = new PrintWriter(mSocketClient.getOutputStream(),true);
		}catch(Exception e){
			System.out.println("create fail");
			throw new Exception(e);
		}
		 
	}
	/**
	 * Errors are printed and swallowed; a failed shutdown still closes the socket and streams.
	 */
	public void close(){
		try{
			if(mSocketClient != null){
				try{
					mSocketClient.shutdownInput();
					mSocketClient.shutdownOutput();
				}catch(Exception e){
					System.out.println("shutdown fail");
				}
				mSocketClient.close();
				mSocketClient = null;
				mPrintWriterClient.close();
				mPrintWriterClient = null;
				mBufferedReaderClient.close();
				mBufferedReaderClient = null;
			}
		}catch(Exception e){
			System.out.println("close fail");
		}
		
	}
	
	public int getReciveData(char[] buf)throws Exception{
		try{
			int count = 0;
			if(mBufferedReaderClient != null){
				// Returns the characters read, up to buf's length, or -1 at end of stream; the
				// count stays 0 when no reader is open.
				count = mBufferedReaderClient.read(buf);
			}
			return count;
		}catch(Exception e){
			throw new Exception(e);
		}
		
	}
	public void sendMsg(String msg)throws Exception{
		try{
			// No newline is added, so the peer receives exactly msg.
			mPrintWriterClient.print(msg);
			mPrintWriterClient.flush();    //printwriter 自带的缓冲区,true
			// PrintWriter keeps write errors to itself; checkError reports them.
			if(mPrintWriterClient.checkError())
				throw new Exception("write error");
			System.out.println("sended");
		}catch(Exception e){
			System.out.println("send fail");
			throw new Exception(e);
		}
	}
}
