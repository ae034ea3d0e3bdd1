package com.jallero.service;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads from the conf folder and lib jars that AppJarLoader hands it. They are only searched once
 * start has been called; stop closes them.
 */
public class AppClassLoader extends URLClassLoader {
	private boolean delegate = false;
	private List<URL> repositories = new ArrayList<URL>();

	public AppClassLoader(ClassLoader parent) {
		super(new URL[0], parent);
	}

	/**
	 * true: the parent is asked first; false: this loader's own repositories first.
	 */
	public void setDelegate(boolean delegate) {
		this.delegate = delegate;
	}

	public void addRepository(File dir) {
		try {
			repositories.add(dir.toURI().toURL());
		} catch (IOException e) {
			LogFactory.getLog(AppClassLoader.class).error("Repository: " + dir + " add failed!", e);
		}
	}

	public void addJar(File jar) throws IOException {
		repositories.add(jar.toURI().toURL());
	}

	public void start() {
		for (URL url : repositories) {
			addURL(url);
		}
	}

	public void stop() {
		try {
			close();
		} catch (IOException e) {
			LogFactory.getLog(AppClassLoader.class).error("AppClassLoader stop failed!", e);
		}
		LogFactory.release(this);
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		if (delegate)
			return super.loadClass(name, resolve);
		synchronized (getClassLoadingLock(name)) {
			Class<?> clazz = findLoadedClass(name);
			if (clazz == null) {
				try {
					clazz = findClass(name);
				} catch (ClassNotFoundException e) {
					return super.loadClass(name, resolve);
				}
			}
			if (resolve)
				resolveClass(clazz);
			return clazz;
		}
	}

	@Override
	public URL getResource(String name) {
		URL url = delegate ? null : findResource(name);
		return url != null ? url : super.getResource(name);
	}
}
