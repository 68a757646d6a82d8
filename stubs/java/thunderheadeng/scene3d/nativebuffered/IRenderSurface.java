// Stand-in for the maker's thunderheadeng.scene3d interface IRenderSurface: a surface the scene is drawn on, with its graphics driver info.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.image.BufferedImage;

public interface IRenderSurface {
    OpenGLInfo getOpenGLInfo();

    /** Draws the scene as the view shows it into a new image of the given size. */
    BufferedImage renderImage(int width, int height);

    class OpenGLInfo {
        public final String vendor;
        public final String renderer;
        public final String version;

        public OpenGLInfo(String vendor, String renderer, String version) {
            this.vendor = vendor;
            this.renderer = renderer;
            this.version = version;
        }
    }
}
