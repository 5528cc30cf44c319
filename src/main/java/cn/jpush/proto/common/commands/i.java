/*
 * Holds an int, a short widened to int, a string and another int. c() reads them in that order
 * from the buffer f after the superclass's c(), and b() passes them in the same order to the
 * inherited c, b, a and c methods after super.b(). When g is above zero, c() reads nothing and
 * only hands a text built from z[0], g, z[1] and h to utils.b.b, so the fields stay 0 and null.
 */
package cn.jpush.proto.common.commands;

import java.nio.ByteBuffer;

public final class i extends h {
	private static final String[] z;
	int a;

	int b;

	String c;

	int d;

	@Override
	public final void b() {
		super.b();
		c(a);
		b(b);
		a(c);
		c(d);
	}

	@Override
	public final void c() {
		super.c();
		if (g > 0) {
			cn.jpush.proto.common.utils.b.b(new StringBuilder(z[0]).append(g).append(z[1]).append(h)
					.toString());
			return;
		}
		ByteBuffer bb = f;
		a = bb.getInt();
		// getShort is sign-extended, so the two bytes FF FF leave b at -1, not 65535.
		b = bb.getShort();
		c = cn.jpush.proto.common.utils.a.b(bb);
		d = bb.getInt();
	}

	public final int a() {
		return a;
	}

	public final int g() {
		return d;
	}

	@Override
	public final String toString() {
		return new StringBuilder(z[5])
				.append(a).append(z[2])
				.append(b).append(z[6])
				.append(c).append(z[3])
				.append(d).append(z[4])
				.append(super.toString()).toString();
	}

	public i(e session, ByteBuffer bb) {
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
				// The key cycles with pos modulo 5, so pos 7 uses the same key as pos 2, which is
				// 112.
				switch (pos % 5) {
				case 0:
					key = 77;
					break;
				case 1:
					key = 16;
					break;
				case 2:
					key = 112;
					break;
				case 3:
					key = 33;
					break;
				default:
					key = 1;
					break;
				}
				chars[pos] = (char) (key ^ chars[pos]);
				pos++;
			}
			String s = new String(chars).intern();
			// The default branch fills slot 0 and states 0 to 4 fill slots 1 to 5. State 5 fills
			// slot 6 and only then assigns z, so z is never seen half filled.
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
