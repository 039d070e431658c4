/*
 * Reports facts about the running JVM and host, read from system properties, a local host lookup
 * and Runtime memory counters.
 */
package kr.tordetor.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class JvmUtils {
	static public String platform(){
		return String.format("%s:%s", System.getProperty("os.name"), System.getProperty("os.arch"));
	}
	static public String getHostName(){
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			// If the local host cannot be resolved, this returns a fixed placeholder instead of
			// throwing.
			return "Unk HostName";
		}
	}
	static public String version(){
		return System.getProperty("java.version");
	}
	static public String vendor(){
		return System.getProperty("java.vendor");
	}
	static public String jvm(){
		return System.getProperty("java.vm.name");
	}
	static public int threadCount(){
		return Thread.activeCount();
	}
	static public long memTotal(){
		// Converts to megabytes by integer division, rounding down: 1,572,864,000 bytes gives
		// 1500.
		return Runtime.getRuntime().totalMemory() / 1024 / 1024;
	}
	static public long memFree(){
		return Runtime.getRuntime().freeMemory() / 1024 / 1024;
	}
	static public long memMax(){
		return Runtime.getRuntime().maxMemory() / 1024 / 1024;
	}
	static public long memUse(){
		// Both terms are already rounded down to whole megabytes, so the difference can be off by
		// one.
		return memTotal() - memFree();
	}
}
