package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, with the members the game calls, drawn with
 * MIDP 2.0's Graphics. Manipulations: 90 and 270 turn the image a quarter counter-clockwise and
 * clockwise, 180 a half turn, 8192 mirrors it left-right and 16384 top-bottom.
 */
public class DirectGraphics {
    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation) {
            case 90:
                transform = Sprite.TRANS_ROT270;
                break;
            case 180:
                transform = Sprite.TRANS_ROT180;
                break;
            case 270:
                transform = Sprite.TRANS_ROT90;
                break;
            case 8192:
                transform = Sprite.TRANS_MIRROR;
                break;
            case 16384:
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
