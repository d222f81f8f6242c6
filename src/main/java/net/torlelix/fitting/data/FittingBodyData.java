/*
 * Holds a body's name, folder path, ordered lists of mesh and texture paths, and a type number.
 * Each list is created on its first insert and is null before that, so callers must handle a null
 * from getMeshes or getTextures.
 */
package net.torlelix.fitting.data;

import java.util.ArrayList;

public class FittingBodyData
{
    private final String TAG = "FittingBodyData";
    protected String name;
    protected String path;
    protected ArrayList<String> meshes;
    protected ArrayList<String> textures;
    protected int type;

    public FittingBodyData()
    {
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public void addMesh(String path)
    {
        if (meshes == null)
        {
            meshes = new ArrayList<String>();
        }

        meshes.add(path);
    }

    /**
     * Inserts at a position instead of appending. index must be between 0 and the current size, so
     * the first call needs 0; any other value makes ArrayList throw IndexOutOfBoundsException.
     */
    public void insertTexture(int index, String path)
    {
        if (textures == null)
        {
            textures = new ArrayList<String>();
        }
        textures.add(index, path);
    }

    public String getName()
    {
        return name;
    }

    public String getPath()
    {
        return path;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<String> getMeshes()
    {
        return meshes;
    }

    public ArrayList<String> getTextures()
    {
        return textures;
    }

    public void setType(int type)
    {
        this.type = type;
    }
}
