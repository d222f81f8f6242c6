/*
 * Holds a head's name, path, level and enabled flag, all set through plain setters. enabled starts
 * false until setEnabled turns it on. Nothing in this class changes loaded, and level has no
 * getter.
 */
package net.torlelix.fitting.data;

import android.util.Log;

public class FittingHeadData
{
    private final String TAG = "FittingHeadData";
    protected String name;
    protected String path;
    protected int level;
    protected boolean loaded = false;
    protected boolean enabled = false;

    public FittingHeadData()
    {
        Log.i(TAG, "FittingHeadData()+");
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

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }
}
