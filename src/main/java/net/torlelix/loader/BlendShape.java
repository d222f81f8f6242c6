package net.torlelix.loader;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * A set of blend targets over a base pose (mesh vertices or skeleton joints). blend gives
 * base + sum of weight[i] * (target[i] - base). Shared by meshes and skeletons and freed by
 * ResourceManager once no one refers to it.
 */
public class BlendShape {

    private String name;
    private ArrayList<BlendTargetMesh> targets = new ArrayList<BlendTargetMesh>();
    private int refCount = 0;
    private long idleSince = 0;
    private boolean timerActive = false;
    private boolean persistent = false;
    private boolean garbage = false;

    public BlendShape(String name) {
        this.name = name;
    }

    public void addTarget(BlendTargetMesh target) {
        targets.add(target);
    }

    public String getName() {
        return name;
    }

    /**
     * Returns xyz per base point, or null when there are fewer weights than targets or a target
     * holds fewer points than the base.
     */
    public float[] blend(float[] weights, float[] basePositions) {
        if (weights == null || basePositions == null || weights.length < targets.size()) return null;
        float[] out = basePositions.clone();
        for (int t = 0; t < targets.size(); t++) {
            // a null entry keeps a weight's place for a part without a target
            if (targets.get(t) == null) continue;
            float[] target = targets.get(t).getPositions();
            if (target == null || target.length < basePositions.length) return null;
            float w = weights[t];
            if (w == 0.0f) continue;
            for (int i = 0; i < out.length; i++) {
                out[i] += w * (target[i] - basePositions[i]);
            }
        }
        return out;
    }

    /**
     * Per frame: the blend is computed when weights change, so there is nothing to do here.
     */
    public void update() {
    }

    public void addReference() {
        refCount++;
    }

    public void removeReference() {
        refCount--;
        if (refCount == 0) {
            idleSince = System.currentTimeMillis();
        }
    }

    /**
     * Drops a reference, as Skeleton.release does.
     */
    public void release() {
        removeReference();
    }

    public void destroy(GL10 gl) {
        targets.clear();
    }

    public int getReferenceCount() {
        return refCount;
    }

    /**
     * Once used, an unreferenced blend shape is kept for 5 seconds before it is freed.
     */
    public void markUsed() {
        timerActive = true;
    }

    public boolean isTimerActive() {
        return timerActive;
    }

    public float getIdleTime() {
        return (System.currentTimeMillis() - idleSince) / 1000.0f;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void markGarbage() {
        garbage = true;
    }

    public boolean isDisabled() {
        return garbage;
    }
}
