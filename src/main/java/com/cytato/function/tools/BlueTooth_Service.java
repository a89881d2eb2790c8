/*
 * Owns one RFCOMM Bluetooth connection and reports each outcome as text in the static
 * BlueTooth.NOTICE rather than through return values or exceptions. The constructor checks the
 * default adapter. BTConnectOpen must succeed before sendCmd writes newline-terminated lines to
 * the socket, and BTConnectClose flushes and closes that socket.
 */
package com.cytato.function.tools;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.cytato.function.toolbox.BlueTooth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BlueTooth_Service  {
	private static final String TAG = "BT_Service"; 
	private Utils utils;
	private Context context;
	private BluetoothSocket btSocket = null;
	public boolean BluetoothFlag = true;
	private OutputStream outStream = null;
	private InputStream InStream = null;
	/**
	 * Cleared by the constructor when there is no adapter or it is disabled; BTConnectOpen then
	 * returns at once.
	 */
	private boolean IsBTReady = true;
	public static BluetoothAdapter mBluetoothAdapter = null;
	
	public BlueTooth_Service(Context ctx){
		this.context =ctx;
		this.utils = new Utils(this.context);
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(mBluetoothAdapter == null) {
			BlueTooth.NOTICE = "蓝牙设备不可用，请打开蓝牙！";
			IsBTReady = false;
		}
		else if (!mBluetoothAdapter.isEnabled()){
			BlueTooth.NOTICE = "请打开蓝牙并重新运行程序！";
			IsBTReady = false;
		}
	}
	
	public void BTConnectOpen(String ADDRESS ,UUID MY_UUID){ 
		if(!IsBTReady){
			BlueTooth.NOTICE = "蓝牙设备没有准备好！";
			return;
		}
		BlueTooth.NOTICE = "正在尝试连接蓝牙设备，请稍后····";
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(ADDRESS);
		try {
		    btSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
		    BlueTooth.NOTICE = "套接字成功";
		} catch (IOException e) {
		    BlueTooth.NOTICE = "套接字创建失败！";
		    return;
		}
		// Discovery is stopped before connecting because an ongoing scan slows the connection
		// attempt.
		mBluetoothAdapter.cancelDiscovery(); 
		try {
		    btSocket.connect();
		    BlueTooth.NOTICE = "连接成功建立，可以开始操控了~~~";
		    IsBTReady = true;
		    BluetoothFlag=true;
		} catch (IOException e) {
		  // A failed connect is reported, then the socket is closed.
		  BlueTooth.NOTICE = "连接失败，请检查蓝牙设备！";
		  try {
		    btSocket.close();
		  } catch (IOException e2) {
			  BlueTooth.NOTICE = "连接没有建立，无法关闭套接字！";
		  }
		}
	}
	
	public void BTConnectClose(){
		   // outStream is only set once sendCmd has run, so nothing is flushed if no command was
		   // sent.
		   if (outStream != null){
			   try {
				   outStream.flush();
			   } catch (IOException e ) { 
				   e.printStackTrace();  
			   }
		   }
           try {
        	   btSocket.close();
        	   BluetoothFlag = false;
           } catch (IOException e2) {
			   BlueTooth.NOTICE = "套接字关闭失败！";
		   }
	}
	
	public void sendCmd(String message) {
	    // Commands are newline-terminated, so "A45" goes out as "A45\n"; getBytes uses the
	    // platform default charset.
	    String line = message+"\n";
	    Log.i(TAG,"message = "+line);
	    try {
	    	 // The stream is fetched from the socket on every call and kept for BTConnectClose to
	    	 // flush.
	    	 outStream = btSocket.getOutputStream(); 
	    } catch (IOException e) {
	       e.printStackTrace();
	    } 
	    byte[] msgBuffer = line.getBytes();
	    try {
	    	outStream.write(msgBuffer); 
	    } catch (IOException e) {
	    	BlueTooth.NOTICE = "发送信息失败，重新连接配对蓝牙设备";
	    }
	  }
}
