/*
 * Stand-in for the clock-lock vendor's Java API: the lock is a device, so this plain class, with
 * only the members Updater calls, lets the updater run without one. 0L means success. The locks
 * plugged in are read at each call from the JSON file that the system property senseapi.locks
 * names; what is imported into a lock is kept beside that file, in a folder named after its sn.
 */
package senseapi.api.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SenseApiImpl {
	private static final long FAILED = 1L;

	// 插入的时钟锁：没有设置或没有该文件时为空数组。
	private static JsonArray locks() {
		String path = System.getProperty("senseapi.locks");
		if (path == null || !new File(path).isFile()) {
			return new JsonArray();
		}
		try {
			return JsonParser.parseString(Files.readString(new File(path).toPath())).getAsJsonArray();
		} catch (IOException exc) {
			throw new IllegalStateException(exc);
		}
	}

	private static List<String> serialNumbers() {
		List<String> serialNumbers = new ArrayList<String>();
		for (JsonElement lock : locks()) {
			serialNumbers.add(lock.getAsJsonObject().get("sn").getAsString());
		}
		return serialNumbers;
	}

	// Two hex characters a byte, for the first len characters; other characters give no error.
	public byte[] hexstr_to_bytes(byte[] hex, int len) {
		byte[] bytes = new byte[len / 2];
		for (int index = 0; index < bytes.length; index++) {
			bytes[index] = (byte) (Character.digit(hex[2 * index], 16) << 4 | Character.digit(hex[2 * index + 1], 16));
		}
		return bytes;
	}

	public long slm_init(byte[] key) {
		return 0L;
	}

	public long slm_enum_device(byte[][] output) {
		output[0] = locks().toString().getBytes();
		return 0L;
	}

	// The handle is the lock's place in the locks file.
	public long slm_login2(byte[] pin, int flags, int[] handle) {
		List<String> serialNumbers = serialNumbers();
		for (int index = 0; index < serialNumbers.size(); index++) {
			byte[] sn = serialNumbers.get(index).getBytes();
			if (Arrays.equals(pin, hexstr_to_bytes(sn, sn.length))) {
				handle[0] = index;
				return 0L;
			}
		}
		return FAILED;
	}

	// Keeps the package as the lock's next numbered file: 1.d2c, 2.d2c, ...
	public long slm_update_ex(byte[] sn, byte[] d2c, byte[][] output) {
		String serialNumber = new String(sn);
		if (d2c.length == 0 || !serialNumbers().contains(serialNumber)) {
			return FAILED;
		}
		File lockDir = new File(new File(System.getProperty("senseapi.locks")).getAbsoluteFile().getParentFile(), serialNumber);
		lockDir.mkdirs();
		try {
			Files.write(new File(lockDir, (lockDir.list().length + 1) + ".d2c").toPath(), d2c);
		} catch (IOException exc) {
			return FAILED;
		}
		return 0L;
	}

	public long slm_logout(int handle) {
		return 0L;
	}

	public long slm_cleanup() {
		return 0L;
	}
}
