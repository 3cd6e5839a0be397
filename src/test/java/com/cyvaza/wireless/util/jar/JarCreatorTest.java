package com.cyvaza.wireless.util.jar;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarCreatorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void jar(File f, String... entries) throws Exception {
		Manifest m = new Manifest();
		m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		m.getMainAttributes().putValue("MIDlet-Name", "Game");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(f), m);
		for (String e : entries) {
			out.putNextEntry(new JarEntry(e));
			if (!e.endsWith("/"))
				out.write(("old " + e).getBytes(StandardCharsets.UTF_8));
		}
		out.close();
	}

	private static String entry(JarFile j, String name) throws Exception {
		byte[] b = new byte[100];
		int n = j.getInputStream(j.getEntry(name)).read(b);
		return new String(b, 0, n, StandardCharsets.UTF_8);
	}

	@Test
	public void rewritePackage() throws Exception {
		File oldDir = tmp.newFolder("old"), newDir = tmp.newFolder("new");
		jar(new File(oldDir, "g.jar"), "pkg/", "pkg/A.class", "r.txt");
		Files.write(new File(oldDir, "g.jad").toPath(),
				"MIDlet-Name: Game\r\nMIDlet-Jar-Size: 1\r\nMIDlet-Jar-URL: g.jar\r\n".getBytes(StandardCharsets.UTF_8));
		File r = tmp.newFile("r.txt");
		Files.write(r.toPath(), "new r".getBytes(StandardCharsets.UTF_8));
		Map<String, String> attrs = new HashMap<String, String>();
		attrs.put("MIDlet-Name", "NewGame");
		Map<String, String> files = new HashMap<String, String>();
		files.put("r.txt", r.getPath());

		JarCreator c = new JarCreator();
		assertTrue(c.makePackage(oldDir.getPath() + "/", newDir.getPath() + "/", "g", attrs, attrs, files));
		File newJar = new File(newDir, "g.jar");
		assertEquals("NewGame", c.getJarManifestMap(newJar.getPath()).get("MIDlet-Name"));
		JarFile j = new JarFile(newJar);
		assertEquals("new r", entry(j, "r.txt"));
		assertEquals("old pkg/A.class", entry(j, "pkg/A.class"));
		j.close();
		Map<String, String> jad = c.getJadManifest(new File(newDir, "g.jad").getPath());
		assertEquals("NewGame", jad.get("MIDlet-Name"));
		assertEquals(String.valueOf(newJar.length()), jad.get("MIDlet-Jar-Size"));
		assertEquals("g.jar", jad.get("MIDlet-Jar-URL"));
	}

	@Test
	public void mergeJarsSharingAFolder() throws Exception {
		File a = tmp.newFile("a.jar"), b = tmp.newFile("b.jar"), dest = new File(tmp.getRoot(), "ab.jar");
		jar(a, "pkg/", "pkg/A.class");
		jar(b, "pkg/", "pkg/B.class");
		Map<String, String> attrs = Collections.singletonMap("MIDlet-Vendor", "v");
		long len = new JarCreator().makeJar(new String[] { a.getPath(), b.getPath() }, dest.getPath(), null, attrs, null);
		assertEquals(dest.length(), len);
		JarFile j = new JarFile(dest);
		Set<String> names = new HashSet<String>();
		for (JarEntry e : Collections.list(j.entries()))
			names.add(e.getName());
		assertEquals("v", j.getManifest().getMainAttributes().getValue("MIDlet-Vendor"));
		j.close();
		assertEquals(new HashSet<String>(java.util.Arrays.asList("META-INF/MANIFEST.MF", "pkg/", "pkg/A.class", "pkg/B.class")), names);
	}

	@Test
	public void filesAndJarsWithoutAttributeChanges() throws Exception {
		File a = tmp.newFile("a.jar"), b = tmp.newFile("b.jar"), dest = new File(tmp.getRoot(), "ab.jar");
		jar(a, "pkg/A.class", "r.txt");
		jar(b, "pkg/B.class");
		File r = tmp.newFile("r.txt");
		Files.write(r.toPath(), "new r".getBytes(StandardCharsets.UTF_8));
		long len = new JarCreator().makeJar(new String[] { a.getPath(), b.getPath() }, dest.getPath(), null, null,
				Collections.singletonMap("r.txt", r.getPath()));
		assertEquals(dest.length(), len);
		JarFile j = new JarFile(dest);
		assertEquals("new r", entry(j, "r.txt"));
		assertEquals("old pkg/B.class", entry(j, "pkg/B.class"));
		assertEquals("Game", j.getManifest().getMainAttributes().getValue("MIDlet-Name"));
		j.close();
	}
}
