package t3.utils.gui.icons;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Display;

/**
 * Gives the image of an {@link IconType}. The program has no icon art, so each image is a
 * transparent placeholder of the icon's size. Images are made once per display and disposed with
 * it; callers must not dispose them.
 */
public final class ImageLoader {

    private static final Map<IconType, Image> images = new EnumMap<>(IconType.class);

    private ImageLoader() {
    }

    public static synchronized Image load(IconType type) {
        Image image = images.get(type);
        if (image == null) {
            Display display = Display.getDefault();
            if (images.isEmpty()) {
                display.disposeExec(ImageLoader::disposeAll);
            }
            ImageData data = new ImageData(type.size, type.size, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
            data.alphaData = new byte[type.size * type.size];
            image = new Image(display, data);
            images.put(type, image);
        }
        return image;
    }

    private static synchronized void disposeAll() {
        images.values().forEach(Image::dispose);
        images.clear();
    }
}
