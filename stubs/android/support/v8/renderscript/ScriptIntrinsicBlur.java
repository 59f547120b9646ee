// Replacement for the RenderScript support library, which no reachable registry serves: a
// Gaussian blur on the CPU, handed on to the JH Labs filters (com.jhlabs:filters).
package android.support.v8.renderscript;

import com.jhlabs.image.ConvolveFilter;
import com.jhlabs.image.GaussianFilter;

import java.awt.image.Kernel;

public class ScriptIntrinsicBlur {

    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    /**
     * Blurs the input into out with a Gaussian of sigma radius / 3 spanning the radius on each
     * side. Colour is premultiplied by alpha for the first pass and unpremultiplied after the
     * second, so transparent pixels do not bleed black.
     */
    public void forEach(Allocation out) {
        int width = input.width;
        int height = input.height;
        Kernel kernel = GaussianFilter.makeKernel(radius);
        int[] transposed = new int[width * height];
        // Each pass blurs along rows and writes the result transposed, so the second pass
        // blurs the columns and restores the original orientation.
        GaussianFilter.convolveAndTranspose(kernel, input.pixels, transposed, width, height,
                true, true, false, ConvolveFilter.CLAMP_EDGES);
        GaussianFilter.convolveAndTranspose(kernel, transposed, out.pixels, height, width,
                true, false, true, ConvolveFilter.CLAMP_EDGES);
    }
}
