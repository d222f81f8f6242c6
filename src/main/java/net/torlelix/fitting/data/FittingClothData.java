/*
 * Describes one garment: a name, three integer dimensions, mesh, texture, preview and mask paths,
 * a colour index and an ordered list of layer paths. All values pass through setters and getters
 * without checks. Unset paths are null and unset numbers are 0.
 */
package net.torlelix.fitting.data;

import android.util.Log;

import java.util.ArrayList;

public class FittingClothData
{
    private final String TAG = "FittingClothData";
    /**
     * Created on the first addLayer, so getLayers returns null until a layer is added; layers keep
     * the order of the addLayer calls.
     */
    protected ArrayList<String> layers;
    protected String name;
    protected int width;
    protected int height;
    protected int depth;
    protected String texturePath;
    protected String meshPath;
    protected String previewPath;
    protected String maskPath;
    protected int colorIndex;

    public FittingClothData()
    {
        Log.i(TAG, "FittingClothData()+");
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Width, height and depth are stored as given; nothing here rejects zero or negative values.
     */
    public void setHeight(int height)
    {
        this.height = height;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public void setDepth(int depth)
    {
        this.depth = depth;
    }

    public void setMeshPath(String path)
    {
        this.meshPath = path;
    }

    public void setTexturePath(String path)
    {
        this.texturePath = path;
    }

    public void addLayer(String path)
    {
        if (layers == null)
        {
            layers = new ArrayList<String>();
        }

        layers.add(path);
    }

    public void setPreviewPath(String previewPath)
    {
        this.previewPath = previewPath;
    }

    public void setMaskPath(String maskPath)
    {
        this.maskPath = maskPath;
    }

    public int getHeight()
    {
        return height;
    }

    public int getWidth()
    {
        return width;
    }

    public int getDepth()
    {
        return depth;
    }

    public String getMeshPath()
    {
        return meshPath;
    }

    public String getTexturePath()
    {
        return texturePath;
    }

    /**
     * Returns the live list, so changes made by the caller alter this garment's layers.
     */
    public ArrayList<String> getLayers()
    {
        return layers;
    }

    public String getPreviewPath()
    {
        return previewPath;
    }

    public String getMaskPath()
    {
        return maskPath;
    }

    /**
     * Stored without a range check; it starts at 0 when never set.
     */
    public void setColorIndex(int index)
    {
        colorIndex = index;
    }

    public int getColorIndex()
    {
        return colorIndex;
    }
}
