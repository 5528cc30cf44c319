package cn.jpush.proto.common.utils;

import java.util.logging.Logger;

/** Logging helper for the protocol classes. */
public final class b {
	private static final Logger LOG = Logger.getLogger("cn.jpush.proto");

	private b() {
	}

	public static void b(String line) {
		LOG.info(line);
	}
}
