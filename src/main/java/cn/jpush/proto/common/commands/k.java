/*
 * Carries a long and three strings. When g is 0, c() reads them from the buffer f as long, b, c, d
 * after the superclass's c(), and b() passes the same four values in that order to the inherited a
 * method after super.b(). A g above zero makes c() stop after handing a text built from z[6], g,
 * z[5] and h to utils.b.b. A negative g reads nothing. In both cases the fields keep 0 and null.
 * The getters a, g, h and i return fields a, b, c and d.
 */
package cn.jpush.proto.common.commands;

import java.nio.ByteBuffer;

public final class k extends h {
	private static final String[] z;
	long a;
	String b;
	String c;
	String d;
	String i;

	@Override
	protected final void b() {
		super.b();
		a(a);
		a(b);
		a(c);
		a(d);
	}

	@Override
	protected final void c() {
		super.c();
		if (g > 0) {
			cn.jpush.proto.common.utils.b.b(new StringBuilder(z[6]).append(g).append(z[5])
					.append(h).toString());
			return;
		}
		ByteBuffer bb = f;
		if (g == 0) {
			a = bb.getLong();
			b = cn.jpush.proto.common.utils.a.b(bb);
			c = cn.jpush.proto.common.utils.a.b(bb);
			d = cn.jpush.proto.common.utils.a.b(bb);
		} else if (g == 1007) {
			i = cn.jpush.proto.common.utils.a.b(bb);
		}
	}

	public final long a() {
		return a;
	}

	public final String g() {
		return b;
	}

	public final String h() {
		return c;
	}

	/**
	 * Returns field d, not field i.
	 */
	public final String i() {
		return d;
	}

	@Override
	public final String toString() {
		// Field i is not part of this text, and the superclass's text comes last.
		return new StringBuilder(z[4]).append(a)
				.append(z[0]).append(b).append(z[1])
				.append(c).append(z[3]).append(d)
				.append(z[2])
				.append(super.toString()).toString();
	}

	public k(e session, ByteBuffer bb) {
		super(session, bb);
	}

	static {
		// XOR-decodes the entries of z one after another
		String[] decoded = new String[7];
		int slot = 0;
		String encoded = "";
		int state = -1;
		outer: while (true) {
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			while (pos < length) {
				int key;
				// Keys repeat every five chars, so pos 6 takes the key of pos 1, which is 60.
				switch (pos % 5) {
				case 0:
					key = 90;
					break;
				case 1:
					key = 60;
					break;
				case 2:
					key = 77;
					break;
				case 3:
					key = 13;
					break;
				default:
					key = 55;
					break;
				}
				chars[pos] = (char) (key ^ chars[pos]);
				pos++;
			}
			String s = new String(chars).intern();
			// The default branch fills slot 0, states 0 to 4 fill slots 1 to 5, and state 5 fills
			// slot 6 before assigning z and leaving the loop.
			switch (state) {
			case 0:
				decoded[slot] = s;
				slot = 2;
				encoded = "";
				state = 1;
				continue outer;
			case 1:
				decoded[slot] = s;
				slot = 3;
				encoded = "";
				state = 2;
				continue outer;
			case 2:
				decoded[slot] = s;
				slot = 4;
				encoded = "";
				state = 3;
				continue outer;
			case 3:
				decoded[slot] = s;
				slot = 5;
				encoded = "";
				state = 4;
				continue outer;
			case 4:
				decoded[slot] = s;
				slot = 6;
				encoded = "";
				state = 5;
				continue outer;
			case 5:
				decoded[slot] = s;
				z = decoded;
				break outer;
			default:
				decoded[slot] = s;
				slot = 1;
				encoded = "";
				state = 0;
				continue outer;
			}
		}
	}
}
