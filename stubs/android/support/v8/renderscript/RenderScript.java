// Replacement for the RenderScript support library, which no reachable registry serves: a
// context object only; the blur runs on the CPU in ScriptIntrinsicBlur.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}
