/*
 * Sets fields on an i and a k, calls b(), flips the buffer and builds a second object of the same
 * type over it; after c() that object must report the same values, including non-ASCII text, a
 * negative int, a long past the int range and an empty string. The second half of the k test sets
 * g to 1007 and expects the copy to keep that g while a() stays 0 and g() returns null.
 */
package cn.jpush.proto.common.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

/** A body that b() writes reads back through c() into a new command. */
public class CommandsTest {

    private final e session = new e(7);

    @Test
    public void iRoundTrip() {
        i sent = new i(session, ByteBuffer.allocate(256));
        sent.a = 42;
        sent.b = 3;
        sent.c = "订单 1001";
        sent.d = -5;
        sent.b();
        // flip() sets the limit to the bytes written and moves the position back to 0, so the
        // second object reads from the start.
        sent.f.flip();
        i read = new i(session, sent.f);
        read.c();
        assertEquals(42, read.a());
        assertEquals(3, read.b);
        assertEquals("订单 1001", read.c);
        assertEquals(-5, read.g());
        assertTrue(read.toString().contains("订单 1001"));
    }

    @Test
    public void kRoundTripAndErrorCode() {
        k sent = new k(session, ByteBuffer.allocate(256));
        sent.a = 1234567890123L;
        sent.b = "alias";
        sent.c = "";
        sent.d = "tag";
        sent.b();
        sent.f.flip();
        k read = new k(session, sent.f);
        read.c();
        assertEquals(1234567890123L, read.a());
        assertEquals("alias", read.g());
        assertEquals("", read.h());
        assertEquals("tag", read.i());

        // a code above 0 leaves the fields unread
        k failed = new k(session, ByteBuffer.allocate(256));
        failed.g = 1007;
        failed.a = 9;
        failed.b = "x";
        failed.b();
        failed.f.flip();
        k back = new k(session, failed.f);
        back.c();
        assertEquals(1007, back.g);
        assertEquals(0, back.a());
        assertNull(back.g());
    }
}
