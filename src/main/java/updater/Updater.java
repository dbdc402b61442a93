/*
 * Updates the license data of a hardware clock lock from a zip package, driven by two command-line
 * arguments. main checks the server root, loads the native library from its bin directory and
 * lists the attached clock locks through SenseApiImpl. It then reads every file entry of the
 * package into memory and lets the user pick a lock when more than one is found. Finally it writes
 * the chosen shell number's license text to bin/license.txt and, while logged in to the lock,
 * feeds that shell's .d2c entry and every comm-*.d2c entry to slm_update_ex. Helpers report
 * failure by printing and returning null, and main stops at the first null. SenseApi is
 * initialized and cleaned up twice, once for listing the locks and once for the update.
 */
package updater;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import senseapi.api.impl.SenseApiImpl;

// 升级工具的主程序。
public class Updater {
	/**
	 * Holds one listed lock's identifiers together with its lock entry serialized again as
	 * pretty-printed JSON; findClockLocks sorts these by shellNumber before main shows and picks
	 * from them.
	 */
	private static class TimeLock {
		// 序列号。
		public final String serialNumber;
		// 壳号。
		public final String shellNumber;
		// 时钟锁信息的json文本。
		public final String lockInfoJson;
		public byte[] firstData = null;
		public byte[] secondData = null;
		public byte[] lockData = null;
		
		public TimeLock(String serialNumber, String shellNumber, String lockInfoJson) {
			this.serialNumber = serialNumber;
			this.shellNumber = shellNumber;
			this.lockInfoJson = lockInfoJson;
		}
	}
	
	/**
	 * Prints the message and returns null, so the String parsers can fail in one statement; void
	 * callers ignore the result.
	 */
	private static String printError(String s) {
		System.out.println("错误：" + s);
		return null;
	}
	
	/**
	 * Reads the top-level "sn" value as text; input that is not an object, or an sn that is
	 * missing or not a primitive, prints an error and yields null.
	 */
	private static String parseSerialNumber(JsonElement json) {
		if (!json.isJsonObject()) {
			return printError("无效json数据。(1)");
		}
		JsonObject object = json.getAsJsonObject();
		JsonElement sn = object.get("sn");
		if (sn == null) {
			return printError("找不到sn。");
		}
		if (!sn.isJsonPrimitive()) {
			return printError("无效json数据。(2)");
		}
		return sn.getAsString();
	}
	
	/**
	 * Follows the same checks as parseSerialNumber, one level deeper at lock_info.shell_num; the
	 * numbered suffix (1), (2) or (3) tells which check failed.
	 */
	private static String parseShellNumber(JsonElement json) {
		if (!json.isJsonObject()) {
			return printError("无效json数据。(1)");
		}
		JsonObject object = json.getAsJsonObject();
		JsonElement lock_info = object.get("lock_info");
		if (lock_info == null) {
			return printError("找不到lock_info。");
		}
		if (!lock_info.isJsonObject()) {
			return printError("无效json数据。(2)");
		}
		JsonObject lockInfoObject = lock_info.getAsJsonObject();
		JsonElement shell_num = lockInfoObject.get("shell_num");
		if (shell_num == null) {
			return printError("找不到shell_num。");
		}
		if (!shell_num.isJsonPrimitive()) {
			return printError("无效json数据。(3)");
		}
		return shell_num.getAsString();
	}
	
	/**
	 * Reads lock_info.h5_device_type as text; findClockLocks parses it as an integer and accepts
	 * only 2.
	 */
	private static String parseDeviceType(JsonElement json) {
		if (!json.isJsonObject()) {
			return printError("无效json数据。(1)");
		}
		JsonObject object = json.getAsJsonObject();
		JsonElement lock_info = object.get("lock_info");
		if (lock_info == null) {
			return printError("找不到lock_info。");
		}
		if (!lock_info.isJsonObject()) {
			return printError("无效json数据。(2)");
		}
		JsonObject lockInfoObject = lock_info.getAsJsonObject();
		JsonElement h5_device_type = lockInfoObject.get("h5_device_type");
		if (h5_device_type == null) {
			return printError("找不到h5_device_type。");
		}
		if (!h5_device_type.isJsonPrimitive()) {
			return printError("无效json数据。(3)");
		}
		return h5_device_type.getAsString();
	}
	
	// 查找时钟锁时发生了错误。
	private static TimeLock[] errorClockLocks(String s) {
		System.out.println("错误：" + s);
		return null;
	}
	
	// 枚举时钟锁。
	private static TimeLock[] findClockLocks(byte[] key) {
		SenseApiImpl senseApi = new SenseApiImpl();
		// The key is held as hex text and turned into raw bytes before slm_init, the same way main
		// does it for the update session.
		byte[] real_key = senseApi.hexstr_to_bytes(key, key.length);
		// 初始化SenseApi功能。
		long r1 = senseApi.slm_init(real_key);
		if (r1 != 0L) {
			return errorClockLocks("不能初始化SenseApi。");
		}
		ArrayList<TimeLock> timeLockList = new ArrayList<TimeLock>();
		// The try/finally runs slm_cleanup on every exit after a successful init, including the
		// early error returns inside.
		try {
			// 枚举时钟锁。
			byte[][] output_b = new byte[1][];
			// The result comes back through a one-element array; its text is parsed as a JSON
			// array with one object per lock.
			long r2 = senseApi.slm_enum_device(output_b);
			if (r2 != 0L) {
				return errorClockLocks("不能枚举时钟锁。");
			}
			String output_s = new String(output_b[0]);
			JsonParser parser = new JsonParser();
			JsonElement array_element = parser.parse(output_s);
			JsonArray array = array_element.getAsJsonArray();
			// An empty list counts as an error, so a non-null result always holds at least one
			// lock.
			if (array.size() == 0) {
				return errorClockLocks("未检测出任何时钟锁。");
			}
			for (int index = 0; index < array.size(); index++) {
				JsonElement lockElement = array.get(index);
				// 序列号
				String serialNumber = parseSerialNumber(lockElement);
				// 壳号。
				String shellNumber = parseShellNumber(lockElement);
				// 设备类型。
				String deviceType = parseDeviceType(lockElement);
				// One lock with any other device type ends the whole listing with null rather than
				// skipping that lock.
				if (Integer.parseInt(deviceType) != 2) {
					return errorClockLocks("壳号为" + shellNumber + "的时钟锁不是时钟锁。");
				}
				Gson gson = new GsonBuilder().setPrettyPrinting().create();
				String lockInfoJson = gson.toJson(lockElement);
				timeLockList.add(new TimeLock(serialNumber, shellNumber, lockInfoJson));
			}
			// String order, so shell numbers "10" and "9" sort as "10" before "9".
			Collections.sort(timeLockList, new Comparator<TimeLock>() {
				@Override
				public int compare(TimeLock o1, TimeLock o2) {
					return o1.shellNumber.compareTo(o2.shellNumber);
				}
			});
			TimeLock[] timeLocks = new TimeLock[timeLockList.size()];
			timeLockList.toArray(timeLocks);
			return timeLocks;
		} finally {
			senseApi.slm_cleanup();
			timeLockList.clear();
		}
	}
	
	private static final String SERVER_ROOT_OPTION = "--ServerRoot";

	// 分析QHS的安装目录。
	private static String parseServerRoot(String[] args) {
		// Reads only args[0]. The argument must carry the "--ServerRoot=" prefix plus a non-empty
		// value, so "--ServerRoot=dir" gives "dir" while "--ServerRoot=" alone is rejected. The
		// result is made absolute.
		String serverRootArg = args[0];
		String prefix = SERVER_ROOT_OPTION + "=";
		String serverRoot = null;
		if (serverRootArg.startsWith(prefix) && prefix.length() < serverRootArg.length()) {
			serverRoot = serverRootArg.substring(prefix.length());
		} else {
			System.out.println("错误：未设置" + SERVER_ROOT_OPTION + "参数。");
			return null;
		}
		File serverRootDir = new File(serverRoot);
		if (!serverRootDir.exists()) {
			System.out.println("错误：不存在\"" + serverRoot + "\"目录。");
			return null;
		}
		if (!serverRootDir.isDirectory()) {
			System.out.println("错误：\"" + serverRoot + "\"不是一个目录。");
			return null;
		}
		serverRoot = serverRootDir.getAbsolutePath();
		return serverRoot;
	}
	
	// 解析许可证数据包。
	private static String parseLicensePackage(String[] args) {
		// args[1] must name an existing regular file; its absolute path is returned.
		String licensePackage = args[1];
		File file = new File(licensePackage);
		if (!file.exists()) {
			System.out.println("错误：不存在\"" + licensePackage + "\"文件。");
			return null;
		}
		if (!file.isFile()) {
			System.out.println("错误：\"" + licensePackage + "\"不是一个文件。");
			return null;
		}
		licensePackage = file.getAbsolutePath();
		return licensePackage;
	}
	
	// 内部的zip入口。
	private static class ZipEntryData {
		// 条目名称。
		public final String entryName;
		// 条目数据。
		public final byte[] entryData;
		
		public ZipEntryData(String entryName, byte[] entryData) {
			this.entryName = entryName;
			this.entryData = entryData;
		}
	}
	
	// 读取zip包的相关信息时发生了错误。
	private static ZipEntryData[] errorZipEntries(String s) {
		System.out.println("错误：" + s);
		return null;
	}
	
	// 读取zip包的相关信息。
	private static ZipEntryData[] readZipEntries(String licensePackage) {
		ArrayList<ZipEntryData> zipTable = new ArrayList<ZipEntryData>();
		// Every non-directory entry is loaded fully into memory in archive order. Any exception,
		// such as an I/O error or a malformed archive, prints its message and yields null.
		try (ZipInputStream zipReader = new ZipInputStream(new FileInputStream(licensePackage))) {
			ZipEntry entry = null;
	        byte[] buffer = new byte[1024];
	        while ( (entry = zipReader.getNextEntry()) != null) {
	        	if (entry.isDirectory()) {
					continue;
				}
	        	// 将条目名称中的'\'字符替换为本地的路径分隔符。
	        	String itemName = entry.getName().replace('\\', File.separatorChar);
	        	ByteArrayOutputStream byteWriter = new ByteArrayOutputStream();
	        	int len = 0;
	        	// read returns -1 at the end of the current entry, so this loop gathers only that
	        	// entry's bytes; the 1024-byte buffer is reused for every entry.
	        	while ( (len = zipReader.read(buffer)) != -1) {
	        		if (len == 0) {
						continue;
					}
	        		byteWriter.write(buffer, 0, len);
	        	}
	        	byte[] itemData = byteWriter.toByteArray();
	        	ZipEntryData dataItem = new ZipEntryData(itemName, itemData);
	        	zipTable.add(dataItem);
	        	byteWriter.close();
	        }
	        ZipEntryData[] array = new ZipEntryData[zipTable.size()];
	        zipTable.toArray(array);
	        return array;
		} catch (Exception exc) {
			return errorZipEntries(exc.getMessage());
		} finally {
			zipTable.clear();
		}
	}
	
	public static void main(String[] args) {
		// The argument order is fixed: the server root comes first and the license package second.
		if (args.length != 2) {
			System.out.println("命令格式:java -classpath gson.jar:sense-api-linux.jar:update-license.jar updater.Updater --ServerRoot=qhs的安装目录 许可证数据包");
			return;
		}
		// 分析QHS的安装目录。
		String serverRoot = parseServerRoot(args);
		if (serverRoot == null) {
			return;
		}
		// The bin directory holds both the native library and the license.txt that is generated
		// later.
		String binSubDir = serverRoot + File.separatorChar + "bin";
		// 加载时钟锁动态库。
		try {
			String libraryFileName = "sense-api-linux-x64.so";
			String libraryFilePath = binSubDir + File.separatorChar + libraryFileName;
			File libraryFile = new File(libraryFilePath);
			if (!libraryFile.exists()) {
				printError("不存在" + libraryFilePath + "文件。");
				return;
			}
			libraryFilePath = libraryFile.getAbsolutePath();
			// System.load needs an absolute path, hence getAbsolutePath above. The library must be
			// loaded before any SenseApiImpl call.
			System.load(libraryFilePath);
		} catch (Exception exc) {
			exc.printStackTrace();
			return;
		}
		// 分析许可证数据包。
		String licensePackage = parseLicensePackage(args);
		if (licensePackage == null) {
			return;
		}
		// The 32-byte key is built by XORing two parts byte by byte. The same key text serves both
		// the listing session and the update session.
		byte[] encryptionKey = new byte[32];
		// 密钥的两个部分（占位值）。
		byte[] encryptionKey1 = new byte[32];
		byte[] encryptionKey2 = new byte[32];
		for (int index = 0; index < encryptionKey.length; index++) {
			encryptionKey[index] = (byte)(encryptionKey1[index] ^ encryptionKey2[index]);
		}
		TimeLock[] clockLocks = findClockLocks(encryptionKey);
		if (clockLocks == null) {
			return;
		}
		System.out.println("正在解压" + licensePackage + "文件...");
		// The package is unpacked only after at least one lock was found.
		ZipEntryData[] zipTable = readZipEntries(licensePackage);
		if (zipTable == null) {
			return;
		}
		// 按照条目名称进行排序。
		Arrays.sort(zipTable, new Comparator<ZipEntryData>() {
			@Override
			public int compare(ZipEntryData o1, ZipEntryData o2) {
				return o1.entryName.compareTo(o2.entryName);
			}
		});
		// 用户选择。
		String clockLockList = new String();
		int clockLockIndex = 0;
		for (TimeLock item : clockLocks) {
			clockLockIndex++;
			if (!clockLockList.isEmpty()) {
				clockLockList += "\n";
			}
			clockLockList += (clockLockIndex + "、" + item.shellNumber);
		}
		System.out.println("检测出以下时钟锁：\n" + clockLockList);
		TimeLock selClockLock = null;
		if (1 < clockLocks.length) {
			System.out.print("请输入序号选择时钟锁：");
			Console console = System.console();
			// System.console() is null when there is no interactive console, for example with
			// redirected input, and that counts as no selection.
			String line = (console == null) ? null : console.readLine();
			String notSelectedError = "未选择时钟锁。";
			if (line == null) {
				printError(notSelectedError);
				return;
			}
			int index = 0;
			try {
				index = Integer.parseInt(line);
			} catch (Exception exc) {
				printError(notSelectedError);
				return;
			}
			// Turns the 1-based input into an index: "2" with two locks gives 1, while "0" or "3"
			// is rejected.
			index--;
			if ((index < 0) || (clockLocks.length <= index)) {
				printError(notSelectedError);
				return;
			}
			selClockLock = clockLocks[index];
			System.out.println("选择了壳号为" + selClockLock.shellNumber + "的时钟锁。");
		} else {
			selClockLock = clockLocks[0];
			System.out.println("自动选择了壳号为" + selClockLock.shellNumber + "的时钟锁。");
		}
		// 选择指定壳号的许可证文件。
		byte[] licenseFileData = null;
		byte[] licenseD2cData = null;
		// The names use File.separatorChar, matching the backslash replacement in readZipEntries,
		// so archive names written with either separator still match.
		String licenseTxtName = "license-files" + File.separatorChar + selClockLock.shellNumber + "-license.txt";
		String licenseD2cName = "license-files" + File.separatorChar + selClockLock.shellNumber + "-license.d2c";
		for (ZipEntryData item : zipTable) {
			if (item.entryName.equals(licenseTxtName)) {
				licenseFileData = item.entryData;
			} else if (item.entryName.equals(licenseD2cName)) {
				licenseD2cData = item.entryData;
			}
		}
		if (licenseFileData == null) {
			printError("不能从" + licensePackage + "文件的内部找到" + licenseTxtName + "。");
			return;
		}
		if (licenseD2cData == null) {
			printError("不能从" + licensePackage + "文件的内部找到" + licenseD2cName + "。");
			return;
		}
		// 生成license.txt文件。
		String licenseTxtPath = binSubDir + File.separatorChar + "license.txt";
		System.out.println("正在生成" + licenseTxtPath + "文件...");
		try {
			// Files.write with default options creates the file or overwrites an existing
			// license.txt.
			Files.write(Paths.get(licenseTxtPath), licenseFileData);
		} catch (Exception exc) {
			printError(exc.getMessage());
			return;
		}
		// 定义要升级的文件。
		System.out.println("正在对时钟锁内部的数据进行更新...");
		// One slot for the shell's own .d2c plus one per zip entry is an upper bound. The shell
		// file is imported first, and d2cIndex ends as the count of filled slots.
		String[] zipEntryNames = new String[zipTable.length + 1];
		byte[][] zipEntryData = new byte[zipEntryNames.length][];
		int d2cIndex = 0;
		zipEntryNames[d2cIndex] = licenseD2cName;
		zipEntryData[d2cIndex] = licenseD2cData;
		d2cIndex++;
		for (ZipEntryData itemData : zipTable) {
			String commPrefix = "license-files" + File.separatorChar + "comm-";
			String d2cSuffix = ".d2c";
			// Matches shared entries such as "license-files/comm-x.d2c" on a system whose
			// separator is '/'.
			if (itemData.entryName.startsWith(commPrefix) && itemData.entryName.endsWith(d2cSuffix)) {
				zipEntryNames[d2cIndex] = itemData.entryName;
				zipEntryData[d2cIndex] = itemData.entryData;
				d2cIndex++;
			}
		}
		// 升级时钟锁里面的数据。
		SenseApiImpl senseApi = new SenseApiImpl();
		byte[] real_key = senseApi.hexstr_to_bytes(encryptionKey, encryptionKey.length);
		// 初始化SenseApi功能。
		long r1 = senseApi.slm_init(real_key);
		if (r1 != 0L) {
			printError("不能初始化SenseApi。");
			return;
		}
		// -1 marks that no login took place, so the finally block logs out only after a successful
		// login.
		int loginHandle = -1;
		try {
			int[] loginHandle_ref = new int[1];
			// The serial number text is decoded from hex into the raw PIN that slm_login2 expects.
			byte[] pin = selClockLock.serialNumber.getBytes();
			byte[] real_pin = senseApi.hexstr_to_bytes(pin, pin.length);
			// 登录选中的时钟锁。
			long r2 = senseApi.slm_login2(real_pin, 0, loginHandle_ref);
			String clockLockName = selClockLock.shellNumber + "时钟锁。";
			if (r2 != 0L) {
				printError("不能登录" + clockLockName);
				return;
			}
			loginHandle = loginHandle_ref[0];
			// 升级时钟锁里面的某一些文件。
			for (int index = 0; index < d2cIndex; index++) {
				String fileNameInZip = zipEntryNames[index];
				byte[] fileDataInZip = zipEntryData[index];
				byte[][] output_b = new byte[1][];
				long r3 = senseApi.slm_update_ex(pin, fileDataInZip, output_b);
				if (r3 == 0L) {
					System.out.println("成功导入" + fileNameInZip + "文件。");
				} else {
					System.out.println("不能导入" + fileNameInZip + "文件。");
				}
			}
		} catch (Exception anyError) {
			printError(anyError.getMessage());
			return;
		} finally {
			// 注销当前登录的时钟锁。
			if (0 <= loginHandle) {
				senseApi.slm_logout(loginHandle);
			}
			// 销毁SenseApi功能。
			senseApi.slm_cleanup();
		}
		System.out.println("更新操作结束。");
	}
}
