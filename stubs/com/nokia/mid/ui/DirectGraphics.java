package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, with the members the game calls, drawn with
 * MIDP 2.0's Graphics. Manipulations: ROTATE_90 and ROTATE_270 turn the image a quarter
 * counter-clockwise and clockwise, ROTATE_180 a half turn, FLIP_HORIZONTAL mirrors it left-right
 * and FLIP_VERTICAL top-bottom.
 */
public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation) {
            case ROTATE_90:
                transform = Sprite.TRANS_ROT270;
                break;
            case ROTATE_180:
                transform = Sprite.TRANS_ROT180;
                break;
            case ROTATE_270:
                transform = Sprite.TRANS_ROT90;
                break;
            case FLIP_HORIZONTAL:
                transform = Sprite.TRANS_MIRROR;
                break;
            case FLIP_VERTICAL:
                transform = Sprite.TRANS_MIRROR_ROT180;
                break;
            default:
                transform = Sprite.TRANS_NONE;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }

    /** MIDP colours carry no alpha, so only the RGB part is kept. */
    public void setARGBColor(int argbColor) {
        graphics.setColor(argbColor & 0xFFFFFF);
    }
}
