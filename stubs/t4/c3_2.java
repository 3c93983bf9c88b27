// Stands in for an unidentified minified static holder (t4.c3_2) whose b(int) makes an L7.b_2 cell.
package t4;

import L7.b_2;

public final class c3_2 {
    public static b_2 b(int value) {
        return new b_2(value);
    }
}
