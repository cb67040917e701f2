// Stand-in for the Facebook SDK's settings (g1.E_2): keeps the flags it is given.
package g1;

public class E_2 {
    public static volatile boolean x, v, w, ready;

    public static void X(boolean on) { x = on; }
    public static void V(boolean on) { v = on; }
    public static void W(boolean on) { w = on; }
    public static void j() { ready = true; }
}
