/*
 * Describes a hairstyle: mesh and texture paths, a list of extra textures, type and LOD numbers,
 * and optional physics and item settings. Two nested classes carry the settings. HairPhysics holds
 * five float values and three 3-component vectors, and HairItem pairs a label and index with its
 * own HairPhysics. FittingHairData and HairItem each keep a separate physics reference; nothing
 * here links them, so they may point to the same object or to different ones.
 */
package net.torlelix.fitting.data;

import java.util.ArrayList;

public class FittingHairData
{
    private final String TAG = "FittingHairData";
    protected String name;
    protected String meshPath;
    protected String texturePath;
    /**
     * Created on the first addTexture, so getTextures returns null until a texture is added.
     */
    protected ArrayList<String> textures;
    protected int hairType;
    protected int lodLevel;
    /**
     * Null until setPhysics is called; it is stored by reference.
     */
    protected HairPhysics physics;
    protected HairItem item;

    public FittingHairData()
    {
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setMeshPath(String path)
    {
        this.meshPath = path;
    }

    public void setTexturePath(String path)
    {
        this.texturePath = path;
    }

    public void addTexture(String path)
    {
        if (textures == null)
        {
            textures = new ArrayList<String>();
        }

        textures.add(path);
    }

    public String getName()
    {
        return name;
    }

    public String getMeshPath()
    {
        return meshPath;
    }

    public String getTexturePath()
    {
        return texturePath;
    }

    public ArrayList<String> getTextures()
    {
        return textures;
    }

    public void setHairType(int hairType)
    {
        this.hairType = hairType;
    }

    public void setLodLevel(int lodLevel)
    {
        this.lodLevel = lodLevel;
    }

    public void setPhysics(HairPhysics physics)
    {
        this.physics = physics;
    }

    public HairPhysics getPhysics()
    {
        return physics;
    }

    public void setItem(HairItem item)
    {
        this.item = item;
    }

    public HairItem getItem()
    {
        return item;
    }

    /**
     * The fields are public, so callers can write them directly or through the setters. strength
     * starts at 0.7 and the other floats at 0. The vectors stay null until a valid 3-element array
     * is set.
     */
    public static class HairPhysics
    {
        public float stiffness;
        public float damping;
        public float inertia;
        public float drag;
        public float strength = 0.7f;
        public float[] minVector;
        public float[] maxVector;
        public float[] centerVector;

        public HairPhysics()
        {

        }

        public void setStiffness(float stiffness)
        {
            this.stiffness = stiffness;
        }

        public void setDamping(float damping)
        {
            this.damping = damping;
        }

        public void setInertia(float inertia)
        {
            this.inertia = inertia;
        }

        public void setDrag(float drag)
        {
            this.drag = drag;
        }

        public void setStrength(float strength)
        {
            this.strength = strength;
        }

        /**
         * Copies the three components into an array owned by this object, so later changes to the
         * argument do not affect it. A null argument, or any length other than 3, is ignored
         * without notice and leaves the previous value, or null.
         */
        public void setMinVector(float vectors[])
        {
            if (vectors == null || vectors.length != 3)
            {
                return;
            }

            // The array is created once and reused by later calls, so anyone holding the minVector
            // reference sees the new values.
            if (minVector == null)
            {
                minVector = new float[3];
            }
            minVector[0] = vectors[0];
            minVector[1] = vectors[1];
            minVector[2] = vectors[2];
        }

        /**
         * Follows the same rules as setMinVector: it copies exactly three components, ignores bad
         * input and reuses its own array.
         */
        public void setMaxVector(float vectors[])
        {
            if (vectors == null || vectors.length != 3)
            {
                return;
            }

            if (maxVector == null)
            {
                maxVector = new float[3];
            }
            maxVector[0] = vectors[0];
            maxVector[1] = vectors[1];
            maxVector[2] = vectors[2];
        }

        /**
         * Follows the same rules as setMinVector for the center vector.
         */
        public void setCenterVector(float vectors[])
        {
            if (vectors == null || vectors.length != 3)
            {
                return;
            }

            if (centerVector == null)
            {
                centerVector = new float[3];
            }
            centerVector[0] = vectors[0];
            centerVector[1] = vectors[1];
            centerVector[2] = vectors[2];
        }
    }

    /**
     * A plain holder whose fields are public; index has a setter but is read through the field.
     */
    public static class HairItem
    {
        public HairPhysics physics;
        public String label;
        public int index;

        public HairItem()
        {

        }

        public void setIndex(int index)
        {
            this.index = index;
        }

        /**
         * Stores the reference, so a HairPhysics shared with other items or with FittingHairData
         * changes for all of them together.
         */
        public void setPhysics(HairPhysics physics)
        {
            this.physics = physics;
        }

        public void setLabel(String label)
        {
            this.label = label;
        }

        public HairPhysics getPhysics()
        {
            return physics;
        }

        public String getLabel()
        {
            return label;
        }
    }
}
