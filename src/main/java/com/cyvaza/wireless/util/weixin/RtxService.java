/*
 * Sends a message to one or more users through an HTTP alert endpoint whose URL comes from
 * configuration, and reports success only when the endpoint answers with status 200.
 */
package com.cyvaza.wireless.util.weixin;

import com.cyvaza.wireless.common.config.WirelessProperties;
import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.conn.UrlConnect;

public class RtxService {
	/**
	 * 发送消息
	 * 
	 * @param toUsers
	 *            接受人id。以,或|号分割
	 * @param msg
	 *            消息内容
	 */
	public static boolean sendMessage(String toUsers, String msg) {
		int res = 0;
		// If either argument fails this check, res stays 0 and no request is made, so the method
		// returns false.
		if (Tools.stringIsNotNull(toUsers, msg)) {
            // Commas become "|", so "a,b" is sent as "a|b".
            toUsers = Tools.replaceAll(toUsers, ",", "|");
            UrlConnect conn = new UrlConnect(WirelessProperties.S().getString("rtx.cyvaza.alerturl",
                    "http://10.0.0.27:82/alert.php"));
            conn.addGetPar("type", "rtx");
            conn.addGetPar("user", toUsers);

            conn.addPostPar("content", msg);
            // These limits keep a slow endpoint from holding up the caller.
            conn.setTimeout(1000, 2000);
            res = conn.connect(false);
		}
		if (res == 200) {
			return true;
		}

		return false;
	}
}
