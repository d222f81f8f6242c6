/*
 * Bundles one fitting mode: a mode number, a variant, a list of FittingClothData, a float matrix,
 * a CameraMode configuration and a scale. Every setter stores its argument by reference, so the
 * list and the matrix are shared with the caller, and changes on either side are visible to both.
 */
package net.torlelix.fitting.data;

import android.util.Log;

import net.torlelix.loader.AvatarTypes.CameraMode;

import java.util.ArrayList;

public class FittingModeData
{
    private final String TAG = "FittingModeData";
    protected int mode;
    protected int variant;
    protected ArrayList<FittingClothData> clothList;
    /**
     * Stored as passed, with no check on its length or on null.
     */
    protected float[] matrix;
    protected CameraMode config;
    /**
     * Defaults to 0, not 1, until setScale is called.
     */
    protected float scale;

    public FittingModeData()
    {
        Log.i(TAG, "FittingModeData()+");
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public int getMode()
    {
        return mode;
    }

    public void setVariant(int variant)
    {
        this.variant = variant;
    }

    public int getVariant()
    {
        return this.variant;
    }

    public void setClothList(ArrayList<FittingClothData> list)
    {
        this.clothList = list;
    }

    public ArrayList<FittingClothData> getClothList()
    {
        return clothList;
    }

    public void setMatrix(float[] matrix)
    {
        this.matrix = matrix;
    }

    public float[] getMatrix()
    {
        return matrix;
    }

    public void setConfig(CameraMode config)
    {
        this.config = config;
    }

    public CameraMode getConfig()
    {
        return config;
    }

    public void setScale(float scale)
    {
        this.scale = scale;
    }

    public float getScale()
    {
        return scale;
    }
}
