package cn.jpush.proto.common.commands;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Base of the protocol commands. The body lives in f and starts with the response code g;
 * a subclass writes (b) or reads (c) its own fields after it.
 */
public abstract class h {
	/** Response code; 0 means success. */
	protected int g;
	/** The session this command belongs to. */
	protected e h;
	/** The body buffer. */
	protected ByteBuffer f;

	protected h(e session, ByteBuffer bb) {
		this.h = session;
		this.f = bb;
	}

	/** Writes the head of the body: the response code. */
	protected void b() {
		c(g);
	}

	/** Reads the head of the body: the response code. */
	protected void c() {
		g = f.getInt();
	}

	protected final void c(int v) {
		f.putInt(v);
	}

	protected final void b(int v) {
		f.putShort((short) v);
	}

	/** A short byte length, then the UTF-8 bytes; null is written as length 0. */
	protected final void a(String s) {
		byte[] bytes = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
		f.putShort((short) bytes.length);
		f.put(bytes);
	}

	protected final void a(long v) {
		f.putLong(v);
	}

	@Override
	public String toString() {
		return "code: " + g + " session: " + h;
	}
}
