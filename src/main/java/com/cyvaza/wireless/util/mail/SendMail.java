/*
 * Sends one e-mail from the command line. main builds a SendMail, whose constructor parses
 * flag/value pairs into the m_ fields with getArgs and then reads the whole body from standard
 * input with readContent. send then passes those fields to the static sendMail, which fills an
 * Apache Commons HtmlEmail and sends it over SMTP. Both the parse and the read must succeed before
 * m_cansend is set, so send does nothing after a bad command line. getEMail and getEMailList turn
 * "name<address>" text into {address, name} pairs for every sender and recipient field, and
 * sendUbestBackstageMail reuses the same static path with settings from WirelessProperties.
 */
package com.cyvaza.wireless.util.mail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeUtility;

import com.cyvaza.wireless.common.config.WirelessProperties;

import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.HtmlEmail;

/** 
 * 描述: 命令行发送邮件，邮件内容从标准输入读取<br> 
 */
public class SendMail {
	/**
	 * Each flag is followed by exactly one value token, and getArgs consumes them as pairs, so a
	 * flag given last with no value is ignored.
	 */
	private static final String ARG_TITLE = "-s";
	private static final String ARG_FROM = "-f";
	private static final String ARG_TO = "-t";
	private static final String ARG_CC = "-cc";
	private static final String ARG_BCC = "-bcc";
	private static final String ARG_TYPE = "-m";
	private static final String ARG_ENCODE = "-e";
	private static final String ARG_REPLY = "-r";
	private static final String ARG_HOST = "-h";
	private static final String ARG_LOCALHOSTNAME = "-l";
	private static final String ARG_ATTACH = "-a";
	private static final String ARG_AUTH = "-au";
	private static final String ARG_AUTHPASSWD = "-aup";
	private static final String ARG_TLS = "-tls";
	private static final String ARG_DEBUG = "-debug";

	/**
	 * Only these two values of m_type produce a message body in sendMail; any other -m value sends
	 * the mail without text.
	 */
	private static final String BODY_TYPE_TEXT = "text/plain";
	private static final String BODY_TYPE_HTML = "text/html";

	private String m_type = BODY_TYPE_TEXT;
	private String m_title = null;
	// email address, name
	private String[] m_from = null;
	// authenticator username and password
	private String[] m_auth = null;
	// email address, name
	private String[] m_reply = null;
	// email address, name
	private String[][] m_to = null;
	// email address, name
	private String[][] m_cc = null;
	// email address, name
	private String[][] m_bcc = null;
	// debug flag, tls flag
	private boolean m_debug = false;
	private boolean m_tls = false;
	// /a/b.txt, /c/d.gif, e.rar
	private List<String> m_att = null;

	/**
	 * Raw bytes of standard input, decoded with m_encode only at send time.
	 */
	private byte[] m_content = null;
	/**
	 * Set only when both argument parsing and body reading succeed; send checks it.
	 */
	private boolean m_cansend = false;

	private String m_host = null;
	/**
	 * Charset for the body and for re-decoding names in encodeString; GBK unless -e is given.
	 */
	private String m_encode = "GBK";
	//smtp validate localhostname
	private String m_localHostname = null;

	/**
	 * 构造函数 <br> 
	 * @param args
	 */
	public SendMail(String[] args) {
		// On failure the arguments are echoed, each in quotes, and m_cansend stays false, so a
		// later send does nothing.
		if (!getArgs(args)) {
			System.err.println("error on get args.");
			System.err.println("you input is:");
			StringBuffer str = new StringBuffer();
			if (args != null) {
				for (int i = 0; i < args.length; i++) {
					str.append(" \"").append(args[i]).append("\"");
				}
			}
			System.err.println(str.toString());
		} else {
			if (!readContent()) {
				System.err.println("error on read content.");
			} else {
				m_cansend = true;
				// These JVM-wide properties set a 30 s read timeout and a 1 s connect timeout, in
				// milliseconds, for the JDK's sun.net clients, for the whole process.
				System.setProperty("sun.net.client.defaultReadTimeout", "30000");
				System.setProperty("sun.net.client.defaultConnectTimeout", "1000");
			}
		}
	}

	/**
	 * 编码字符串 <br> 
	 * @param str
	 * @return
	 */
	public String encodeString(String str) {
		// Re-decoding happens only when the JVM reports ISO-8859-1 as its file-name encoding: each
		// char is turned back into its byte and the bytes are decoded with m_encode, so two chars
		// from one two-byte GBK character become that single character. In every other case the
		// string is returned unchanged.
		if (!"ISO-8859-1".equalsIgnoreCase(System.getProperty("sun.jnu.encoding"))) return str;
		try {
			str = new String(str.getBytes("iso-8859-1"), m_encode);
		} catch (UnsupportedEncodingException e) {
			// An unknown m_encode leaves the string as it was.
			System.err.println("encode " + str + " error: " + e);
		}
		return str;
	}

	/**
	 * 获取参数 <br> 
	 * @param args
	 * @return
	 */
	private boolean getArgs(String[] args) {
		if (args != null) {
			// The loop stops one short of the end, so args[i + 1] is always a valid index. A pair
			// with a null or empty flag or value is skipped without consuming the value, so the
			// value token is then tested as a flag.
			for (int i = 0; i < (args.length - 1); i++) {
				if (args[i] == null || args[i].equals("") || args[i + 1] == null || args[i + 1].equals("")) {
					continue;
				}

				// Flags not listed fall through without advancing i, so their value is examined as
				// the next flag.
				if (args[i].equals(ARG_DEBUG)) {
					i++;
					// Any value other than true, in any case, turns the flag off.
					m_debug = "true".equals(args[i].trim().toLowerCase());
				} else if (args[i].equals(ARG_TLS)) {
					i++;
					m_tls = "true".equals(args[i].trim().toLowerCase());
				} else if (args[i].equals(ARG_TITLE)) {
					i++;
					m_title = args[i].trim();
				} else if (args[i].equals(ARG_FROM)) {
					i++;
					m_from = getEMail(args[i].trim());
				} else if (args[i].equals(ARG_REPLY)) {
					i++;
					m_reply = getEMail(args[i].trim());
				} else if (args[i].equals(ARG_TO)) {
					i++;
					// A repeated -t, -cc or -bcc replaces the earlier list instead of adding to
					// it, and a list with no valid address gives null.
					m_to = getEMailList(args[i].trim());
				} else if (args[i].equals(ARG_CC)) {
					i++;
					m_cc = getEMailList(args[i].trim());
				} else if (args[i].equals(ARG_BCC)) {
					i++;
					m_bcc = getEMailList(args[i].trim());
				} else if (args[i].equals(ARG_TYPE)) {
					i++;
					m_type = args[i].trim();

				} else if (args[i].equals(ARG_ENCODE)) {
					i++;
					m_encode = args[i].trim();
				} else if (args[i].equals(ARG_HOST)) {
					i++;
					m_host = args[i].trim();
				} else if (args[i].equals(ARG_ATTACH)) {
					// Unlike the recipient flags, -a may be repeated, and each path is appended.
					if (m_att == null) {
						m_att = new ArrayList<String>();
					}
					m_att.add(args[++i].trim());
				} else if (args[i].equals(ARG_AUTH)) {
					// -au and -aup fill slots 0 and 1 of one shared array, in either order. Giving
					// only -aup leaves the user slot null, which sendMail treats as no
					// authentication.
					if (m_auth == null) {
						m_auth = new String[2];
					}
					m_auth[0] = args[++i].trim();
				} else if (args[i].equals(ARG_AUTHPASSWD)) {
					if (m_auth == null) {
						m_auth = new String[2];
					}
					m_auth[1] = args[++i].trim();
				} else if (args[i].equals(ARG_LOCALHOSTNAME)) {
					i++;
					m_localHostname = args[i].trim();
				}

			}

			// Title, sender and at least one valid To address are required, checked in that order,
			// and the first missing one is reported before usage is printed. Encoding runs here,
			// after the loop, so -e applies wherever it appears on the line.
			if (m_title == null || m_title.equals("")) {
				System.out.println("no title");
			} else {
				// 编码标题
				m_title = encodeString(m_title);
				System.out.println("title: " + m_title);
				if (m_from != null) {
					// 编码发件人
					m_from[1] = encodeString(m_from[1]);
					System.out.println("from: " + m_from[1] + " " + m_from[0]);
					if (m_reply == null) {
						// Without -r the reply pair is the same array as the sender, which is
						// already encoded, so it is not encoded twice.
						m_reply = m_from;
					} else {
						// 编码回复人
						m_reply[1] = encodeString(m_reply[1]);
					}
					System.out.println("reply: " + m_reply[1] + " " + m_reply[0]);
					if (m_to != null) {
						// 编码接收人
						for (int i = 0; i < m_to.length; i++) {
							m_to[i][1] = encodeString(m_to[i][1]);
							System.out.println("to: " + m_to[i][1] + " " + m_to[i][0]);
						}
						if (m_cc != null) {
							// 编码抄送人
							for (int i = 0; i < m_cc.length; i++) {
								m_cc[i][1] = encodeString(m_cc[i][1]);
								System.out.println("cc: " + m_cc[i][1] + " " + m_cc[i][0]);
							}
						}

						if (m_bcc != null) {
							// 编码暗送人
							for (int i = 0; i < m_bcc.length; i++) {
								m_bcc[i][1] = encodeString(m_bcc[i][1]);
								System.out.println("bcc: " + m_bcc[i][1] + " " + m_bcc[i][0]);
							}
						}

						if (m_att != null) {
							// 遍历附件
							for (int i = 0; i < m_att.size(); i++) {
								System.out.println("attach: " + m_att.get(i));
							}
						}

						// cc, bcc and attachments are optional; only the title, sender and
						// receiver checks can fail the parse.
						return true;
					} else {
						System.out.println("no reseiver");
					}
				} else {
					System.out.println("no sender");
				}
			}
		}
		// 打印例子
		printExample();
		return false;
	}

	/**
	 * 打印使用例子 <br> 
	 */
	public static void printExample() {
		// Prints one usage line: required flags first, optional ones in brackets, and it ends with
		// the redirect of the body file to standard input.
		System.out.println("example: ");
		System.out.print(ARG_TITLE + " title");
		System.out.print(" " + ARG_FROM + " sender<sender@abc.com>");
		System.out.print(" " + ARG_TO + " receiver1<receiver1@abc.com>,receiver2<receiver2@abc.com>");
		System.out.print(" [");
		System.out.print(ARG_TYPE + " [" + BODY_TYPE_TEXT + " | " + BODY_TYPE_HTML + "]");
		System.out.print(" " + ARG_CC + " cc1<cc1@abc.com>,cc2<cc2@abc.com>");
		System.out.print(" " + ARG_BCC + " bcc1<bcc1@abc.com>,bcc2<bcc2@abc.com>");
		System.out.print(" " + ARG_ENCODE + " [|gb2312|utf-8|iso-8859-1]");
		System.out.print(" " + ARG_REPLY + " replyer@abc.com");
		System.out.print(" " + ARG_HOST + " mail.abc.com");
		System.out.print(" " + ARG_ATTACH + " /a/b.txt");
		System.out.print(" " + ARG_AUTH + " username");
		System.out.print(" " + ARG_AUTHPASSWD + " password");
		System.out.print(" " + ARG_LOCALHOSTNAME + " localhost");
		System.out.print(" " + ARG_TLS + " [false|true]");
		System.out.print(" " + ARG_DEBUG + " [false|true]");
		System.out.print("]");
		System.out.println(" < filename");
	}

	/**
	 * 获取邮件列表 <br> 
	 * @param str
	 * @return
	 */
	public static String[][] getEMailList(String str) {
		String[][] mailist = null;
		if (str != null) {
			String[] emaillist = str.trim().split(",");
			if (emaillist.length > 0) {
				ArrayList<String[]> elist = new ArrayList<String[]>();

				for (int j = 0; j < emaillist.length; j++) {
					String[] l = getEMail(emaillist[j]);
					if (l != null) {
						elist.add(l);
					}
				}
				if (elist.size() > 0) {
					mailist = new String[elist.size()][];
					for (int j = 0; j < elist.size(); j++) {
						mailist[j] = elist.get(j);
					}
				}
			}
		}
		return mailist;
	}

	/**
	 * 获取邮件地址 
	 *         输入为name<address>类型，获取结果是数组，第0个是emailaddress，第1个是name
	 * @param str
	 * @return
	 */
	public static String[] getEMail(String str) {
		// 第0个是emailaddress，第1个是name
		String[] email = null;
		if (str != null && !str.equals("")) {
			String address = "";
			String name = "";
			// 如果地址中包含<，就分别取出邮件地址和名称，否则name取@之前的部分
			int npos = str.indexOf('<');
			if (npos > 0 && str.endsWith(">")) {
				name = str.substring(0, npos);
				address = str.substring(npos + 1, str.length() - 1);
			} else {
				address = str;
				npos = address.indexOf('@');

				if (npos > 0) {
					name = address.substring(0, npos);
				}
			}
			// 检查邮件地址格式
			if (address.matches("(?i)^[_a-z0-9-]+(\\.[_a-z0-9-]+)*@[a-z0-9-]+(\\.[a-z0-9-]+)*$")) {
				// Reached only when the address matched the case-insensitive pattern, which allows
				// letters, digits, _ and - in dot-separated parts; the name itself is never
				// checked.
				email = new String[2];
				email[0] = address;
				email[1] = name;
			}
		}
		if (email == null) {
			// Every rejected input, including null or empty, is logged here and null is returned,
			// which callers treat as absent.
			System.out.println("address " + str + " is bad address.");
		}
		return email;
	}

	/**
	 * 读邮件内容 <br> 
	 * @return
	 */
	private boolean readContent() {
		// 用缓冲区保存输入流
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try {
			int num = 0;
			byte[] buf = new byte[2048];
			// Reads until read returns -1 at end of input and holds the whole body in memory.
			// Standard input is closed afterwards, so it can be read only once per process.
			while ((num = System.in.read(buf)) > 0) {
				// 只写入实际读到的num个字节
				buffer.write(buf, 0, num);
			}
			System.in.close();
			buffer.flush();
			m_content = buffer.toByteArray();
			return true;
		} catch (IOException e) {
			// Any I/O error leaves m_content null and makes the constructor refuse to send.
			System.out.print("read content error: " + e);
		}
		return false;
	}

	/**
	 * 发送 <br> 
	 */
	public void send() {
		// Does nothing when the constructor failed. The boolean result of sendMail is discarded,
		// and the outcome is only printed.
		if (m_cansend) {
			sendMail(m_title, m_from, m_reply, m_to, m_cc, m_bcc, m_type, m_content, m_encode, m_host, m_att, m_auth, m_localHostname, m_tls, m_debug);
		}
	}

	/**
	 * 发送邮件 
	 *         标题、发件人 、收件人、类型、内容、编码、服务器、附件
	 * @param title[0] from[0,1] to[0,1] cc[0,1] bcc[0,1] type[0] content[0] encode[0]
	 * @param host
	 * @param att
	 * @param reply
	 * @param auth
	 * @param debug
	 * @return
	 */
	public static boolean sendMail(String title, String[] from, String[] reply, String[][] to, String[][] cc, String[][] bcc, String type, byte[] content, String encode,
			String host, List<String> att, String[] auth, String localHostname, boolean tls, boolean debug) {
		// Delegates to the full overload with no embedded files.
		return sendMail(title, from, reply, to, cc, bcc, type, content, encode, host, att, null, auth, localHostname, tls, debug);
	}

	/**
	 * 发送邮件 <br> 
	 * @param title
	 * @param from
	 * @param reply
	 * @param to
	 * @param cc
	 * @param bcc
	 * @param type
	 * @param content
	 * @param encode
	 * @param host
	 * @param att
	 * @param emb
	 * @param auth
	 * @param debug
	 * @return
	 */
	public static boolean sendMail(String title, String[] from, String[] reply, String[][] to, String[][] cc, String[][] bcc, String type, byte[] content, String encode,
			String host, List<String> att, List<String> emb, String[] auth, String localHostname, boolean tls, boolean debug) {
		// 邮件对象
		HtmlEmail email = new HtmlEmail();
		// Any exception from setup or sending is caught at the end and turned into false.
		try {
			// 设置是否调试
			if (debug) {
				email.setDebug(true);
			}
			int port = 0;
			// 设置服务器地址
			if (host != null) {
				// 开启ssl
				if (host.toLowerCase().startsWith("ssl://")) {
					email.setSSL(true);
					host = host.substring(6);
				}
				// 设置端口
				int npos = host.lastIndexOf(':');
				if (npos > 0) {
					try {
						port = Integer.parseInt(host.substring(npos + 1));
					} catch (Exception e) {
					}
					host = host.substring(0, npos);
				}
				email.setHostName(host);
			}

			// 设置端口
			if (port > 0) {
				if (email.isSSL()) {
					// With SSL the number is given to both the SSL port and the SMTP port setting.
					email.setSslSmtpPort(String.valueOf(port));
				}
				email.setSmtpPort(port);
			}

			// 验证
			if (auth != null && auth.length == 2 && auth[0] != null && !"".equals(auth[0])) {
				// Authentication needs a two-slot array with a non-empty user; a null password is
				// sent as an empty one.
				email.setAuthenticator(new DefaultAuthenticator(auth[0], (auth[1] == null ? "" : auth[1])));
			}

			// set TLS
			if (tls) {
				email.setTLS(true);
			}

			// 设置smtp协议中客户端声明的本机域名
			if (localHostname != null) {
				// This is the host name the client declares in the SMTP greeting; it is
				// "localhost" when none is passed.
				email.getMailSession().getProperties().put("mail.smtp.localhost", localHostname);
			} else {
				email.getMailSession().getProperties().put("mail.smtp.localhost", "localhost");
			}

			// 设置编码
			email.setCharset(encode);
			// 发件人
			if (from != null) {
				// Display names are always B-encoded as GBK, whatever encode is, while the body
				// uses encode as its charset.
				email.setFrom(from[0],
                        MimeUtility.encodeText(from[1], "GBK",
                                "B"));
			}
			// 回复地址
			if (reply != null) {
				email.addReplyTo(reply[0], MimeUtility.encodeText(reply[1], "GBK", "B"));
			}
			// 标题
			email.setSubject(MimeUtility.encodeText(title, "GBK", "B"));
			// 收件人
			if (to != null && to.length > 0) {
				for (int i = 0; i < to.length; i++) {
					email.addTo(to[i][0], MimeUtility.encodeText(to[i][1], "GBK", "B"));
				}
			}
			// 抄送人
			if (cc != null && cc.length > 0) {
				for (int i = 0; i < cc.length; i++) {
					email.addCc(cc[i][0], MimeUtility.encodeText(cc[i][1], "GBK", "B"));
				}
			}
			// 暗送人
			if (bcc != null && bcc.length > 0) {
				for (int i = 0; i < bcc.length; i++) {
					email.addBcc(bcc[i][0], MimeUtility.encodeText(bcc[i][1], "GBK", "B"));
				}
			}

			// 附件
			if (att != null && att.size() > 0) {
				for (String fname : att) {
					if (fname != null && !"".equals(fname)) {
						EmailAttachment attachment = new EmailAttachment();
						attachment.setDisposition(EmailAttachment.ATTACHMENT);
						attachment.setPath(fname);
						String name = getFileName(fname);
						attachment.setName(name);
						attachment.setDescription(name);
						email.attach(attachment);
					}
				}
			}

			// The body bytes are decoded with the charset that was set on the message. An unknown
			// charset or null content ends in the catch, and the method returns false.
			String contentStr = new String(content, encode);
			// 嵌入
			if (emb != null && emb.size() > 0) {
				for (String fname : emb) {
					try {
						File f = new File(fname);
						if (f.isFile() && f.exists()) {
							// Each existing file is embedded, and every "cid:{name}" placeholder
							// in the body, such as "cid:{logo.gif}", is replaced by the content id
							// the library returns. A failure on one file is ignored and the rest
							// continue.
							String cid = email.embed(f, f.getName());
							if (cid != null && content != null) {
								contentStr = replaceAll(contentStr, "cid:{" + f.getName() + "}", "cid:" + cid);
							}
						}
					} catch (Exception e) {
					}
				}
			}

			// 内容
			if (type.equals(BODY_TYPE_TEXT)) {
				// A type other than these two exact strings sets no body.
				email.setTextMsg(contentStr);
			} else if (type.equals(BODY_TYPE_HTML)) {
				email.setHtmlMsg(contentStr);
			}

			email.send();
			System.out.println("send mail accomplished");
			return true;
		} catch (Exception e) {
			System.out.print("send mail error: " + e.getMessage());
			e.printStackTrace(System.out);
			return false;
		}
	}

	/**
	 * 获取文件名 <br> 
	 * @param path
	 * @return
	 */
	private static String getFileName(String path) {
		// Takes the later of the last / and the last \, so "C:\a\b.txt" gives "b.txt" and a bare
		// "e.rar" stays as it is.
		int npos = path.lastIndexOf('/');
		int npos2 = path.lastIndexOf('\\');
		if (npos < npos2) {
			npos = npos2;
		}
		String name = path;
		if (npos >= 0) {
			name = path.substring(npos + 1);
		}

		return name;
	}

	/**
	 * 发送后台系统邮件 <br> 
	 * @param title
	 * @param to
	 * @param cc
	 * @param type
	 * @param content
	 * @param encode
	 * @param att
	 */
	public static void sendUbestBackstageMail(String title, String to, String cc, String type, String content, String encode, List<String> att) {
		// Returns silently when the title or the content is missing.
		if (content == null || title == null) {
			return;
		}

		// 验证用户名和密码
		String[] user = { WirelessProperties.S().getString("mail.backstage.user"), WirelessProperties.S().getString("mail.backstage.password") };

		byte[] body = null;
		try {
			// With no encoding the bytes come from the platform default charset and the message
			// charset is utf-8. An unsupported encoding leaves body null, so sendMail returns
			// false.
			body = (encode == null ? content.getBytes() : content.getBytes(encode));
		} catch (UnsupportedEncodingException e) {
		}
		// User and password come from the mail.backstage.user and mail.backstage.password
		// properties, and the fixed sender text is parsed by getEMail. There is no reply-to or
		// bcc, the host comes from mail.backstage.host with a fixed fallback, TLS is on and debug
		// is off, and the send result is discarded.
		SendMail.sendMail(title, SendMail.getEMail("系统邮件<system@mailer.example>"), null, SendMail.getEMailList(to), SendMail.getEMailList(cc), null, (type == null ? BODY_TYPE_TEXT
				: type), body, (encode == null ? "utf-8" : encode), WirelessProperties.S().getString("mail.backstage.host", "172.16.2.12"), att, user, "smtp.mailer.example", true, false);
	}

	/**
	 * 字符串替换 <br> 
	 * @param str
	 * @param key
	 * @param to
	 * @return
	 */
	private static String replaceAll(String str, String key, String to) {
		// Plain, non-regex replacement of every occurrence of key. Scanning resumes after each
		// match, so replaced text is never rescanned.
		if (str == null || key == null || str.equals("") || key.equals("")) {
			return str;
		}
		StringBuffer strbuf = new StringBuffer();
		int begin = 0;
		int slen = str.length();
		int npos = 0;
		int klen = key.length();
		// Example: str "xAyA", key "A", to "B": the matches at 1 and 3 append "xB" and then "yB",
		// begin reaches 4, and the result is "xByB". A null to simply deletes the matches.
		while (begin < slen && (npos = str.indexOf(key, begin)) >= begin) {
			strbuf.append(str.substring(begin, npos));
			if (to != null) {
				strbuf.append(to);
			}
			begin = npos + klen;
		}
		// begin stays 0 only when nothing matched, because a match at index 0 still moves it past
		// the key.
		if (begin == 0) {
			// 无需替换
			return str;
		}
		if (begin < slen) {
			strbuf.append(str.substring(begin));
		}

		return strbuf.toString();
	}

	/**
	 * main <br> 
	 * @param args
	 */
	public static void main(String[] args) {
		// With no arguments only usage is shown, and standard input is not read.
		if (args != null && args.length > 0) {
			SendMail send = new SendMail(args);
			send.send();
		} else {
			printExample();
		}
	}
}
