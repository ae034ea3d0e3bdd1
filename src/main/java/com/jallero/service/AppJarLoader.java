/*
 * Builds a class loader for an application directory, registering its conf folder as a resource
 * repository and each .jar directly inside lib, then starting it.
 */
package com.jallero.service;

import java.io.File;
import java.io.FileFilter;

public class AppJarLoader{
	
	public static ClassLoader createLoader(File dir,ClassLoader parent){
		AppClassLoader loader = new AppClassLoader(parent);
		loader.setDelegate(true);
		//添加资源目录,方便通过getResource://,getResources://方式加载配置文件
		//比如:log4j.xml,spring-beans.xml等
		File config = new File(dir, "conf");
		if(config.exists()) loader.addRepository(config);
		
		File libHome = new File(dir, "lib");
		if(libHome.exists()){
			File[] jars = libHome.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if(pathname.getName().endsWith(".jar")) return true;
					else return false;
				}
			});
			// An exception while adding one jar stops the rest from being added, but the loader is
			// still started with whatever was added.
			try {
				if(jars != null && jars.length > 0){
					for (File jarFile : jars) {
						loader.addJar(jarFile);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		loader.start();
		return loader;
	}
}
