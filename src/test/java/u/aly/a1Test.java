package u.aly;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** a1 skips a value that umeng's own compact protocol wrote, and the next value reads right after it. */
public class a1Test {

    @Test
    public void skipsEveryKindOfValueInsideAStruct() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        cp writer = new cp(new dh(out));
        writer.a(new da("outer"));
        short id = 1;
        // There is one field for each kind of value, then a struct, a map, a set and a list that
        // hold values, so every case of the skip is reached.
        writer.a(new cq("flag", (byte) 2, id++)); writer.a(true); writer.c();
        writer.a(new cq("b", (byte) 3, id++)); writer.a((byte) 7); writer.c();
        writer.a(new cq("d", (byte) 4, id++)); writer.a(2.5d); writer.c();
        writer.a(new cq("s", (byte) 6, id++)); writer.a((short) 300); writer.c();
        writer.a(new cq("i", (byte) 8, id++)); writer.a(123456); writer.c();
        writer.a(new cq("l", (byte) 10, id++)); writer.a(1L << 40); writer.c();
        writer.a(new cq("str", (byte) 11, id++)); writer.a("text"); writer.c();
        writer.a(new cq("inner", (byte) 12, id++));
        // A struct nested inside the struct, so the skip must go one level deeper and come back
        // out.
        writer.a(new da("inner")); writer.a(new cq("x", (byte) 8, (short) 1)); writer.a(5); writer.c(); writer.d(); writer.b();
        writer.c();
        writer.a(new cq("map", (byte) 13, id++));
        writer.a(new cs((byte) 8, (byte) 11, 2)); writer.a(1); writer.a("one"); writer.a(2); writer.a("two"); writer.e();
        writer.c();
        writer.a(new cq("set", (byte) 14, id++));
        writer.a(new cz((byte) 8, 3)); writer.a(1); writer.a(2); writer.a(3); writer.g();
        writer.c();
        writer.a(new cq("list", (byte) 15, id++));
        writer.a(new cr((byte) 11, 2)); writer.a("a"); writer.a("b"); writer.f();
        writer.c();
        writer.d();
        writer.b();
        // This is written after the outer struct ends. It reads back as 424242 only if the skip
        // stopped exactly at that end.
        writer.a(424242);

        cp reader = new cp(new di(out.toByteArray()));
        a1.a(reader, (byte) 12);
        assertEquals(424242, reader.w());
    }
}
