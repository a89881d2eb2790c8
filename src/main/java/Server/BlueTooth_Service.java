/*
 * Holds one RFCOMM connection to a remote Bluetooth device and writes newline-terminated text
 * commands to it. The constructor checks the default adapter; BTConnectOpen then creates and
 * connects a socket for a given address and service UUID, sendCmd writes to that socket, and
 * BTConnectClose flushes and closes it. Progress and errors are not returned but written as
 * resource strings into the shared static BlueTooth.NOTICE, while the static
 * BlueTooth.BlueToothReady flag tracks whether a link is up.
 */
package Server;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.cytato.function.R;
import com.cytato.function.toolbox.BlueTooth;
import com.cytato.function.tools.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class BlueTooth_Service{

	private static final String TAG = "BT_Service";
	/**
	 * Static, so every instance shares the adapter that the most recently constructed one looked
	 * up.
	 */
	public static BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothSocket btSocket = null;
	public boolean BluetoothFlag = true;
	private OutputStream outStream = null;
	/**
	 * Gates sendCmd; starts true, is cleared when there is no adapter or it is disabled, and is
	 * set again by a successful connect.
	 */
	private boolean IsBTReady = true;
	private Context context;
	private Utils utils;
	
	
	public BlueTooth_Service(Context context){
		
		this.context = context;
		utils = new Utils(this.context);
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // A missing adapter and a disabled one both leave the service unready, each with its own
        // notice; the adapter is not switched on here.
        if (mBluetoothAdapter == null) {
        	BlueTooth.NOTICE = utils.GetString(R.string.bt_no_adapter);
            IsBTReady = false;
            BlueTooth.BlueToothReady = false;
        }else if (!mBluetoothAdapter.isEnabled()) {
        	BlueTooth.NOTICE = utils.GetString(R.string.bt_not_enable);
        	IsBTReady = false;
        	BlueTooth.BlueToothReady = false;
        }
	}
	
	
	
    public void BTConnectOpen(String address,UUID uuid)
    {
    	if(!IsBTReady) BlueTooth.NOTICE = utils.GetString(R.string.bt_not_ready);
    	BlueTooth.NOTICE = utils.GetString(R.string.bt_wait);
           BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
           try{
        	   btSocket = device.createRfcommSocketToServiceRecord(uuid);
        	   BlueTooth.NOTICE = utils.GetString(R.string.bt_socket_ok);
           } 
           catch (IOException e) { 
        	   BlueTooth.NOTICE = utils.GetString(R.string.bt_socket_fail);
        	   BlueTooth.BlueToothReady = false;
        	   return;
           }
           // Discovery is cancelled first because a running discovery slows connection attempts;
           // connect then blocks until the link is up or fails.
           mBluetoothAdapter.cancelDiscovery();
           try{
        	   btSocket.connect();
        	   BlueTooth.NOTICE = utils.GetString(R.string.bt_connection_ok);
        	   IsBTReady = true;
        	   BluetoothFlag = true;
        	   BlueTooth.BlueToothReady = true;
           } 
           catch (IOException e) { 
        	   // A failed connect is reported, the socket closed, and the ready flags left as they
        	   // were.
        	   BlueTooth.NOTICE = utils.GetString(R.string.bt_connection_fail);
        	   try{     		      
        		   btSocket.close();
        	   } catch (IOException e2) { 
        		   BlueTooth.NOTICE = utils.GetString(R.string.bt_no_connection);
        	   }
           }
    }
    
    public void BTConnectClose(){
    	// outStream is set only by sendCmd, so it is null when nothing has been sent.
    	if(outStream!=null){
    		try {
    			outStream.flush();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	try{
        	// No socket yet when no open got that far, e.g. when an address is typed in first.
        	if (btSocket != null)
        		btSocket.close();
        	// The flags are cleared only when closing does not throw.
        	BluetoothFlag = false;
        	BlueTooth.BlueToothReady = false;
	    	} catch (IOException e) { 
	    		BlueTooth.NOTICE = utils.GetString(R.string.bt_fail_socket);
	    	}
    }
    
    public void sendCmd(String message) {
    	// Each command goes out as one line, so "A45" from the joystick is sent as the bytes of
    	// "A45\n" in the platform default charset.
    	String s = message+"\n";
        if (!IsBTReady) { 
        	BlueTooth.NOTICE = utils.GetString(R.string.bt_not_ready); 
        } else {	
     		try {
     			// The stream is fetched from the socket on every send and kept in outStream so
     			// BTConnectClose can flush it.
     			outStream = btSocket.getOutputStream();
     		} catch (IOException e) {
     			e.printStackTrace();
     		}
     		byte[] msgBuffer = s.getBytes();
     		try {
     			outStream.write(msgBuffer);
     			// NOTICE reads "OK" after each successful write and holds an error notice after a
     			// failed one.
     			BlueTooth.NOTICE = "OK";
     		} catch (IOException e) {
     			BlueTooth.NOTICE = utils.GetString(R.string.bt_sending_wrong);
     		}
        }
    }
   

}
