/*
 * Loads and plays a sprite whose frames sit side by side in one horizontal image strip, grouped
 * into runs of frameCount frames with one run per animation id. Data comes from a stream through
 * readFrom, or from the cached sprite for a path already seen, whose arrays and image are then
 * shared. Both constructors finish with reset, which builds the frame order, derives the frame
 * size and selects transform 0. setTransform picks the run and re-derives the draw corner through
 * setPosition, and render clips to one frame and shifts the strip so only that frame shows.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite
{

    // animation
    private Image image;
    /**
     * Playback order as frame numbers within the current run; frameIndex points into it and
     * frameOffset adds the start of the run.
     */
    private int[] frameIndices;
    private int[] animIds;
    private int frameCount;
    private int frameIndex;
    private int totalFrames, frameOffset;

    // drawing
    private int drawX, drawY;   // position where sprite will be drawn
    private int anchorX, anchorY;   // anchor relative to sprite x,y position
    private int posX, posY;
    private int transform;
    private int frameWidth, frameHeight;
    private boolean hidden;

    // sprite sheet
    private int[] sheetX, sheetY, sheetW, sheetH;

    // methods
    public AnimatedSprite(String path)
    {
        // A sprite already loaded for this path lends its arrays and image, so the resource is not
        // parsed again.
        AnimatedSprite cached = PeteyAndJaydee.getCachedSprite(path);

        if (cached == null)
        {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            try
            {
                readFrom(in);
            }
            catch (Exception ex)
            {
            }
            try
            {
                in.close();
            }
            catch (Exception ex)
            {
            }

            PeteyAndJaydee.cacheSprite(path, this);
        }
        else // image data already loaded
        {
            frameCount = cached.frameCount;
            animIds = cached.animIds;
            sheetX = cached.sheetX;
            sheetY = cached.sheetY;
            sheetW = cached.sheetW;
            sheetH = cached.sheetH;
            image  = cached.image;
        }

        reset();
    }

    public AnimatedSprite(DataInputStream stream)
        throws IOException
    {
        readFrom(stream);
        reset();
    }

    public void readFrom(DataInputStream stream)
        throws IOException
    {
        int i;
        // Counts and ids are read as signed bytes, while the frame rectangles below use
        // readUnsignedByte so values 128 to 255 survive.
        frameCount = stream.readByte();
        byte animCount = stream.readByte();
        animIds = new int[animCount];
        for (i = 0; i < animCount; i++)
        {
            animIds[i] = stream.readByte();
        }

        sheetX = new int[animCount * frameCount];
        sheetY = new int[animCount * frameCount];
        sheetW = new int[animCount * frameCount];
        sheetH = new int[animCount * frameCount];
        for (i = 0; i < animCount*frameCount; i++)
        {
            sheetX[i] = readUnsignedByte(stream);
            sheetY[i] = readUnsignedByte(stream);
            sheetW[i] = readUnsignedByte(stream);
            sheetH[i] = readUnsignedByte(stream);
        }

        // The image is read only when none is set yet, as an int length followed by that many
        // bytes decoded by Image.createImage.
        if (image == null)
        {
            int size = stream.readInt();
            byte[] data = new byte[size];
            stream.readFully(data, 0, size);
            image = Image.createImage(data, 0, size);
        }
    }

    public void reset()
    {
        setFrameOrder(null);

        // initialise drawing members
        drawX = drawY = anchorX = anchorY = posX = posY = 0;
        // -1 matches no case in setPosition and differs from 0, so the setTransform(0) call below
        // does not skip its work.
        transform = -1;
        hidden = false;

        // Frames are equal slices of the whole strip: 2 runs of 4 frames on a 256-pixel-wide image
        // give 256 / 8 = 32 pixels per frame, at full image height.
        totalFrames = animIds.length * frameCount;
         frameWidth = image.getWidth()  / totalFrames;
        frameHeight = image.getHeight();

        setTransform(0);
    }

    public void render(Graphics g)
    {
        if (hidden) return;

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth  = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        // Absolute strip index: the frame from the order plus the first frame of the current run,
        // e.g. order entry 1 in run 1 of 4-frame runs is frame 5.
        int frameToDraw = frameIndices[frameIndex] + frameOffset;

        // Drawing is skipped when the frame rectangle lies wholly outside the current clip;
        // overlaps uses half-open ranges, so rectangles that only touch are skipped.
        if  (overlaps( drawX,                      drawX + getFrameWidth(),
                      clipX, clipX + clipWidth) &&
             overlaps( drawY,                      drawY + getFrameHeight(),
                      clipY, clipY + clipHeight))
        {
            g.setClip(drawX, drawY, getFrameWidth(), getFrameHeight());
            // Shifting the strip left by frameToDraw frame widths lines that frame up with the
            // clip: frame 5 at width 32 and drawX 10 puts the strip at -150, exposing pixels 160
            // to 191.
            g.drawImage(image, drawX - frameToDraw*frameWidth, drawY, Graphics.LEFT|Graphics.TOP);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    public int getFrameWidth()
    {
        // Odd transform ids swap width and height, matching the swapped offsets in setPosition.
        return((transform & 1) == 0 ? frameWidth : frameHeight);
    }

    public int getFrameHeight()
    {
        return((transform & 1) == 0 ? frameHeight : frameWidth);
    }

    public void setAnchor(int x, int y) // 0,0 is left,top (default)
    {
        anchorX = x;
        anchorY = y;
    }

    public void setPosition(int x, int y)
    {
        posX = x;
        posY = y;
        // Turns the anchor into the top-left draw corner for each transform; with a 32 by 16
        // frame, anchor (4, 4) and position (100, 50), transform 2 gives drawX 72 and drawY 38.
        switch (transform)
        {
            case 0:
                drawX = x - anchorX;
                drawY = y - anchorY;
                break;
            case 1:
                drawX = x - anchorY;
                drawY = y - frameWidth + anchorX;
                break;
            case 2:
                drawX = x - frameWidth + anchorX;
                drawY = y - frameHeight + anchorY;
                break;
            case 3:
                drawX = x - frameHeight + anchorY;
                drawY = y - anchorX;
                break;
            case 4:
                drawX = x - frameWidth + anchorX;
                drawY = y - anchorY;
                break;
            case 5:
                drawX = x - anchorY;
                drawY = y - anchorX;
                break;
            case 6:
                drawX = x - anchorX;
                drawY = y - frameHeight + anchorY;
                break;
            case 7:
                drawX = x - frameHeight + anchorY;
                drawY = y - frameWidth + anchorX;
                break;
            default:
                break;
        }
    }

    public int getAnchorX()
    {
        return(anchorX);
    }

    public int getAnchorY()
    {
        return(anchorY);
    }

    public int getDrawX()
    {
        return(drawX);
    }

    public int getDrawY()
    {
        return(drawY);
    }

    public void setFrameOrder(int[] seq)
    {
        // A null order plays frames 0 to frameCount - 1; a given order is copied, so later changes
        // to the caller's array have no effect.
        if (seq == null)
        {
            frameIndices = new int[frameCount];
            for (int i = 0; i < frameCount; i++)
            {
                frameIndices[i] = i;
            }
        }
        else
        {
            frameIndices = new int[seq.length];
            for (int i = 0; i < frameIndices.length; i++)
            {
                frameIndices[i] = seq[i];
            }
        }
        frameIndex = 0;
    }

    public boolean nextFrame()
    {
        frameIndex++;
        // Wraps to the first entry and returns true once per completed pass, letting callers
        // detect the end of a cycle.
        if (frameIndex >= frameIndices.length)
        {
            frameIndex = 0;
            return(true);
        }
        return(false);
    }

    public int getFrameIndex()
    {
        return(frameIndex);
    }

    public int getCurrentFrame()
    {
        return(frameIndices[frameIndex] + frameOffset);
    }

    public int getTotalFrames()
    {
        return(totalFrames);
    }

    public void setTransform(int newTransform)
    {
        if (newTransform != transform)
        {
            for (int i = 0; i < animIds.length; i++)
            {
                // The transform is applied only if an animation id equals it; with duplicates the
                // last match sets frameOffset, and with none the old transform and run stay.
                if (newTransform == animIds[i])
                {
                    transform = newTransform;
                    frameOffset = i * frameCount;
                }
            }
            // Re-runs placement with the stored position so the draw corner follows the new
            // orientation.
            setPosition(posX, posY);
        }
    }

    public int getTransform()
    {
        return(transform);
    }

    public void setHidden(boolean b)
    {
        hidden = b;
    }

    public boolean isHidden()
    {
        return(hidden);
    }

    public int[] getSheetRect(int animation)
    {
        return(new int[]
        {
            sheetX[animation],
            sheetY[animation],
            sheetW[animation],
            sheetH[animation]
        } );
    }

    private boolean overlaps(int minA, int maxA, int minB, int maxB)
    {
        return(minA < maxB && maxA > minB);
    }

    private int readUnsignedByte(DataInputStream stream)
        throws IOException
    {
        return(stream.readByte() & 0xff);
    }

}
