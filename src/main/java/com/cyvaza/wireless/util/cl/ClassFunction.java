package com.cyvaza.wireless.util.cl;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * 类扫描工具
 */
public class ClassFunction {

	/**
	 * 取得包(含子包)下所有能加载的类, 不执行静态初始化, 加载或链接失败的类跳过
	 */
	public static Set<Class<?>> getClasses(String packageName) {
		Set<Class<?>> classes = new LinkedHashSet<Class<?>>();
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = ClassFunction.class.getClassLoader();
		}
		String path = packageName.replace('.', '/');
		try {
			Enumeration<URL> roots = loader.getResources(path);
			while (roots.hasMoreElements()) {
				URL url = roots.nextElement();
				if ("file".equals(url.getProtocol())) {
					addDir(new File(URLDecoder.decode(url.getFile(), "UTF-8")), packageName, loader, classes);
				} else if ("jar".equals(url.getProtocol())) {
					JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
					Enumeration<JarEntry> entries = jar.entries();
					while (entries.hasMoreElements()) {
						String name = entries.nextElement().getName();
						if (name.startsWith(path + "/") && name.endsWith(".class")) {
							add(name.substring(0, name.length() - 6).replace('/', '.'), loader, classes);
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return classes;
	}

	private static void addDir(File dir, String packageName, ClassLoader loader, Set<Class<?>> classes) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					addDir(f, packageName + "." + f.getName(), loader, classes);
				} else if (f.getName().endsWith(".class")) {
					add(packageName + "." + f.getName().substring(0, f.getName().length() - 6), loader, classes);
				}
			}
		}
	}

	private static void add(String name, ClassLoader loader, Set<Class<?>> classes) {
		try {
			Class<?> c = Class.forName(name, false, loader);
			c.getDeclaredMethods();
			classes.add(c);
		} catch (Throwable e) {
		}
	}
}
