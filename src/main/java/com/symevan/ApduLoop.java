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
			Apdu_Send localApduBlock = handler.getApduCommand();
        
			if(null == localApduBlock){
				try {
					Thread.sleep(4);
				} catch (Exception localInterruptedException){
				}
          
        }else{
        	
        	short lengthOfInputData = localApduBlock.getLC();
     		byte[] cmd_data = localApduBlock.getCommand();
	
     		// an all-zero header means there is nothing to send
     		if(cmd_data[0] == 0x00 && cmd_data[1] == 0x00 && cmd_data[2] == 0x00 && cmd_data[3] == 0x00){
     			continue;
	     	}else{
    	 
	        	StringBuffer cmd = new StringBuffer();
	        	
	        	cmd.append(StringUtils.convertBytesToHex(cmd_data));
	        	if (lengthOfInputData > 0) {
					if (lengthOfInputData <= 255)
						cmd.append(StringUtils.convertBytesToHex(new byte[] { (byte)lengthOfInputData }));
					else
						cmd.append(StringUtils.convertBytesToHex(new byte[] { (byte)0xFF }));
					
					byte[] d_temp = new byte[lengthOfInputData];
					System.arraycopy(localApduBlock.getDataIn(), 0, d_temp, 0, lengthOfInputData);
					cmd.append(StringUtils.convertBytesToHex(d_temp));
				}
	        	
	        	
				if (!handler.verfityFlag || !cmd.toString().startsWith("002000")) {
					cmd.append("00");
				}
	          
				if (handler.isShowAPDU()) {
					Log.d("EMVHandler", "Send" +  " => " + cmd.toString());
				}
				
				String tempRes;
				
				handler.sendFlag =true;
				tempRes = handler.settings.getDataWithAPDU(cmd.toString().replaceAll("..", "$0 ")).trim();
				handler.sendFlag =false;
				
				if ((tempRes == null) || ("".equals(tempRes))) {
					if (handler.isShowAPDU()) {
						Log.d("EMVHandler", "Response" +  " <= [null] (Timeout)");
					}
					
					tempRes = handler.settings.getDataWithAPDU(cmd.toString().replaceAll("..", "$0 "));
					
					if (!handler.checkResponse(tempRes)) {
						if (handler.isShowAPDU()){
							Log.d("EMVHandler", "Response" +  " <= [null] (Timeout) 2 times");
						}
						handler.status = EMVConstants.EMV_TIME_OUT;
					
						handler.finishProcess();
						return;
					}
				}
			
				tempRes = tempRes.replaceAll(" ", "");
				if (handler.isShowAPDU()) {
					Log.d("EMVHandler", "Response" +  " <= " + tempRes);
				}
				
				if (!handler.checkResponse(tempRes)) {
					handler.status = EMVConstants.EMV_TIME_OUT;
					handler.finishProcess();
					return;
				}				
			
				
				if(!handler.isBlueTooth && !handler.isUsbOTG){
					tempRes = tempRes.substring(0,tempRes.length()-16);
				}
				
				byte[] bb = StringUtils.convertHexToBytes(tempRes);
				
				Apdu_Resp localApduBlockRespond = new Apdu_Resp();
				localApduBlockRespond.setDataOut(new byte[512]);
	            	
				// a leading 0xFF byte means the length is the next byte plus 255
				if(tempRes.toLowerCase().startsWith("ff")){
					short len = (short)((bb[1] & 0xff) + 0xff);
					localApduBlockRespond.setLenOut(len);
					for(int i=0;i<bb.length-4;i++){
						localApduBlockRespond.getDataOut()[i]=bb[i+2];
					}									
				}else if(!tempRes.toLowerCase().startsWith("00")){
					short len = (short)(bb[0] & 0xff);
					localApduBlockRespond.setLenOut(len);
					for(int i=0;i<bb.length-3;i++){
						localApduBlockRespond.getDataOut()[i]=bb[i+1];
					}	
				}
				
				localApduBlockRespond.setSWA(bb[bb.length-2]);
				localApduBlockRespond.setSWB(bb[bb.length-1]);
	          
	          
				handler.setApduResult(localApduBlockRespond);
	        }
      }
    }
  }
}
