/*
 * Covers several small helpers: a gzip input stream with a prefix, URL encoding, a class loader
 * cached per path, named settings, an option set, a comparator by map value and a length-prefixed
 * packet. Each test builds its input inline and checks exact output.
 */
package WelraTec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPInputStream;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilityTest {

	@Test
	void gzipStreamGunzipsToPrefixThenSource() throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 3000; i++) text.append("line ").append(i).append('\n');
		byte[] source = text.toString().getBytes(StandardCharsets.UTF_8);
		GzipInputStream in = new GzipInputStream("head:".getBytes(StandardCharsets.UTF_8), new ByteArrayInputStream(source));
		byte[] gz = in.readAllBytes();
		// Once the stream is drained, both read forms return -1.
		assertEquals(-1, in.read(new byte[8], 0, 8));
		assertEquals(-1, in.read());
		// The JDK's GZIPInputStream can read the output, and it holds the prefix bytes followed by
		// the source.
		String out = new String(new GZIPInputStream(new ByteArrayInputStream(gz)).readAllBytes(), StandardCharsets.UTF_8);
		assertEquals("head:" + text, out);
	}

	@Test
	void urlEncode() throws Exception {
		// é becomes its two UTF-8 bytes, C3 A9, and /, ?, = and & are all percent-encoded.
		assertEquals("%C3%A9%2Fx%3Fy%3D1%26z", UrlEncoder.urlEncode("é/x?y=1&z"));
		// * is written %2a with a lower-case digit, while . is written %2E.
		assertEquals("a%2ab c%2E", UrlEncoder.urlEncode("a*b c."));
		assertEquals("a%20", UrlEncoder.urlEncode("a "));
	}

	@Test
	void classLoaderForFolderAndJar(@TempDir Path dir) throws Exception {
		Path classes = Files.createDirectory(dir.resolve("classes"));
		Path src = Files.writeString(dir.resolve("Hello.java"), "public class Hello {}");
		// Compiles Hello with the JDK compiler and packs the same class file into hello.jar, so
		// both kinds of path hold one class.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), src.toString()));
		File jar = dir.resolve("hello.jar").toFile();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new JarEntry("Hello.class"));
			out.write(Files.readAllBytes(classes.resolve("Hello.class")));
		}
		for (String path : new String[] { classes.toString(), jar.getPath() }) {
			CachedClassLoader loader = CachedClassLoader.forPath(path);
			// The class is defined by the cached loader itself, and asking forPath again with the
			// same path returns the same instance.
			assertSame(loader, loader.loadClass("Hello").getClassLoader());
			assertSame(loader, CachedClassLoader.forPath(path));
		}
		// Different paths get different loaders.
		assertNotSame(CachedClassLoader.forPath(classes.toString()), CachedClassLoader.forPath(jar.getPath()));
	}

	@Test
	void namedSettingsKeepTheirValues() throws Exception {
		NamedSettings.getInstance("utility-a").set("Mode", "fast");
		assertEquals("fast", NamedSettings.getInstance("utility-a").get("Mode"));
		// Values are kept per instance name, so utility-b does not see the Mode set on utility-a.
		assertNull(NamedSettings.getInstance("utility-b").get("Mode"));
	}

	@Test
	void optionSetKeepsTheFirstValue() {
		Option trace = new Option("trace"), cache = new Option("cache");
		// trace is set twice and keeps the first value, true; cache holds the string yes, which
		// getFlag does not count as set.
		OptionSet set = new OptionSet().set(trace, true).set(trace, false).set(cache, "yes");
		assertTrue(set.getFlag(trace));
		assertTrue(set.getBoolean(cache, true));
		// Changes made on the builder reach only the built copy; the original set's cache flag
		// stays false.
		OptionSet built = set.toBuilder().set(cache, true).build();
		assertTrue(built.getFlag(trace) && built.getFlag(cache));
		assertFalse(set.getFlag(cache));
	}

	@Test
	void mapValueComparatorSortsKeysByValue() {
		HashMap<String, Integer> ranks = new HashMap<>();
		ranks.put("c", 3);
		ranks.put("a", 1);
		ranks.put("b", 2);
		List<String> keys = new ArrayList<>(Arrays.asList("c", "b", "a"));
		// Keys are sorted by their mapped values, 1, 2, 3, not by their starting order.
		keys.sort(new MapValueComparator(ranks));
		assertEquals(Arrays.asList("a", "b", "c"), keys);
	}

	@Test
	void packetWithLengthTagsTheLengthWidth() {
		PacketWithLength packet = new PacketWithLength();
		packet.setPayload(new byte[] { 7, 8 });
		// A 2-byte payload is written as two header bytes, a one-byte length of 2, and then the
		// payload.
		assertArrayEquals(new byte[] { 0x74, (byte) 0xC1, 2, 7, 8 }, packet.toBytes());
		packet.setPayload(new byte[255]);
		// 255 still fits in one length byte.
		assertArrayEquals(new byte[] { 0x74, (byte) 0xC1, (byte) 255 }, Arrays.copyOf(packet.toBytes(), 3));
		packet.setPayload(new byte[300]);
		byte[] bytes = packet.toBytes();
		// 300 needs two length bytes, 1 and 44 (1 * 256 + 44), and the second header byte changes
		// from 0xC1 to 0xD1; the total is 2 + 2 + 300 = 304.
		assertArrayEquals(new byte[] { 0x74, (byte) 0xD1, 1, 44 }, Arrays.copyOf(bytes, 4));
		assertEquals(304, bytes.length);
	}
}
