package net.torlelix.loader;

import android.opengl.Matrix;

import java.util.ArrayList;

/**
 * Binds the keyframes held on a skeleton's joints to it and evaluates the pose. The bind pose of
 * a joint is its translation (the body-size adjusted "angles" triple of the bone file) and its
 * orientation, relative to its parent. Bone-file keyframes (mode 0) replace the rotation of a
 * joint, and the translation of a root; tracked keyframes (mode 1, loadCustomAnimation) give
 * world positions and rotations directly. The workspace tables filled are those ResourceManager
 * hands to the renderer: positions (bind pose, xyz1 per joint), aniPosTable (posed, xyz1 per
 * joint), rotations (posed world rotation, w x y z), matrices (posed world matrices) and the
 * dual-quaternion skinning tables realDQTable (real part) and dualDQTable (dual part).
 */
public class AnimationBinder {

    /**
     * For a tracked animation, joints without their own track get keyframes blended from the
     * chain and the tracks are smoothed first. Then the buffers are sized and the bind pose and
     * the pose at time 0 are computed.
     */
    public static void bindAnimation(Skeleton skeleton, ArrayList<Joint> animationData) {
        if (animationData == null || animationData.size() == 0) return;
        int root = findRoot(animationData);
        if (root < 0) return;
        skeleton.rootIndex = root;
        if (skeleton.getAnimationVersion() >= 0) {
            skeleton.processJoint(root);
            skeleton.smoothJoints();
        }
        if (animationData.get(root).getKeyframes().size() > 0) {
            skeleton.initBuffers();
        } else {
            allocate(skeleton, animationData.size());
        }
        computeBindPose(skeleton);
        pose(skeleton, 0.0f);
    }

    /**
     * The parent (body) skeleton of a hair or accessory skeleton is bound the same way, so its
     * tables can follow this skeleton's in the renderer's tables.
     */
    public static void bindParentAnimation(Skeleton skeleton, ArrayList<Joint> parentAnimationData) {
        Skeleton parent = skeleton.getParent();
        if (parent != null && parent.getWorkspace() != null && parent.getWorkspace().positions == null) {
            bindAnimation(parent, parentAnimationData);
        }
    }

    private static int findRoot(ArrayList<Joint> joints) {
        for (int i = 0; i < joints.size(); i++) {
            if (joints.get(i).getJointIndex() == -1) return i;
        }
        return -1;
    }

    private static void allocate(Skeleton skeleton, int n) {
        Skeleton.Workspace work = skeleton.getWorkspace();
        work.pointCount = 0;
        work.lastWeight = 0;
        work.aniPosTable = new float[n * 4];
        work.absPosTable = new float[n * 4];
        work.rotationsC = new float[n * 4];
        work.positions = new float[n * 4];
        work.rotations = new float[n * 4];
        work.blendRotations = new float[n * 4];
        work.blendPositions = new float[n * 4];
        work.realDQTable = new float[n * 4];
        work.dualDQTable = new float[n * 4];
        work.matrices = new float[n * 16];
    }

    private static void localMatrix(float[] translation, Quaternion rotation, float[] out) {
        float[] r = rotation.toMatrix();
        System.arraycopy(r, 0, out, 0, 16);
        out[12] = translation[0];
        out[13] = translation[1];
        out[14] = translation[2];
    }

    /**
     * World bind matrices from the joints' pose values; each joint keeps the inverse for skinning.
     */
    public static void computeBindPose(Skeleton skeleton) {
        ArrayList<Joint> joints = skeleton.getJoints();
        float[] positions = skeleton.getWorkspace().positions;
        float[] local = new float[16];
        boolean[] done = new boolean[joints.size()];
        for (int i = 0; i < joints.size(); i++) {
            bindJoint(joints, i, done, local);
            Joint joint = joints.get(i);
            float[] world = joint.getWorldMatrix();
            positions[i * 4 + 0] = world[12];
            positions[i * 4 + 1] = world[13];
            positions[i * 4 + 2] = world[14];
            positions[i * 4 + 3] = 1.0f;
        }
    }

    private static void bindJoint(ArrayList<Joint> joints, int i, boolean[] done, float[] local) {
        if (done[i]) return;
        Joint joint = joints.get(i);
        int parent = joint.getJointIndex();
        boolean hasParent = parent >= 0 && parent < joints.size() && parent != i;
        if (hasParent) bindJoint(joints, parent, done, local);
        localMatrix(joint.getAngles(), joint.getOrientation(), local);
        joint.setLocalMatrix(local);
        joint.updateTranslation(new float[] {0, 0, 0});
        joint.computeWorldMatrix();
        if (hasParent) {
            float[] world = joint.getWorldMatrix().clone();
            Matrix.multiplyMM(joint.getWorldMatrix(), 0, joints.get(parent).getWorldMatrix(), 0, world, 0);
        }
        joint.computeInverseMatrix();
        done[i] = true;
    }

    /**
     * Keyframe of a joint at time (in the file's time unit, looping over the last keyframe's time),
     * or null for a joint without keyframes.
     */
    public static Keyframe sample(Joint joint, float time, Keyframe out) {
        ArrayList<Keyframe> keys = joint.getKeyframes();
        if (keys == null || keys.size() == 0) return null;
        float last = keys.get(keys.size() - 1).getWeight();
        float t = (last > 0) ? time % last : 0;
        if (t < 0) t += last;
        int k = 0;
        while (k + 1 < keys.size() && keys.get(k + 1).getWeight() <= t) k++;
        if (k + 1 >= keys.size()) {
            out.copyFrom(keys.get(k));
            return out;
        }
        Keyframe a = keys.get(k), b = keys.get(k + 1);
        float span = b.getWeight() - a.getWeight();
        Keyframe.interpolate(a, b, span > 0 ? (t - a.getWeight()) / span : 0, out);
        return out;
    }

    /**
     * Poses the skeleton at time and fills the workspace tables.
     */
    public static void pose(Skeleton skeleton, float time) {
        ArrayList<Joint> joints = skeleton.getJoints();
        Skeleton.Workspace work = skeleton.getWorkspace();
        if (joints == null || work == null || work.aniPosTable == null) return;
        boolean[] done = new boolean[joints.size()];
        float[] local = new float[16];
        float[] skin = new float[16];
        Keyframe key = new Keyframe();
        Quaternion q = new Quaternion();
        for (int i = 0; i < joints.size(); i++) {
            poseJoint(joints, i, done, local, key, time);
        }
        int tableJoints = Math.min(joints.size(), work.realDQTable.length / 4);
        for (int i = 0; i < joints.size(); i++) {
            float[] world = work.matrices;
            System.arraycopy(joints.get(i).getWorldMatrix(), 0, world, i * 16, 16);
            work.aniPosTable[i * 4 + 0] = world[i * 16 + 12];
            work.aniPosTable[i * 4 + 1] = world[i * 16 + 13];
            work.aniPosTable[i * 4 + 2] = world[i * 16 + 14];
            work.aniPosTable[i * 4 + 3] = 1.0f;
            q.fromMatrix(joints.get(i).getWorldMatrix());
            work.rotations[i * 4 + 0] = (float) q.qw;
            work.rotations[i * 4 + 1] = (float) q.qx;
            work.rotations[i * 4 + 2] = (float) q.qy;
            work.rotations[i * 4 + 3] = (float) q.qz;
            if (i >= tableJoints) continue;
            // skinning transform: posed world times inverse bind world, as a dual quaternion
            Matrix.multiplyMM(skin, 0, joints.get(i).getWorldMatrix(), 0, joints.get(i).getInverseMatrix(), 0);
            dualQuaternion(skin, q, work.realDQTable, work.dualDQTable, i);
        }
    }

    /**
     * A skinning table (real and dual parts) of the posed joints over another bind pose, given
     * by its inverse world matrices.
     */
    public static void skinTable(ArrayList<Joint> joints, float[][] inverses, float[] real, float[] dual) {
        float[] skin = new float[16];
        Quaternion q = new Quaternion();
        for (int i = 0; i < Math.min(joints.size(), Math.min(inverses.length, real.length / 4)); i++) {
            Matrix.multiplyMM(skin, 0, joints.get(i).getWorldMatrix(), 0, inverses[i], 0);
            dualQuaternion(skin, q, real, dual, i);
        }
    }

    private static void dualQuaternion(float[] skin, Quaternion q, float[] real, float[] dual, int i) {
        q.fromMatrix(skin);
        float tx = skin[12], ty = skin[13], tz = skin[14];
        real[i * 4 + 0] = (float) q.qw;
        real[i * 4 + 1] = (float) q.qx;
        real[i * 4 + 2] = (float) q.qy;
        real[i * 4 + 3] = (float) q.qz;
        dual[i * 4 + 0] = (float) (-0.5 * (tx * q.qx + ty * q.qy + tz * q.qz));
        dual[i * 4 + 1] = (float) (0.5 * (tx * q.qw + ty * q.qz - tz * q.qy));
        dual[i * 4 + 2] = (float) (0.5 * (-tx * q.qz + ty * q.qw + tz * q.qx));
        dual[i * 4 + 3] = (float) (0.5 * (tx * q.qy - ty * q.qx + tz * q.qw));
    }

    private static void poseJoint(ArrayList<Joint> joints, int i, boolean[] done, float[] local, Keyframe key, float time) {
        if (done[i]) return;
        Joint joint = joints.get(i);
        int parent = joint.getJointIndex();
        boolean hasParent = parent >= 0 && parent < joints.size() && parent != i;
        if (hasParent) poseJoint(joints, parent, done, local, key, time);
        Keyframe k = sample(joint, time, key);
        if (k != null && k.getMode() == 1) {
            // tracked: world position and rotation
            localMatrix(k.getPosition(), k.getRotation(), joint.getWorldMatrix());
            done[i] = true;
            return;
        }
        if (k != null) {
            localMatrix(hasParent ? joint.getAngles() : k.getPosition(), k.getRotation(), local);
        } else {
            localMatrix(joint.getAngles(), joint.getOrientation(), local);
        }
        if (hasParent) {
            Matrix.multiplyMM(joint.getWorldMatrix(), 0, joints.get(parent).getWorldMatrix(), 0, local, 0);
        } else {
            System.arraycopy(local, 0, joint.getWorldMatrix(), 0, 16);
        }
        done[i] = true;
    }
}
