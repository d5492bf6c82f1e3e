/*
 * Builds and decodes compact identifiers. getSigId and getGroupId join the host code
 * SysUtil.HOSTMARK, the current millisecond time and an atomic counter, each rendered by
 * CompressUtil in base SIGID_COMPRESS_ARY, and reverseSigId splits a 13-character sig id back into
 * those parts. id2url and url2id map a long id to a base-36 string and back. isAcm screens
 * characters, then parses into AcmInfo and runs AcmValidateProxy's basic check.
 */
package com.brivazo.algo.taichi.sdk.component.acm.util;

import com.brivazo.algo.taichi.sdk.component.acm.assemble.AcmValidateProxy;
import com.brivazo.algo.taichi.sdk.component.acm.domain.AcmInfo;
import com.brivazo.algo.taichi.sdk.component.acm.domain.SigId;

import java.math.BigInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AcmUtil {

	private static final Logger log = LoggerFactory.getLogger(AcmUtil.class);

	/**
	 * Separate static counters for sig ids and group ids; incrementAndGet gives concurrent callers
	 * distinct values, of which the id keeps only a remainder.
	 */
	private static final AtomicLong ACM_CREATE_COUNTER = new AtomicLong(0);
	private static final AtomicLong ACM_GI_CREATE_COUNTER = new AtomicLong(0);
	private static final int SIGID_COMPRESS_ARY = CompressUtil.MAX_ARY;
	private static final int ID_URL_ARY = 36;

	/**
	 * <b>function:</b>生成SIG编号，由主机码(5位)、时间戳(7位)和序号(1位)组成。
	 * @return SIG编号
	 */
	public static String getSigId() {
		long messageId = ACM_CREATE_COUNTER.incrementAndGet();
		long requestTime = System.currentTimeMillis();

		/*
		 * 序号对 MAX_ARY_2 取模，不小于 MAX_ARY 的部分记入主机码的最低位。
		 */
		messageId = (messageId % CompressUtil.MAX_ARY_2);
		// Shifting frees the host code's lowest bit to flag a sequence of at least
		// CompressUtil.MAX_ARY.
		long markId = (SysUtil.HOSTMARK << 1);
		markId = (messageId >= CompressUtil.MAX_ARY) ? markId | 0x00000001 : markId;

		StringBuilder sb = new StringBuilder();
		sb.append(StringUtils.leftPad(CompressUtil.compress(markId, SIGID_COMPRESS_ARY), 5, '0'));
		sb.append(StringUtils.leftPad(CompressUtil.compress(requestTime, SIGID_COMPRESS_ARY), 7, '0'));
		sb.append(CompressUtil.compress(messageId % SIGID_COMPRESS_ARY, SIGID_COMPRESS_ARY));
		return sb.toString();
	}

	public static String getGroupId() {
		long messageId = ACM_GI_CREATE_COUNTER.incrementAndGet();
		long requestTime = System.currentTimeMillis();

		/*
		 * 序号对1024取模，不小于512的部分记入主机码的最低位。
		 */
		final int RADIX = 1024;
		final int HALF_RADIX = RADIX>>1;
		// Example: counter 700 gives 700 % 1024 = 700, which is at least 512, so the host code's
		// low bit is set and the suffix encodes 700 % 512 = 188.
		messageId = (messageId % RADIX);
		long markId = (SysUtil.HOSTMARK << 1);
		markId = (messageId >= HALF_RADIX) ? markId | 0x00000001 : markId;

		StringBuilder sb = new StringBuilder();
		sb.append(StringUtils.leftPad(CompressUtil.compress(markId, SIGID_COMPRESS_ARY), 5, '0'));
		sb.append(StringUtils.leftPad(CompressUtil.compress(requestTime, SIGID_COMPRESS_ARY), 7, '0'));
		sb.append(StringUtils.leftPad(CompressUtil.compress(messageId % HALF_RADIX, SIGID_COMPRESS_ARY), 2, '0'));
		return sb.toString();
	}

	/**
	 * <b>function:</b>解析13位的SIG编号，得到主机IP和MAC的末两段、时间戳和序号。
	 * @param sid
	 * @return SigId对象，长度不为13时返回null
	 */
	public static SigId reverseSigId(String sid) {
		int sigL = sid.length();
		// Only exactly 13 characters are decoded; a null sid throws NullPointerException on
		// length().
		if (sigL != 13) {
			return null;
		}
		SigId sig = new SigId(sid);

		// 前5位：主机码，最低位为序号的高位标志
		String os =sid.substring(0, 5);
		long osV = CompressUtil.decompress(os, SIGID_COMPRESS_ARY);
		// A set low bit means the sequence was at least SIGID_COMPRESS_ARY, so that amount is
		// added back to the last digit's value.
		long msgId = ((osV & 0x00000001) == 1) ? SIGID_COMPRESS_ARY : 0;
		osV = osV >> 1;
		// Unpacks as SysUtil.createHostMark packed: bits 0-7 and 8-15 are the last and third IP
		// octets, 16-23 the last MAC byte, 24-27 the fifth byte's low nibble.
		long ip2 = osV & 0x000000FF;
		long ip1 = (osV >> 8) & 0x000000FF;
		long mac2 = (osV >> 16) & 0x000000FF;
		long mac1 = (osV >> 24) & 0x0000000F;

		sig.setIp("xx.xx." + ip1 + "." + ip2);
		sig.setMac("xx-xx-xx-xx-x" + CompressUtil.compress(mac1, 16) + "-" + CompressUtil.compress(mac2, 16));

		// 中间7位：时间戳
		String timeS = sid.substring(5, sigL - 1);
		long time = CompressUtil.decompress(timeS, SIGID_COMPRESS_ARY);
		sig.setTime(time);
		final String DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss:SSS";
		sig.setDate(DateFormatUtils.format(time, DATE_FORMAT_PATTERN));
		// 最后1位：序号
		String msgIdS = sid.substring(sigL - 1, sigL);
		msgId += CompressUtil.decompress(msgIdS, SIGID_COMPRESS_ARY);
		sig.setMsgId(msgId);
		return sig;
	}

	public static String id2url(long id){
		String returnValue = "";
		try{
			// Example: id 10 becomes 10*2+56 = 76, base 36 "24", prefixed with "1" to give "124".
			returnValue = 1+Long.toString(id*2+56, ID_URL_ARY);
		}catch(Exception e){
			log.error("id 2 url convert error ", e);
		}
		return returnValue;
	}
	public static long url2id(String url){
		// Blank input or the word null, in any case and with surrounding spaces, yields 0, as do
		// parse failures, so 0 also means invalid.
		if(StringUtils.isBlank(url) || "null".equals(StringUtils.trimToEmpty(url).toLowerCase())){
			return 0;
		}
		url = url.substring(1);
		try{
			// Drops the leading character and parses the rest in base 36; a value beyond long
			// range makes parseLong throw, giving 0. "124" gives 76, then (76-56)/2 = 10;
			// negatives clamp to 0.
			Long reInt = Long.parseLong(new BigInteger(url, ID_URL_ARY).toString(10));
			reInt = (reInt-56)/2;
			reInt = reInt > 0 ? reInt:0;
			return reInt;
		}catch(Exception e){
			return 0;
		}
	}
	
	public static boolean isAcm(String str){
		if(StringUtils.isBlank(str)){
			return false;
		}
		
		char[] acmchars = str.toCharArray();
		//字符ascii 48~57 数字， 97~122小写字母， 65~90大写字母，以及 '_'、'-'、'.'
		for(int i=0;i<acmchars.length;i++){
			int chr = acmchars[i];
			if((chr<48 || chr >57) && (chr < 97 || chr > 122)
					&& chr !='_' && chr != '-' && chr != '.' 
							&& (chr < 65 || chr > 90)) 
				return false;
		}
		
		try {
			AcmInfo acmInfo = AcmInfo.parse(str);
			return AcmValidateProxy.basicalValidate(acmInfo);
		} catch(Exception e) {
			log.debug("",e);
		}
		
		return false;
	}
	
	private AcmUtil() {
		super();
		throw new UnsupportedOperationException(
				"This is a utility class and cannot be instantiated");
	}

}
