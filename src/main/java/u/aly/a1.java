package u.aly;

public class a1 {

  /**
   * Skips a value of the passed type from the protocol.
   *
   * @param protocol the protocol to read from
   * @param type the type of the value to skip
   */
  public static void a(cv protocol, byte type) {
    a(protocol, type, a);
  }


  /**
   * Depth is reduced by one at each nesting level. Reaching zero throws, which bounds recursion on
   * deeply nested input.
   */
  public static void a(cv protocol, byte type, int maxDepth)  {
    try {
      if (maxDepth <= 0) {
        throw new cc("Maximum skip depth exceeded");
      }
      // Type codes with no case fall to default, and nothing is read for them.
      switch (type) {
        case 2:
          protocol.t();
          break;
        case 3:
          protocol.u();
          break;
        case 4:
          protocol.y();
          break;
        case 6:
          protocol.v();
          break;
        case 8:
          protocol.w();
          break;
        case 10:
          protocol.x();
          break;
        case 11:
          protocol.A();
          break;
        case 12:
          protocol.j();
          while (true) {
            byte fieldType = protocol.l().b;
            // Field type 0 ends the field loop.
            if (fieldType == 0) {
              break;
            }
            a(protocol, fieldType, maxDepth - 1);
            protocol.m();
          }
          protocol.k();
          break;
        case 13:
          cs map = protocol.n();
          // Each entry takes one key and one value, read with the types from the map header.
          for (int i = 0; i < map.c; i++) {
            a(protocol, map.a, maxDepth - 1);
            a(protocol, map.b, maxDepth - 1);
          }
          protocol.o();
          break;
        case 14:
          cz set = protocol.r();
          for (int i = 0; i < set.b; i++) {
            a(protocol, set.a, maxDepth - 1);
          }
          protocol.s();
          break;
        case 15:
          cr list = protocol.p();
          for (int i = 0; i < list.b; i++) {
            a(protocol, list.a, maxDepth - 1);
          }
          protocol.q();
          break;
        default:
          break;
      }
    } catch (Throwable thrown) {
      // Checked exceptions are rethrown unchanged even though this method declares none.
      throw rethrow$(thrown);
    }
  }

  // Rethrows any throwable without it having to be declared.
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
  }

  // Default maximum nesting depth when skipping values.
  private static int a = Integer.MAX_VALUE;
}
