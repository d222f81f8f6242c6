/*
 * Holds an animation's name, folder path, list of entry strings and a count, all filled through
 * setters. The entry list is created on the first addEntry, so getEntries returns null until then;
 * count is stored separately and is not tied to the list size.
 */
package net.torlelix.fitting.data;

import java.util.ArrayList;

public class FittingAnimationData
{
    private final String TAG = "FittingAnimationData";
    protected String name;
    protected String path;
    protected ArrayList<String> entries;
    protected int count;

    public FittingAnimationData()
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

    public void addEntry(String entry)
    {
        if (entries == null)
        {
            entries = new ArrayList<String>();
        }

        entries.add(entry);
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
     * Returns the live list rather than a copy, so changes made by the caller alter this object.
     */
    public ArrayList<String> getEntries()
    {
        return entries;
    }

    public void setCount(int count)
    {
        this.count = count;
    }
}
