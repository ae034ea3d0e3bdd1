/*
 * Finds every META-INF/service.xml visible to an application class loader, registers one
 * ServiceBeanWrapper per bean element, and starts or stops them all as a single ServiceBean. start
 * must come before stop, because stop casts the loader to AppClassLoader and stops it. A loader
 * supplied through setLoader therefore has to be of that type. The map is filled by deploy during
 * start and emptied by stop.
 */
package com.jallero.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServiceLoader implements ServiceBean {
	private HashMap<String, ServiceBean> services = new HashMap<String, ServiceBean>();
	private boolean startted = false;
	private ClassLoader loader;

	private void deploy(URL url) {
		InputStream input = null;
		try {
			// The cast accepts only jar: URLs, so a service.xml found in a plain directory such as
			// conf fails here and is skipped after its stack trace prints. setDefaultUseCaches
			// changes the shared default for connections opened afterwards, not only for this one.
			URLConnection uc = (JarURLConnection) url.openConnection();
			uc.setDefaultUseCaches(false);
			input = uc.getInputStream();
			DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
			// 不解析外部实体,防止XXE
			domfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domfac.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			domfac.setExpandEntityReferences(false);
			DocumentBuilder dombuilder = domfac.newDocumentBuilder();
			Document doc = dombuilder.parse(input);
			Element root = doc.getDocumentElement();
			NodeList nodes = root.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node item = nodes.item(i);
				// Only direct children of the root named bean count. A bean without an id or class
				// attribute throws and ends the parse of that file. A repeated id replaces the
				// earlier wrapper, even across files.
				if (item.getNodeType() == Node.ELEMENT_NODE && "bean".equals(item.getNodeName())) {
					NamedNodeMap itemMaps = item.getAttributes();
					String id = itemMaps.getNamedItem("id").getNodeValue();
					String clazzName = itemMaps.getNamedItem("class").getNodeValue();
					if (clazzName != null)
						services.put(id, new ServiceBeanWrapper(id, clazzName, loader));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (input != null)
					input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void start() {
		try {
			if (loader == null) {
				// Without a preset loader, the base directory is where this class was loaded from.
				// For /opt/app/svc.jar it becomes /opt/app/, and the URL path is decoded so that
				// %20 turns into a space.
				URL url = ServiceLoader.class.getProtectionDomain().getCodeSource().getLocation();
				String filePath = null;
				try {
					filePath = URLDecoder.decode(url.getPath(), "utf-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (filePath.endsWith(".jar")) filePath = filePath.substring(0, filePath.lastIndexOf("/") + 1);
				File file = new File(filePath);
				String baseDir = file.getAbsolutePath();
				File basePath = new File(baseDir);
				System.setProperty("user.dir", basePath.getCanonicalPath());
				loader = AppJarLoader.createLoader(basePath, ServiceManager.class.getClassLoader());
			}
			Enumeration<URL> files = loader.getResources("META-INF/service.xml");
			while (files.hasMoreElements()) {
				URL url = files.nextElement();
				deploy(url);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Beans start in HashMap order, which is unspecified. startted becomes true even if some
		// beans failed or no file was found.
		for (ServiceBean bean : services.values()) {
			bean.start();
		}
		startted = true;
	}

	@Override
	public void stop() {
		for (ServiceBean bean : services.values()) {
			bean.stop();
		}
		this.services.clear();
		AppClassLoader appLoader = (AppClassLoader) loader;
		appLoader.stop();
		loader = null;
		startted = false;
	}

	public ArrayList<ServiceBean> getServices() {
		ArrayList<ServiceBean> all = new ArrayList<ServiceBean>();
		all.add(this);
		all.addAll(services.values());
		return all;
	}

	public ServiceBean getService(String id) {
		ServiceBean ret = null;
		synchronized (services) {
			ret = services.get(id);
		}
		return ret;
	}

	public ClassLoader getLoader() {
		return loader;
	}

	public void setLoader(ClassLoader loader) {
		this.loader = loader;
	}

	@Override
	public String getClazzName() {
		return "All service, stop this will stop all service object!";
	}

	@Override
	public String getId() {
		return this.getClass().getName();
	}

	@Override
	public boolean isStartted() {
		return startted;
	}

	@Override
	public Object propertyValue(String propertyName) {
		return null;
	}

	@Override
	public Object getBean() {
		return this;
	}
}
