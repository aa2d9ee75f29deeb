/*
 * Relays card commands from the EMV handler to the reader and feeds the replies back. Each pass
 * takes a command from handler.getApduCommand(), builds a hex APDU from header, Lc, data and Le,
 * sends it through handler.settings.getDataWithAPDU, and parses the hex reply into an Apdu_Resp
 * for handler.setApduResult. A reply that fails handler.checkResponse sets EMV_TIME_OUT, calls
 * finishProcess and ends the loop.
 */
package com.symevan;

import android.util.Log;

import com.symevan.emv.Apdu_Resp;
import com.symevan.emv.Apdu_Send;
import com.symevan.emv.EMVConstants;
import com.symevan.emv.EMVHandler;
import com.symevan.utils.StringUtils;

/**
 * This loop reads the transmitted APDU from the EMV thread and relay this APDU to the card reader device.
 * It exits when the handler stops or cancels it, the card is powered off, or the reader times out.
 * 
 */

public final class ApduLoop implements Runnable {
	
	private EMVHandler handler;
	
	public ApduLoop(EMVHandler emvHandler) {
		handler = emvHandler;
	}
	
	public final void run(){
		while (handler.whileFlag && !handler.cancelFlag && handler.isPowerOn()) {
			Apdu_Send apduCommand = handler.getApduCommand();
        
			// Nothing is queued yet, so the thread waits 4 ms and polls again.
			if(null == apduCommand){
				try {
					Thread.sleep(4);
				} catch (Exception exception){
				}
          
        }else{
        	
        	short lengthOfInputData = apduCommand.getLC();
     		byte[] cmd_data = apduCommand.getCommand();
	
     		// an all-zero header means there is nothing to send
     		if(cmd_data[0] == 0x00 && cmd_data[1] == 0x00 && cmd_data[2] == 0x00 && cmd_data[3] == 0x00){
     			continue;
	     	}else{
    	 
	        	StringBuffer cmd = new StringBuffer();
	        	
	        	cmd.append(StringUtils.convertBytesToHex(cmd_data));
	        	if (lengthOfInputData > 0) {
					// Lc is one byte, so a length of 300 is written as FF while all 300 data bytes
					// still follow.
					if (lengthOfInputData <= 255)
						cmd.append(StringUtils.convertBytesToHex(new byte[] { (byte)lengthOfInputData }));
					else
						cmd.append(StringUtils.convertBytesToHex(new byte[] { (byte)0xFF }));
					
					byte[] dataIn = new byte[lengthOfInputData];
					System.arraycopy(apduCommand.getDataIn(), 0, dataIn, 0, lengthOfInputData);
					cmd.append(StringUtils.convertBytesToHex(dataIn));
				}
	        	
	        	
				// Le 00 is appended unless verfityFlag is set and the command starts with 002000,
				// the ISO 7816 VERIFY instruction.
				if (!handler.verfityFlag || !cmd.toString().startsWith("002000")) {
					cmd.append("00");
				}
	          
				if (handler.isShowAPDU()) {
					Log.d("EMVHandler", "Send" +  " => " + cmd.toString());
				}
				
				String response;
				
				handler.sendFlag =true;
				// The reader takes space-separated hex pairs, so "00A404" is sent as "00 A4 04 ".
				response = handler.settings.getDataWithAPDU(cmd.toString().replaceAll("..", "$0 ")).trim();
				handler.sendFlag =false;
				
				if ((response == null) || ("".equals(response))) {
					if (handler.isShowAPDU()) {
						Log.d("EMVHandler", "Response" +  " <= [null] (Timeout)");
					}
					
					// An empty reply is retried once with the same command before it counts as a
					// timeout.
					response = handler.settings.getDataWithAPDU(cmd.toString().replaceAll("..", "$0 "));
					
					if (!handler.checkResponse(response)) {
						if (handler.isShowAPDU()){
							Log.d("EMVHandler", "Response" +  " <= [null] (Timeout) 2 times");
						}
						handler.status = EMVConstants.EMV_TIME_OUT;
					
						handler.finishProcess();
						return;
					}
				}
			
				response = response.replaceAll(" ", "");
				if (handler.isShowAPDU()) {
					Log.d("EMVHandler", "Response" +  " <= " + response);
				}
				
				if (!handler.checkResponse(response)) {
					handler.status = EMVConstants.EMV_TIME_OUT;
					handler.finishProcess();
					return;
				}				
			
				
				if(!handler.isBlueTooth && !handler.isUsbOTG){
					// Without Bluetooth or USB OTG the reply ends in 16 extra hex characters (8
					// bytes), which are dropped before parsing.
					response = response.substring(0,response.length()-16);
				}
				
				byte[] responseBytes = StringUtils.convertHexToBytes(response);
				
				Apdu_Resp apduResponse = new Apdu_Resp();
				apduResponse.setDataOut(new byte[512]);
	            	
				// a leading 0xFF byte means the length is the next byte plus 255
				if(response.toLowerCase().startsWith("ff")){
					// Example: a reply FF 10 … gives lenOut 0x10 + 255 = 271, and data is copied
					// from index 2 up to, but not including, the two status bytes.
					short len = (short)((responseBytes[1] & 0xff) + 0xff);
					apduResponse.setLenOut(len);
					for(int i=0;i<responseBytes.length-4;i++){
						apduResponse.getDataOut()[i]=responseBytes[i+2];
					}									
				}else if(!response.toLowerCase().startsWith("00")){
					short len = (short)(responseBytes[0] & 0xff);
					apduResponse.setLenOut(len);
					for(int i=0;i<responseBytes.length-3;i++){
						apduResponse.getDataOut()[i]=responseBytes[i+1];
					}	
				}
				
				apduResponse.setSWA(responseBytes[responseBytes.length-2]);
				apduResponse.setSWB(responseBytes[responseBytes.length-1]);
	          
	          
				handler.setApduResult(apduResponse);
	        }
      }
    }
  }
}
