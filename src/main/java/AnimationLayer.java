import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Animations over one image set. The image set is in readImages' format. The .ani file holds a
 * byte count of animations, then for each a byte count of frames and a byte image index per
 * frame; with no .ani file, animation t is image t alone. A blank image set name gives a layer
 * with no images, of size 0, that draws nothing.
 */
public final class AnimationLayer {
    private Image[] images = new Image[0];
    private byte[][] frames;
    private int width;
    private int height;
    private int viewWidth;
    private int viewHeight;

    /**
     * When used is not null, only the images of the animations it marks are loaded.
     */
    public AnimationLayer(MIDlet midlet, String aniFile, String imageSet, boolean[] used, int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        try {
            if (aniFile.length() > 0) {
                DataInputStream ani = new DataInputStream(midlet.getClass().getResourceAsStream("/" + aniFile));
                this.frames = new byte[ani.readByte()][];
                for (int t = 0; t < this.frames.length; t++) {
                    this.frames[t] = new byte[ani.readByte()];
                    ani.readFully(this.frames[t]);
                }
                ani.close();
            }
            if (imageSet.length() > 0) {
                DataInputStream set = new DataInputStream(midlet.getClass().getResourceAsStream("/" + imageSet));
                this.images = new Image[set.readInt()];
                boolean[] needed = new boolean[this.images.length];
                for (int t = 0; t < getFrameCount(); t++) {
                    if (used == null || (t < used.length && used[t])) {
                        for (int f = 0; f < frameTotal(t); f++) {
                            needed[imageIndex(t, f)] = true;
                        }
                    }
                }
                for (int i = 0; i < this.images.length; i++) {
                    byte[] data = new byte[set.readInt()];
                    set.readFully(data);
                    if (needed[i] && data.length > 0) {
                        this.images[i] = Image.createImage(data, 0, data.length);
                        this.width = Math.max(this.width, this.images[i].getWidth());
                        this.height = Math.max(this.height, this.images[i].getHeight());
                    }
                }
                set.close();
            }
        } catch (Exception e) {
            System.out.println("AnimationLayer: B\u0142\u0105d pliku " + aniFile + " " + imageSet);
        }
    }

    public int getFrameCount() {
        return this.frames != null ? this.frames.length : this.images.length;
    }

    private int frameTotal(int anim) {
        if (anim >= getFrameCount()) {
            return 0;
        }
        return this.frames != null ? this.frames[anim].length : 1;
    }

    private int imageIndex(int anim, int frame) {
        return this.frames != null ? this.frames[anim][frame] & 0xff : anim;
    }

    private Image imageAt(int anim, int frame) {
        if (frame >= frameTotal(anim) || imageIndex(anim, frame) >= this.images.length) {
            return null;
        }
        return this.images[imageIndex(anim, frame)];
    }

    /**
     * The frame of animation anim at step: once = 1 holds the last frame, 0 loops.
     */
    public int frameFor(int anim, int step, int once) {
        int total = frameTotal(anim);
        if (total == 0) {
            return 0;
        }
        return once == 1 ? Math.min(step, total - 1) : step % total;
    }

    public int getFrameWidth(int anim, int frame) {
        Image image = imageAt(anim, frame);
        return image != null ? image.getWidth() : 0;
    }

    public int getFrameHeight(int anim, int frame) {
        Image image = imageAt(anim, frame);
        return image != null ? image.getHeight() : 0;
    }

    /**
     * The largest loaded image's size.
     */
    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * Draws a frame with its top left corner at x, y, mirrored when flip is set, unless it lies
     * wholly outside the view.
     */
    public void drawFrame(int anim, int frame, int x, int y, boolean flip, Graphics g) {
        Image image = imageAt(anim, frame);
        if (image == null || x >= this.viewWidth || y >= this.viewHeight || x + image.getWidth() <= 0 || y + image.getHeight() <= 0) {
            return;
        }
        int transform = flip ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE;
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the first frame of animation anim: a tile.
     */
    public void drawFrame(int anim, int x, int y, Graphics g) {
        drawFrame(anim, 0, x, y, false, g);
    }
}
