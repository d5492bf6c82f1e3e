/*
 * Reads the local IP and MAC once at class load and packs parts of both into HOSTMARK, the host
 * code AcmUtil places at the front of its generated ids.
 */
package com.brivazo.algo.taichi.sdk.component.acm.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Formatter;
import java.util.Locale;

class SysUtil {
	
	public static String localIp = "";
	public static String localMAC = "";
	public static final long HOSTMARK;
	static{
		// Any failure is swallowed; both strings are assigned only after every lookup succeeds, so
		// on failure they stay empty and HOSTMARK becomes 0.
		try{
			// 获取本机IP地址和MAC地址
			InetAddress address = InetAddress.getLocalHost();
			NetworkInterface ni = NetworkInterface.getByInetAddress(address);
			ni.getInetAddresses().nextElement().getAddress();

			// 获取机器MAC地址
			byte[] macBytes = ni.getHardwareAddress();
			// 获取本机IP地址。
			String sIP = address.getHostAddress();
			String sMAC = "";
        	Formatter formatter = new Formatter();
			for (int i = 0; i < macBytes.length; i++) {
            	// The Formatter appends each byte, so toString returns all text so far, ending as
            	// hyphen-joined hex pairs.
            	sMAC = formatter.format(Locale.getDefault(), "%02X%s", macBytes[i], (i < macBytes.length - 1) ? "-" : "").toString();
        	}
			localMAC = sMAC;
			localIp = sIP;
		}catch(Throwable e){
			
		}
		// 主机码依赖上面取得的IP和MAC
		HOSTMARK = createHostMark();
	}
	public static long createHostMark(){		
		try{
			long ipVal = 0, macVal = 0;
			String[] ipArr = localIp.split("\\.",-1);
			if(null != ipArr && ipArr.length == 4){
				// 取ip最后两位
				ipVal = ((Long.parseLong(ipArr[2]) << 8) | Long.parseLong(ipArr[3]));
			}
			
			String[] macArr = localMAC.split("-",-1);
			if(null != macArr && macArr.length == 6){
				// 取mac 倒数第二位低4位 和 最后一位
				macVal = (((CompressUtil.decompress(macArr[4],16) & 0xF) << 8) | CompressUtil.decompress(macArr[5],16));
			}
			if(ipVal == 0 && macVal == 0){
				return 0;
			}
			// Example: IP a.b.3.7 and MAC ending 4A-2F give (0xA2F << 16) | 0x0307 = 0x0A2F0307.
			return (macVal << 16) | ipVal;
		}catch(Exception e){
			return 0;
		}
	}
}
