package cn.jpush.proto.common.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Reading helpers for protocol bodies. */
public final class a {
	private a() {
	}

	/** Reads a string written as a short byte length followed by the UTF-8 bytes. */
	public static String b(ByteBuffer bb) {
		int len = bb.getShort() & 0xFFFF;
		byte[] bytes = new byte[len];
		bb.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
