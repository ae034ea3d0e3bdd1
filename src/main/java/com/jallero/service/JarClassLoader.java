/*
 * A class loader over the .jar files of one directory that answers class and resource lookups from
 * those jars first and falls back to a given parent. Lookups go through a second URLClassLoader,
 * ucl, over the same URLs. The superclass itself is built without the given parent, so the
 * inherited loadClass asks the system loader before it reaches findClass.
 */
package com.jallero.service;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Vector;

/**
 * 当前Jar的加载器，先在自身的Jar中加载类和资源文件，
 * 找不到时再到父加载器进行加载
 * @see java.lang.ClassLoader
 * */
public class JarClassLoader extends URLClassLoader {
	private ClassLoader parent = null;
	URLClassLoader ucl = null;
	
	public JarClassLoader(URL[] urls,ClassLoader parent) {
		super(urls);
		ucl = new URLClassLoader(urls);
		this.parent = parent;
	}

	/**
	 * Returns null when the directory holds no .jar files or cannot be listed; subdirectories are
	 * not searched.
	 */
	public static JarClassLoader getInstance(File dir,ClassLoader parent){
		File[] jars = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if(pathname.getName().endsWith(".jar")) return true;
				else return false;
			}
		});
		if(jars != null && jars.length > 0){
			URL[] urls = new URL[jars.length];
			for (int i=0;i<jars.length;i++) {
				try {
					urls[i] = jars[i].toURI().toURL();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return new JarClassLoader(urls,parent);
		}
		return null;
	}
	
    @Override
    public InputStream getResourceAsStream(String name) {
    	InputStream in = ucl.getResourceAsStream(name);
    	if(in == null) return parent.getResourceAsStream(name);
    	else return in;
    }
	
    /**
     * Reached only after the inherited delegation fails. ucl is tried first; on either a missing
     * class or a failed definition the given parent loads the class instead, and the parent's
     * ClassNotFoundException then propagates.
     */
    @Override
    protected Class<?> findClass(String name) throws java.lang.ClassNotFoundException {
    	try {
    		return ucl.loadClass(name);
		} catch (ClassNotFoundException e) {
			return parent.loadClass(name);
		} catch (NoClassDefFoundError f) {
			return parent.loadClass(name);
		}
    };
    
	/**
	 * Collects the ucl matches ahead of the parent's into one Vector, whose elements() supplies
	 * the returned Enumeration.
	 */
	@Override
	public Enumeration<URL> findResources(String name) throws IOException {
		Vector<URL> alist = new Vector<URL>();
		Enumeration<URL> e = ucl.getResources(name);
		while(e.hasMoreElements()){
			alist.add(e.nextElement());
		}
		e = parent.getResources(name);
		while(e.hasMoreElements()){
			alist.add(e.nextElement());
		}
		return alist.elements();
	}

	@Override
	public URL findResource(String name) {
		URL url = ucl.findResource(name);
		if(url != null) return url;
		else return parent.getResource(name);
	}

	public static void main(String[] args) {
		try {
			URL url = new URL("jar:file:/D:/temp/service/runtime/sample.app.service-1.0.jar!/log4j.xml");
			JarURLConnection jarConnection = (JarURLConnection)url.openConnection();
			jarConnection.getInputStream();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
