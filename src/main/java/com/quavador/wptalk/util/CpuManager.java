/*
 * Reads CPU details from kernel files: a name parsed from the key-value lines of /proc/cpuinfo and
 * the maximum frequency of cpu0. Each method opens its file, reads it and closes it in finally. A
 * read failure is logged, and the method then returns "N/A" or whatever it gathered before the
 * failure.
 */
package com.quavador.wptalk.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * 读取CPU信息
 */
public class CpuManager {

	private static String tag = "CpuManager";

	private static final String CPU_INFO = "/proc/cpuinfo";
	private static final String CPU_MAX_FREQ = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";

	/**
	 * CPU名称：/proc/cpuinfo 中 "Processor"（ARM）或 "model name"（x86）一行的值；
	 * 都没有时取 "Hardware" 或 "CPU architecture"（如arm64）；读不到返回"N/A"
	 */
	public static String getCpuName() {
		String processor = null;
		String modelName = null;
		String hardware = null;
		String architecture = null;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(CPU_INFO));
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines without a colon, such as blank separators, carry no key and are skipped.
				int index = line.indexOf(':');
				if (index < 0) {
					continue;
				}
				String key = line.substring(0, index).trim();
				String value = line.substring(index + 1).trim();
				// Empty values are skipped, so a later non-empty line with the same key can still
				// fill the slot.
				if (value.length() == 0) {
					continue;
				}
				// 小写的 "processor" 是CPU序号，不是名称
				if (processor == null && key.equals("Processor")) {
					// Only the first non-empty value of each key is kept, and keys match
					// case-sensitively.
					processor = value;
				} else if (modelName == null && key.equals("model name")) {
					modelName = value;
				} else if (hardware == null && key.equals("Hardware")) {
					hardware = value;
				} else if (architecture == null && key.equals("CPU architecture")) {
					// Keeps the key as a prefix, e.g. a value 8 gives "CPU architecture: 8".
					architecture = key + ": " + value;
				}
			}
		} catch (IOException e) {
			Log.d(tag, "getCpuName: " + e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}

		if (processor != null) {
			return processor;
		} else if (modelName != null) {
			return modelName;
		} else if (hardware != null) {
			return hardware;
		} else if (architecture != null) {
			return architecture;
		}
		return "N/A";
	}

	/**
	 * CPU最高频率（MHz），取自 cpuinfo_max_freq（单位kHz）；文件不存在时返回"N/A"
	 */
	public static String getMaxCpuFreq() {
		String result = "N/A";
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(CPU_MAX_FREQ));
			// Only the first line is read; an empty file leaves "N/A".
			String line = reader.readLine();
			if (line != null) {
				result = line.trim();
				try {
					// Converts kHz to MHz by integer division, e.g. "1800000" becomes "1800".
					// Non-numeric text is returned trimmed as read.
					result = String.valueOf(Long.parseLong(result) / 1000);
				} catch (NumberFormatException e) {
				}
			}
		} catch (IOException e) {
			Log.d(tag, "getMaxCpuFreq: " + e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}

}
