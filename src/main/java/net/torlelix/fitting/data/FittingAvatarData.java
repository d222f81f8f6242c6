/*
 * Groups one avatar's body, head, hair and face parts with its index, level, height, rotation and
 * threshold values. Every part is stored by reference through its setter and stays null until set.
 * The constructor seeds height, sets rotation to 0 and sets threshold to 20; index and level start
 * at 0.
 */
package net.torlelix.fitting.data;

import android.util.Log;

import net.torlelix.movie.ColorConverter;
import net.torlelix.cache.NetworkUtil;

public class FittingAvatarData
{
    private final String TAG = "FittingAvatarData";
    protected int index;
    protected FittingBodyData body;
    protected FittingHeadData head;
    protected FittingHairData hair;
    /**
     * The ClothFileUtil path builder for this avatar's face model and custom files.
     */
    protected ClothFileUtil face;
    protected int level;
    protected float height;
    protected float rotation;
    protected float threshold;

    public FittingAvatarData()
    {
        Log.i(TAG, "FittingAvatarData()");

        // The starting height comes from ColorConverter.rgbToHue over the three channel values
        // NetworkUtil returns for -1. setHeight replaces it.
        height = ColorConverter.rgbToHue(new float[] { NetworkUtil.getRed(-1), NetworkUtil.getGreen(-1), NetworkUtil.getBlue(-1) });
        rotation = 0.0f;
        // Apart from height, the only non-zero starting value; setThreshold replaces it without a
        // range check.
        threshold = 20.0f;
    }

    public void setBody(FittingBodyData body)
    {
        this.body = body;
    }

    public void setHead(FittingHeadData head)
    {
        this.head = head;
    }

    public void setHair(FittingHairData hair)
    {
        this.hair = hair;
    }

    /**
     * Keeps the same instance, so later setFaceType, setBodyType or generateCustomPaths calls on
     * it change the paths seen through getFace.
     */
    public void setFace(ClothFileUtil face)
    {
        this.face = face;
    }

    public FittingBodyData getBody()
    {
        return body;
    }

    public FittingHeadData getHead()
    {
        return head;
    }

    public FittingHairData getHair()
    {
        return hair;
    }

    public ClothFileUtil getFace()
    {
        return face;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    public int getIndex()
    {
        return index;
    }

    public void setRotation(float rotation)
    {
        this.rotation = rotation;
    }

    public float getRotation()
    {
        return rotation;
    }

    public void setHeight(float height)
    {
        this.height = height;
    }

    public float getHeight()
    {
        return height;
    }

    public void setThreshold(float threshold)
    {
        this.threshold = threshold;
    }

    public float getThreshold()
    {
        return threshold;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    public int getLevel()
    {
        return level;
    }
}
