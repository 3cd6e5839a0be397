/*
 * Sends messages and uploads images through an HTTP messaging API, using one access token cached
 * in static fields for the whole JVM. updateAccessToken is called before each send and each
 * upload, and it fetches a new token only when the cached one is missing or too old. sendMessage
 * picks an image, news or text payload and posts it to each recipient or to all of them in one
 * request, through sendOneMessage. sendMessageInThread runs on a background thread. It waits until
 * the attachment sets are ready, writes a cover JPEG and a merged JPEG under a dated static
 * directory, and sends a news message that links to them. uploadImg posts image bytes and returns
 * the media id from the server.
 */
package com.cyvaza.wireless.util.weixin;

import com.cyvaza.wireless.common.config.WirelessProperties;
import com.cyvaza.wireless.common.mail.AttFiles;
import com.cyvaza.wireless.util.File.FileOperate;
import com.cyvaza.wireless.util.JavaTools;
import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.conn.UrlConnect;
import com.cyvaza.wireless.util.number.NumberConverter;
import com.cyvaza.wireless.util.thread.DataRunnable;
import com.cyvaza.wireless.util.thread.DataThread;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CyvazaService {
	/**
	 * Written only inside synchronized updateAccessToken. sendOneMessage and uploadImg read it
	 * after that call returns.
	 */
	private static String accessToken = null;
	private static long lastUpdateAccessTokenTime = 0;
	/**
	 * The default age limit is two hours minus 100 seconds, which is 7,100,000 ms. It is replaced
	 * by the server's expires_in minus 10 seconds once a token has been fetched.
	 */
	private static long lastUpdateAccessTokenTimeoutTime = 1000 * 60 * 60 * 2 - 100000;

	/**
	 * The base URL is read from configuration on every call, so a change to the property applies
	 * to the next request.
	 */
	private static String api() { return WirelessProperties.S().getString("weixin.cyvaza.apiurl", "https://qyapi.weixin.qq.com/cgi-bin"); }

	/**
	 * 更新全体用户的公共accessToken
	 */
	private static synchronized void updateAccessToken() {
		// If the fetch fails, accessToken keeps its old value (null or stale) and the next caller
		// tries again.
		if (accessToken == null
				|| System.currentTimeMillis() - lastUpdateAccessTokenTime > lastUpdateAccessTokenTimeoutTime) {
			String corpid = WirelessProperties.S().getString("weixin.cyvaza.corpid");
			String corpsecret = WirelessProperties.S().getString("weixin.cyvaza.corpsecret");

			/* 获得accessToken */
			UrlConnect conn = new UrlConnect(api() + "/gettoken?corpid=" + corpid
					+ "&corpsecret=" + corpsecret);
			conn.setTimeout(5000, 20000);
			int result = conn.connect();
			if (result == 200) {
				Map m = JavaTools.jsonStringToObject(conn.getBodyString("utf-8"), Map.class);
				if (m != null) {
					String token = (String) m.get("access_token");
					// expires_in is in seconds. For example, 7200 becomes 7,200,000 ms and sets
					// the limit to 7,190,000. If the field is missing, the value is -1 * 1000 =
					// -1000, so the previous limit is kept.
					long expires = JavaTools.toLong(m.get("expires_in"), -1) * 1000;
					if (expires > 10000) {
						lastUpdateAccessTokenTimeoutTime = expires - 10000;
					}
					if (JavaTools.stringIsNotNull(token)) {
						accessToken = token;
						// The fetch time is backdated by 10 seconds, so the token is refreshed
						// that much earlier than its age limit requires.
						lastUpdateAccessTokenTime = System.currentTimeMillis() - 10000; // 早10秒
					}
				}
			}
		}
	}

	/**
	 * The arguments travel to the thread as objs in this exact order. The method returns at once
	 * and the send result is discarded.
	 */
	public static void sendMessageInThread(String toUsers, String title, String content, AttFiles attFiles,
			AttFiles embFiles) {
		DataThread dt = new DataThread(new DataRunnable() {
			@Override
			public void run(Object... objs) {
				String toUsers = (String) objs[0];
				String title = (String) objs[1];
				String content = (String) objs[2];
				AttFiles attFiles = (AttFiles) objs[3];
				AttFiles embFiles = (AttFiles) objs[4];

				if (attFiles == null && embFiles == null) {
					sendMessage(toUsers, content, null, title, null, null);
				} else {
					// Polls once per second with no upper bound until every non-null set reports
					// that preparation is over.
					while ((attFiles != null && !attFiles.isPrepareOver())
							|| (embFiles != null && !embFiles.isPrepareOver())) {
						Tools.sleep(1000);
					}

					// pickFirstImages must run first, because mergeImages calls subBond and clear
					// on both sets.
					byte[] titleImgByte = WeixinUtil.pickFirstImages(attFiles, embFiles);
					byte[] imgByte = WeixinUtil.mergeImages(attFiles, embFiles);
					String titlePicUrl = null;
					String linkPicUrl = null;
					// If either image could not be built, the news message is sent with null
					// picture and link URLs.
					if (imgByte != null && titleImgByte != null) {

						String path = WirelessProperties.S().getString("backstage.tmpstatic.localpath");
						String httppath = WirelessProperties.S().getString("backstage.tmpstatic.httppath");
						// The yyyy-MM-dd subdirectory is added to both the disk path and the URL
						// path, so the URL points at the file just written.
						if (Tools.stringIsNotNull(path, httppath)) {
							if (!path.endsWith("/")) {
								path += "/";
							}
							if (!httppath.endsWith("/")) {
								httppath += "/";
							}
							String datePath = Tools.getTimeString("yyyy-MM-dd") + "/";
							path += datePath;
							httppath += datePath;
							FileOperate.createDirectorys(path); // 创建目录

							// 文件名由时间尾数与自增id拼接后转为62进制
							String fname = NumberConverter.decToN62(Tools.toLong(System.currentTimeMillis()
									% 100000000l + "" + WeixinUtil.getCurrentId()))
									+ ".jpg";
							FileOperate.writeToFile(path + fname, titleImgByte);
							FileOperate.setToTempFile(path + fname);
							titlePicUrl = httppath + fname;

							// The counter increments again, so this name differs from the cover's
							// name even within the same millisecond.
							fname = NumberConverter.decToN62(Tools.toLong(System.currentTimeMillis() % 100000000l
									+ "" + WeixinUtil.getCurrentId()))
									+ ".jpg";
							FileOperate.writeToFile(path + fname, imgByte);
							FileOperate.setToTempFile(path + fname);
							linkPicUrl = httppath + fname;

						}

					}
					// The merged image URL becomes the article link, and the cover URL becomes its
					// picture.
					sendMessage(toUsers, content, null, title, titlePicUrl, linkPicUrl);
				}
			}

			public void stop() {
			}
		}, toUsers, title, content, attFiles, embFiles);
		dt.start();
	}

	/**
	 * 发送消息
	 *
	 * @param toUsers
	 *            接受人id。以|号分割
	 * @param msg
	 *            消息内容
	 */
	public static boolean sendMessage(String toUsers, String msg, String imgId, String title, String imgUrl, String link) {
		// Recipients plus either msg or imgId are required, so a message with only a title is
		// rejected and returns false.
		if (JavaTools.stringIsNotNull(toUsers) && (JavaTools.stringIsNotNull(msg) || JavaTools.stringIsNotNull(imgId))) {
			String[] toUserList = makeUsers(toUsers);
			if (toUserList != null && toUserList.length > 0) {
				updateAccessToken();
				String agentId = WirelessProperties.S().getString("weixin.cyvaza.agentId", "1");
				// The touser value set here is overwritten per request in sendOneMessage.
				if (JavaTools.stringIsNotNull(accessToken, toUsers, agentId)) {
					Map<String, Object> m = new HashMap<String, Object>();
					m.put("touser", toUsers);
					m.put("agentid", agentId);
					m.put("safe", "0");

					// The payload type is chosen in priority order: image id first, then news if
					// there is any title, link or picture URL, then plain text.
					if (JavaTools.stringIsNotNull(imgId)) {
						m.put("msgtype", "image");
						Map<String, String> mm = new HashMap<String, String>();
						mm.put("media_id", imgId);
						m.put("image", mm);
					} else if (JavaTools.stringIsNotNull(title) || JavaTools.stringIsNotNull(link)
							|| JavaTools.stringIsNotNull(imgUrl)) { // 图文
						m.put("msgtype", "news");
						List<Object> lo = new ArrayList<Object>();
						Map<String, String> mm = new HashMap<String, String>();
						if (JavaTools.stringIsNotNull(title)) {
							mm.put("title", title);
						}
						if (JavaTools.stringIsNotNull(msg)) {
							mm.put("description", msg);
						}
						if (JavaTools.stringIsNotNull(link)) {
							mm.put("url", link);
						}
						if (JavaTools.stringIsNotNull(imgUrl)) {
							mm.put("picurl", imgUrl);
						}
						lo.add(mm);
						Map<String, Object> mmm = new HashMap<String, Object>();
						mmm.put("articles", lo);
						m.put("news", mmm);
					} else if (JavaTools.stringIsNotNull(msg)) {
						m.put("msgtype", "text");
						Map<String, String> mm = new HashMap<String, String>();
						mm.put("content", msg);
						m.put("text", mm);
					}

					boolean ok = false;
					// Sending one by one is the default. The result is true if at least one
					// recipient succeeded.
					boolean sendOneByOne = WirelessProperties.S().getBoolean("weixin.cyvaza.sendonebyone", true);
					if (sendOneByOne) {
						for (String toUser : toUserList) {
							ok |= sendOneMessage(m, toUser);
						}
					} else {
						// In batch mode, the recipients are split on any separator and rejoined
						// with |.
						ok = sendOneMessage(m, makeUserList(toUsers));
					}
					return ok;

				}
			}
		}
		return false;
	}

	/**
	 * Mutates the shared map's touser field before serialising it. Success requires HTTP 200 and
	 * errcode 0, and a missing errcode defaults to -1, which counts as failure.
	 */
	private static boolean sendOneMessage(Map<String, Object> m, String toUser) {
		UrlConnect conn = new UrlConnect(
				api() + "/message/send?access_token=" + JavaTools.encodePar(accessToken));
		m.put("touser", toUser);
		String body = JavaTools.objectToJsonString(m);
		if (body != null) {
			try {
				// Encoding errors are swallowed. If serialisation returned null, no post body is
				// set at all.
				conn.setPostBody(body.getBytes("utf-8"));
			} catch (Exception e) {
			}
		}

		conn.setTimeout(5000, 20000);
		int result = conn.connect();
		if (result == 200) {
			Map resm = JavaTools.jsonStringToObject(conn.getBodyString("utf-8"), Map.class);
			if (resm != null) {
				if (JavaTools.toInt(resm.get("errcode"), -1) == 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Any of these characters separates recipient ids.
	 */
	private static final char[] spliter = { '|', ',', ' ', '+' };

	private static String[] makeUsers(String users) {
		if (users != null) {
			return JavaTools.splitToList(users, spliter);
		}
		return null;
	}

	/**
	 * Null or empty tokens are skipped, so only real ids are joined with |. The method returns
	 * null when nothing remains.
	 */
	private static String makeUserList(String users) {
		if (users != null) {
			String[] ss = JavaTools.splitToList(users, spliter);
			if (ss != null && ss.length > 0) {
				StringBuffer strb = new StringBuffer();
				for (String s : ss) {
					if (JavaTools.stringIsNotNull(s)) {
						if (strb.length() > 0) {
							strb.append('|');
						}
						strb.append(s);
					}
				}
				if (strb.length() > 0) {
					return strb.toString();
				} else {
					return null;
				}
			}
		}
		return null;

	}

	/**
	 * 上传图片到微信服务器
	 *
	 * @param img
	 *            图片文件名，按扩展名判断类型（jpg、jpeg、png、gif）
	 * @param in
	 *            图片输入流，imgb为空时读取
	 * @param imgb
	 *            图片内容
	 * @return 上传成功返回media_id，否则返回null
	 */
	public static String uploadImg(String img, InputStream in, byte[] imgb) {
		// img must be non-null. An unrecognised extension returns null before the stream is read.
		String iname = img.toLowerCase();
		String contentType = null;
		if (iname.endsWith(".jpg") || iname.endsWith(".jpeg")) {
			contentType = "image/jpeg";
		} else if (iname.endsWith(".png")) {
			contentType = "image/png";
		} else if (iname.endsWith(".gif")) {
			contentType = "image/gif";
		}

		if (contentType != null) {
			byte[] f = imgb;
			// imgb takes precedence, and the stream is read only when imgb is null.
			if (f == null) {
				f = JavaTools.inputStreamToByteArray(in, -1);
			}

			if (f != null && f.length > 0) {
				updateAccessToken();
				if (JavaTools.stringIsNotNull(accessToken)) {
					UrlConnect conn = new UrlConnect(
							api() + "/media/upload?access_token="
									+ JavaTools.encodePar(accessToken) + "&type=image");
					conn.addPostFile(img, contentType, f);
					conn.setTimeout(5000, 20000);
					int result = conn.connect();
					if (result == 200) {
						Map m = JavaTools.jsonStringToObject(conn.getBodyString("utf-8"), Map.class);
						if (m != null) {
							// Unlike sendOneMessage, a missing errcode defaults to 0 here and
							// counts as success. The response type must also be image.
							if (JavaTools.toInt(m.get("errcode"), 0) == 0) {
								if ("image".equals(m.get("type"))) {
									return (String) m.get("media_id");
								}
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Sends a sample news message with test values.
	 */
	public static void main(String[] args) {
		sendMessage("testuser", "测试内容2", null, "测试标题2", "http://203.0.113.10/static/editortmp/2015-02-27/6P7Aa.jpg",
				"http://203.0.113.10/static/editortmp/2015-02-27/6P7Aa.jpg");
	}

}
