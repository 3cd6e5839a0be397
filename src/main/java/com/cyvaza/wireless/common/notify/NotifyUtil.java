package com.cyvaza.wireless.common.notify;

import com.cyvaza.wireless.common.config.WirelessProperties;
import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.notify.JmsPublisher;
import com.cyvaza.wireless.util.notify.JmsSubscriber;
import com.cyvaza.wireless.util.notify.data.NotifyDataSubscriberInterface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通知分发：配置了notify.jms.topic时经JMS主题分发到各JVM，否则在本JVM内分发
 */
public class NotifyUtil {
	private static final Map<String, List<NotifyPicker>> pickers = new HashMap<String, List<NotifyPicker>>();
	private static boolean inited = false;
	private static JmsPublisher publisher;

	static synchronized void register(NotifyPicker p) {
		init();
		String k = p.type + "|" + p.name;
		List<NotifyPicker> l = pickers.get(k);
		if (l == null) {
			l = new ArrayList<NotifyPicker>();
			pickers.put(k, l);
		}
		l.add(p);
	}

	static void send(NotifyData d) {
		init();
		if (publisher != null) {
			publisher.sendMessage(d);
		} else {
			deliver(d);
		}
	}

	static void deliver(NotifyData d) {
		List<NotifyPicker> l;
		synchronized (NotifyUtil.class) {
			l = pickers.get(d.type + "|" + d.name);
			l = l == null ? null : new ArrayList<NotifyPicker>(l);
		}
		if (l != null) {
			for (NotifyPicker p : l) {
				p.add(d);
			}
		}
	}

	private static synchronized void init() {
		if (inited) {
			return;
		}
		inited = true;
		WirelessProperties s = WirelessProperties.S();
		String url = s.getString("notify.jms.providerurl");
		String topic = s.getString("notify.jms.topic");
		String user = s.getString("notify.jms.username");
		String pw = s.getString("notify.jms.password");
		user = Tools.stringIsNotNull(user) ? user : null;
		pw = Tools.stringIsNotNull(pw) ? pw : null;
		if (Tools.stringIsNotNull(url, topic)) {
			JmsSubscriber sub = new JmsSubscriber();
			sub.setProviderURL(url);
			sub.setTopicBindingName(topic);
			sub.setUserName(user);
			sub.setPassword(pw);
			sub.addReceiver(new NotifyDataSubscriberInterface() {
				public void onMessage(Serializable message) {
					if (message instanceof NotifyData) {
						deliver((NotifyData) message);
					}
				}
			});
			sub.start();
			publisher = JmsPublisher.createInstance("NotifyUtil", null, null, null, null, url, topic, null, user, pw, 0, 1);
		}
	}

	public static class NotifyData implements Serializable {
		private static final long serialVersionUID = 1L;
		private String type;
		private String name;
		private Object msg;

		NotifyData(String type, String name, Object msg) {
			this.type = type;
			this.name = name;
			this.msg = msg;
		}

		public Object getMsg() {
			return msg;
		}
	}
}
