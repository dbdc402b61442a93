/*
 * Tests drive Updater.main through its command-line arguments and capture what it prints, checking
 * the error messages for bad arguments, for missing clock locks and for missing licence entries,
 * and then a full import for one lock. Locks are plugged in by writing a JSON file into the JUnit
 * temp folder and naming it in the senseapi.locks property. SenseApiImpl reads that file at each
 * call and keeps each imported package beside it, in a folder named after the lock's sn. Tests
 * that need locks set the property before running, and unplug clears it after each test.
 */
package updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs Updater.main as a command line would, against the stand-in server root the build makes.
class UpdaterTest {
	/**
	 * The path is relative to the working directory, and the import test later reads
	 * bin/license.txt under this same root.
	 */
	private static final String SERVER_ROOT = "--ServerRoot=target/server-root";

	@TempDir
	Path dir;

	@AfterEach
	void unplug() {
		// Without this, a later test would still see this test's locks file, because locks() only
		// returns an empty array when the property is unset.
		System.clearProperty("senseapi.locks");
	}

	private static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// A UTF-8 stream is used so the Chinese messages survive capture intact.
		System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
		try {
			Updater.main(args);
		} finally {
			// Restoring in finally keeps System.out usable for later tests even if main throws.
			System.setOut(out);
		}
		// Trimming drops the trailing newline, so a single message can be compared with
		// assertEquals.
		return bytes.toString(StandardCharsets.UTF_8).trim();
	}

	private static String lastLine(String output) {
		// When there is no newline, lastIndexOf gives -1, so the whole output is returned.
		return output.substring(output.lastIndexOf('\n') + 1);
	}

	// Writes the locks file that the stand-in reads and points it there.
	private void plug(String locksJson) throws IOException {
		// Files.writeString returns the path it wrote, so the file is written and named in one
		// step.
		System.setProperty("senseapi.locks", Files.writeString(dir.resolve("locks.json"), locksJson).toString());
	}

	// Entry names and contents, in turn.
	private String zip(String... entries) throws IOException {
		Path zip = Files.createTempFile(dir, "package", ".zip");
		try (ZipOutputStream writer = new ZipOutputStream(Files.newOutputStream(zip))) {
			// Arguments come in name and content pairs, so the count must be even.
			for (int index = 0; index < entries.length; index += 2) {
				writer.putNextEntry(new ZipEntry(entries[index]));
				writer.write(entries[index + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return zip.toString();
	}

	@Test
	void argumentsAreChecked() throws IOException {
		Path file = Files.createFile(dir.resolve("file"));
		// The result is root: it has a bin folder but no library file in it.
		Path noLibrary = Files.createDirectories(dir.resolve("root/bin")).getParent();
		assertTrue(run("x").startsWith("命令格式:"));
		assertEquals("错误：未设置--ServerRoot参数。", run("--ServerRoot=", file.toString()));
		assertEquals("错误：未设置--ServerRoot参数。", run("--Root=target/server-root", file.toString()));
		assertEquals("错误：不存在\"" + dir.resolve("none") + "\"目录。", run("--ServerRoot=" + dir.resolve("none"), file.toString()));
		assertEquals("错误：\"" + file + "\"不是一个目录。", run("--ServerRoot=" + file, file.toString()));
		assertEquals("错误：不存在" + noLibrary.resolve("bin/sense-api-linux-x64.so") + "文件。", run("--ServerRoot=" + noLibrary, file.toString()));
		assertEquals("错误：不存在\"" + dir.resolve("none.zip") + "\"文件。", run(SERVER_ROOT, dir.resolve("none.zip").toString()));
		assertEquals("错误：\"" + dir + "\"不是一个文件。", run(SERVER_ROOT, dir.toString()));
	}

	@Test
	void listingStopsWithoutClockLocks() throws IOException {
		String licensePackage = zip();
		// The named file does not exist, so no locks are found.
		System.setProperty("senseapi.locks", dir.resolve("none.json").toString());
		assertEquals("错误：未检测出任何时钟锁。", run(SERVER_ROOT, licensePackage));
		plug("[{sn:'0a',lock_info:{shell_num:'A1',h5_device_type:2}},{sn:'0b',lock_info:{shell_num:'B2',h5_device_type:3}}]");
		assertEquals("错误：壳号为B2的时钟锁不是时钟锁。", run(SERVER_ROOT, licensePackage));
	}

	@Test
	void licenceEntriesOfTheChosenLockAreNeeded() throws IOException {
		plug("[{sn:'0a',lock_info:{shell_num:'A1',h5_device_type:2}}]");
		String noText = zip("license-files/A1-license.d2c", "a1");
		assertEquals("错误：不能从" + noText + "文件的内部找到license-files/A1-license.txt。", lastLine(run(SERVER_ROOT, noText)));
		// This package has A1's text entry but a .d2c entry only for B2.
		String noPackage = zip("license-files/A1-license.txt", "licence", "license-files/B2-license.d2c", "b2");
		assertEquals("错误：不能从" + noPackage + "文件的内部找到license-files/A1-license.d2c。", lastLine(run(SERVER_ROOT, noPackage)));
	}

	@Test
	void chosenLockGetsItsLicenceAndPackages() throws IOException {
		// The sn is hex: slm_login2 matches the pin against the bytes 0x0a 0x1b.
		plug("[{sn:'0a1b',lock_info:{shell_num:'A1',h5_device_type:2}}]");
		// The text entry uses a backslash. The comm packages are listed out of order, and the
		// output shows them imported by name. The empty comm-2 fails because slm_update_ex rejects
		// zero-length data.
		String output = run(SERVER_ROOT, zip("license-files\\A1-license.txt", "licence of A1",
				"license-files/A1-license.d2c", "a1",
				"license-files/B2-license.d2c", "b2",
				"license-files/comm-3.d2c", "c3",
				"license-files/comm-2.d2c", "",
				"license-files/comm-1.d2c", "c1"));
		assertTrue(output.contains("自动选择了壳号为A1的时钟锁。"), output);
		assertEquals("licence of A1", Files.readString(Paths.get("target/server-root/bin/license.txt")));
		assertTrue(output.endsWith(String.join("\n",
				"成功导入license-files/A1-license.d2c文件。",
				"成功导入license-files/comm-1.d2c文件。",
				"不能导入license-files/comm-2.d2c文件。",
				"成功导入license-files/comm-3.d2c文件。",
				"更新操作结束。")), output);
		Path lock = dir.resolve("0a1b");
		// Three files: B2's package is not imported, and comm-2 failed.
		assertEquals(3, lock.toFile().list().length);
		// The numbered files follow the import order: A1 first, then comm-1, then comm-3.
		assertEquals(List.of("a1", "c1", "c3"), List.of(Files.readString(lock.resolve("1.d2c")),
				Files.readString(lock.resolve("2.d2c")), Files.readString(lock.resolve("3.d2c"))));
	}
}
