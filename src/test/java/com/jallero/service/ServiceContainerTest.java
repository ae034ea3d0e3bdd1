/*
 * Tests build a deploy folder in a temporary directory, with conf files and a lib jar holding
 * SampleService and a service.xml, then check the loaders and the service lifecycle against it.
 * deployDir and writeJar make that layout, and capture redirects System.out and System.err to
 * collect what a call prints. One test packs the directory that holds ServiceManager's classes
 * into a runnable jar and runs it in a child JVM, reading its merged output from a log file. The
 * other tests drive AppJarLoader, ServiceLoader, ServiceManager, JarClassLoader and LogFactory in
 * the same JVM.
 */
package com.jallero.service;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServiceContainerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// The bean without id ends the parse, so "after" is never deployed.
	private static final String SERVICE_XML = "<beans>"
			+ "<bean id=\"sample\" class=\"com.jallero.service.SampleService\"/>"
			+ "<bean id=\"missing\" class=\"no.such.Service\"/>"
			+ "<bean id=\"nostart\" class=\"java.lang.Object\"/>"
			+ "<bean class=\"com.jallero.service.SampleService\"/>"
			+ "<bean id=\"after\" class=\"com.jallero.service.SampleService\"/>"
			+ "</beans>";

	/** The layout ServiceLoader.start expects: conf/ with a file and a service.xml, lib/ with a service jar. */
	private File deployDir() throws Exception {
		// The TemporaryFolder rule gives each test its own folder and deletes it afterwards, so
		// deployDir can be called once per test.
		File dir = tmp.newFolder("app");
		// mkdirs creates both conf and conf/META-INF.
		new File(dir, "conf/META-INF").mkdirs();
		new File(dir, "lib").mkdir();
		Files.write(new File(dir, "conf/app.properties").toPath(), "name=app".getBytes());
		Files.write(new File(dir, "conf/META-INF/service.xml").toPath(),
				"<beans><bean id=\"confbean\" class=\"com.jallero.service.SampleService\"/></beans>".getBytes());
		Map<String, byte[]> entries = new HashMap<String, byte[]>();
		entries.put("META-INF/service.xml", SERVICE_XML.getBytes("UTF-8"));
		// Reading through Paths.get works only while the test classes sit as files on disk, not
		// inside a jar.
		entries.put("com/jallero/service/SampleService.class",
				Files.readAllBytes(Paths.get(SampleService.class.getResource("SampleService.class").toURI())));
		writeJar(new File(dir, "lib/sample.jar"), new Manifest(), entries);
		return dir;
	}

	private static void writeJar(File jar, Manifest manifest, Map<String, byte[]> entries) throws IOException {
		// This sets the version on the caller's manifest, which the JarOutputStream constructor
		// writes as the jar's first entry.
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				// Each putNextEntry closes the previous entry, and closing the stream finishes the
				// last one.
				out.putNextEntry(new JarEntry(entry.getKey()));
				out.write(entry.getValue());
			}
		}
	}

	/** Runs r with System.out and System.err both written into the returned text. */
	private static String capture(Runnable r) {
		// The old streams are restored in finally, so a failing Runnable does not leave the test
		// run printing into the buffer.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream both = new PrintStream(buf, true);
		System.setOut(both);
		System.setErr(both);
		try {
			r.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buf.toString();
	}

	@Test(timeout = 60000)
	public void containerJarStartsServicesAndStopsThemAtExit() throws Exception {
		File dir = deployDir();
		Path classes = Paths.get(ServiceManager.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Map<String, byte[]> entries = new HashMap<String, byte[]>();
		for (Path p : Files.walk(classes).filter(Files::isRegularFile).collect(Collectors.toList()))
			entries.put(classes.relativize(p).toString().replace(File.separatorChar, '/'), Files.readAllBytes(p));
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, ServiceManager.class.getName());
		File jar = new File(dir, "container.jar");
		writeJar(jar, manifest, entries);

		File log = new File(dir, "out.log");
		// Using this JVM's java binary with -jar leaves the built jar as the child's only
		// classpath; stderr is merged into out.log.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar",
				jar.getPath()).redirectErrorStream(true).redirectOutput(log).start();
		// waitFor returns false if the child is still running after 50 seconds, which stays within
		// the test's 60-second timeout.
		assertTrue(p.waitFor(50, TimeUnit.SECONDS));
		String out = new String(Files.readAllBytes(log.toPath()));
		assertTrue(out, out.contains("Service: sample started!"));
		// SampleService.start prints true only when ServiceManager's lookup of "sample" returns
		// that same instance while it is starting.
		assertTrue(out, out.contains("sample found itself: true"));
		assertTrue(out, out.contains("Service: sample stopped!"));
		assertTrue(out, out.contains("shutdown successful"));
	}

	@Test
	public void deploysFromGivenLoaderSkippingBrokenBeans() throws Exception {
		ClassLoader loader = AppJarLoader.createLoader(deployDir(), getClass().getClassLoader());
		final ServiceLoader sl = new ServiceLoader();
		sl.setLoader(loader);
		sl.start();
		List<ServiceBean> all = sl.getServices();
		assertSame(sl, all.get(0));
		// The count is 4: the loader itself plus sample, missing and nostart. The bean without an
		// id stops the parse before "after".
		assertEquals(4, all.size());
		ServiceBean sample = sl.getService("sample");
		assertTrue(sample.isStartted());
		assertTrue(sl.isStartted());
		assertFalse(sl.getService("missing").isStartted());
		assertFalse(sl.getService("nostart").isStartted());
		assertNull(sl.getService("after"));
		// Only the jar's service.xml is deployed here, so the bean from conf's service.xml is
		// absent.
		assertNull(sl.getService("confbean"));
		assertNull(sl.getService("unknown"));
		// app.properties resolves before stop, and the check after stop expects null once the
		// loader is closed.
		assertNotNull(loader.getResource("app.properties"));

		String out = capture(new Runnable() {
			public void run() {
				sl.stop();
			}
		});
		assertTrue(out.contains("Service: sample stopped!"));
		// "missing" never started, so stopping produces no message for it.
		assertFalse(out.contains("Service: missing"));
		assertFalse(sample.isStartted());
		assertFalse(sl.isStartted());
		assertNull(loader.getResource("app.properties"));
	}

	@Test
	public void loaderOverFolderFindsConfFilesAndLibClasses() throws Exception {
		ClassLoader loader = AppJarLoader.createLoader(deployDir(), null);
		assertNotNull(loader.getResource("app.properties"));
		// The two copies are conf/META-INF/service.xml and the one inside lib/sample.jar.
		assertEquals(2, Collections.list(loader.getResources("META-INF/service.xml")).size());
		// With a null parent, the class must be defined by the created loader itself.
		assertSame(loader, loader.loadClass(SampleService.class.getName()).getClassLoader());
	}

	@Test
	public void managerStartsAgainAndStops() {
		ServiceManager sm = ServiceManager.getInstance();
		sm.start();
		ServiceLoader first = sm.getServiceLoader();
		assertFalse(sm.isStopped());
		// A second start replaces the ServiceLoader, and the asserts expect the first one to be
		// stopped.
		sm.start();
		assertFalse(first.isStartted());
		assertNotSame(first, sm.getServiceLoader());
		assertNull(sm.getService("unknown"));
		sm.stop();
		assertTrue(sm.isStopped());
	}

	@Test
	public void jarClassLoaderAsksItsJarsBeforeParent() throws Exception {
		File dir = deployDir();
		File conf = new File(dir, "conf");
		// The conf folder holds no jar, and the assert expects null for it.
		assertNull(JarClassLoader.getInstance(conf, null));
		// The parent has a null parent of its own, so it sees only the conf folder.
		ClassLoader parent = new URLClassLoader(new URL[] { conf.toURI().toURL() }, null);
		JarClassLoader jcl = JarClassLoader.getInstance(new File(dir, "lib"), parent);
		List<URL> found = Collections.list(jcl.getResources("META-INF/service.xml"));
		assertEquals(2, found.size());
		// The jar's entry comes ahead of the parent's file URL, so the jar is searched first.
		assertEquals("jar", found.get(0).getProtocol());
		assertEquals("jar", jcl.getResource("META-INF/service.xml").getProtocol());
		// app.properties exists only in conf, so this lookup falls through to the parent.
		assertNotNull(jcl.getResource("app.properties"));
	}

	@Test
	public void jarClassLoaderMainOpensItsFixedEntry() {
		String out = capture(new Runnable() {
			public void run() {
				JarClassLoader.main(new String[0]);
			}
		});
		assertTrue(out, out.contains("sample.app.service-1.0.jar"));
	}

	@Test
	public void logWritesMessagesAndTraces() {
		String out = capture(new Runnable() {
			public void run() {
				Log log = LogFactory.getLog(ServiceContainerTest.class);
				log.info("hello");
				log.error("broken", new IllegalStateException("cause"));
			}
		});
		assertTrue(out.contains("hello"));
		assertTrue(out.contains("broken"));
		assertTrue(out.contains("java.lang.IllegalStateException: cause"));
		// The exception is created inside the anonymous Runnable, so its trace has a frame
		// starting with ServiceContainerTest (as ServiceContainerTest$1.run).
		assertTrue(out.contains("at com.jallero.service.ServiceContainerTest"));
	}
}
