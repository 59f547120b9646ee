// Replacement for the RenderScript support library, which no reachable registry serves: only the
// 8-bit RGBA element, the one kind of pixel this replacement handles.
package android.support.v8.renderscript;

public class Element {

    private Element() {
    }

    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
