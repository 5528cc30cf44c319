package cn.jpush.proto.common.commands;

/**
 * The session a protocol command belongs to: the connection it came in on, known by its id.
 */
public class e {
	public final long a;

	public e(long sid) {
		this.a = sid;
	}

	public final long a() {
		return a;
	}

	@Override
	public String toString() {
		return "[session " + a + "]";
	}
}
