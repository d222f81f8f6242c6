/*
 * Holds a name, path, index and count for one item through plain setters and getters. The ready
 * flag starts false, has no accessor and is never changed in this class. count is stored on its
 * own and is not derived from anything.
 */
package net.torlelix.fitting.data;

import android.util.Log;

public class FittingRealData
{
    private final String TAG = "FittingRealData";
    protected String name;
    protected String path;
    protected int index;
    protected int count;
    protected boolean ready = false;

    public FittingRealData()
    {
        Log.i(TAG, "FittingRealData()+");
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public String getName()
    {
        return name;
    }

    public String getPath()
    {
        return path;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    public int getIndex()
    {
        return index;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public int getCount()
    {
        return count;
    }
}
