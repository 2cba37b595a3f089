package util;

public final class Ordinals {
    public static boolean same(int a, int b) {
        return a == b;
    }
}
