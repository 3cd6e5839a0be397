/*
 * Ties the port-forwarding ServerList to the servlet context lifecycle. On startup it may first
 * point the ServerList log at a configured name. It then builds a ServerList from the configured
 * file, resolved to a real path, and stores it in the context. On shutdown it reads that list back
 * from the context and removes all of its servers.
 */
package com.cyvaza.wireless.util.net.tcp.repeater.server.web;

import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.net.tcp.repeater.server.ctrl.ServerList;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Servlet 生命周期监听器
 * 用来获取配置文件，配置 ServerList
 * 并且在程序结束之后移除所有 RepeaterServer
 *
 */
public class RepeaterServerListener
		implements ServletContextListener
{
	private static final long serialVersionUID = 1L;

	public void contextDestroyed(ServletContextEvent sce)
	{
		ServerList.log.debug("RepeaterServerListener: 端口转发服务器关闭");
		ServletContext context = sce.getServletContext();
		ServerList sl = ServerList.getServerListFromServletContext(context);
		// Checked for null because startup only creates a list when the RepeaterServerList init
		// parameter is set.
		if(sl!=null)
		{
			sl.removeAllServer();
		}

		ServerList.log.debug("RepeaterServerListener: 端口转发服务器关闭执行完毕");
	}

	public void contextInitialized(ServletContextEvent sce)
	{
		ServletContext context = sce.getServletContext();
		String slog = context.getInitParameter("RepeaterServerListLogname");
		if(Tools.stringIsNotNull(slog))
		{
			ServerList.log.init(slog);
		}
		ServerList.log.debug("RepeaterServerListener: 端口转发服务器启动");

		String slname = context.getInitParameter("RepeaterServerList");
		if (Tools.stringIsNotNull(slname))
		{
			ServerList.log.debug("RepeaterServerListener: 设置 ServerList 配置文件："+slname);
			ServerList.createServerListToServletContext(context.getRealPath(slname), context);
		}
		else
		{
			ServerList.log.debug("RepeaterServerListener: 未设置 ServerList 配置文件");
		}
		ServerList.log.debug("RepeaterServerListener: 端口转发服务器启动执行完毕");
	}

}
