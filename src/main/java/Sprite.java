/*
 * Holds the frames of a 2D image strip together with a current frame and a screen position.
 * readSprite builds a sprite from a stream of length-prefixed encoded images once the caller has
 * read the entry header. allocate and release keep the static textureCount equal to the number of
 * sprites currently holding frames. setPosition subtracts the offset to get the draw corner, so
 * setOffset must be called first to take effect. paint skips a frame that is entirely off screen,
 * while drawAlways draws it regardless.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

  public static int textureCount;

  public Image[] images = null;
  public int frame;
  public int frameCount;

  public int positionX;
  public int positionY;
  public int offsetX;
  public int offsetY;
  public int screenX;
  public int screenY;

  public void reset() {
    images = null;
    // -1 marks that no frames exist, and setFrame ignores any index while this holds.
    frame = -1;
    frameCount = -1;
  }

  public void release() {
    if (images != null) {
      textureCount--;
      for (int i = 0; i < images.length; ++i) {
        images[i] = null;
      }
      images = null;
    }
  }

  public void allocate(int length) {
    // Releasing first keeps textureCount from being incremented twice for the same sprite.
    release();
    // A length of 0 leaves images null and frameCount unchanged.
    if (length > 0) {
      textureCount++;
      frameCount = length;
      images = new Image[length];
    }
  }

  private boolean setImage(int index, Image image) {
    if (index < frameCount) {
      images[index] = image;
      return true;
    }
    return false;
  }

  /**
   * An index out of the frame range is not stored.
   */
  public void setFrame(int index) {
    if (frameCount != -1 && index < frameCount) {
      frame = index;
    }
  }

  public void setPosition(int x, int y) {
    positionX = x;
    positionY = y;
    // Position (50,40) with offset (8,8) gives a top-left corner of (42,32).
    screenX = positionX - offsetX;
    screenY = positionY - offsetY;
  }

  public void setOffset(int x, int y) {
    offsetX = x;
    offsetY = y;
  }

  public Image getImage(int index) {
    if ((images == null) || index >= frameCount) {
      return null;
    }
    return images[index];
  }

  public int getWidth() {
    if (images != null && frame < images.length) {
      return images[frame].getWidth();
    }
    return 0;
  }

  public int getHeight() {
    if ((images != null) && frame < images.length) {
      return images[frame].getHeight();
    }
    return 0;
  }

  public void paint(Graphics g) {
    if (images != null) {
      int width = images[frame].getWidth();
      int height = images[frame].getHeight();
      // Skipped only when the frame lies fully outside the screen; with width 16, screenX -16 is
      // skipped and -15 is drawn.
      if (screenX <= -width || screenX >= GameView.width
          || screenY <= -height || screenY >= GameView.height) {
        return;
      }
      // 0x14 is Graphics.TOP | Graphics.LEFT, so screenX/screenY is the top-left corner.
      g.drawImage(images[frame], screenX, screenY, 0x14);
    }
  }

  public void drawAlways(Graphics g) {
    if (images != null) {
      g.drawImage(images[frame], screenX, screenY, 0x14);
    }
  }

  public static Sprite readSprite(DataInputStream dis, int entryCount) {
    Sprite sprite = new Sprite();
    sprite.allocate(entryCount);
    try {
      for (int i = 0; i < entryCount; ++i) {
        // Each frame is a big-endian int byte count followed by that many bytes of encoded image
        // data.
        int imageSize = dis.readInt();
        byte[] asData = new byte[imageSize];
        Resources.readResource(dis, asData);
        sprite.setImage(i, Image.createImage(asData, 0, asData.length));
        asData = null;
      }
    } catch (Exception e) {
      // On failure the sprite is still returned, and frames not yet decoded stay null.
      Main.showError("KTexture.readFromSprite error: " + e.toString());
    }
    return sprite;
  }

}
