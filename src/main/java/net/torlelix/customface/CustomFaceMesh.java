package net.torlelix.customface;

import android.util.Log;

import net.torlelix.fitting.data.ClothFileUtil;

public class CustomFaceMesh
{
    private static final String         TAG = CustomFaceMesh.class.getSimpleName();

    // dimensions of the solver currently running
    private int                         stateDim;
    private int                         obsDim;

    /**
     * Fixed iteration counts of the three fitting loops, one solver update per iteration. Each
     * update projects the landmarks many times: 1 + 2 * 6 = 13 times for the pose, and 2L + 1
     * times for a sigma-point state of size L. These counts therefore bound the cost of a fit.
     */
    private int                         poseIterations = 5;
    private int                         blendIterations = 10;
    private int                         shapeIterations = 10;

    // landmark array for each face feature
    private int[] featureMap = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41
    };

    // number of landmark
    private int                         featureCount = 42;

    // number of degree of freedom
    private int                         poseDim = 6;

    /**
     * Indices into the interleaved x,y projection array, not landmark numbers. Even entries are x
     * and odd entries are y, so 32, 34, 36 and 38 are the x coordinates of landmarks 16 to 19, and
     * 41 is the y coordinate of landmark 20. featureMap likewise picks entries 0 to 41, which are
     * landmarks 0 to 20.
     */
    private int[] blendFeatureMap = {
        32, 34, 36, 38, 41
    };

    // number of landmark
    private int                         blendFeatureCount = 5;

    /**
     * Entries 0 to 31 are the x and y coordinates of landmarks 0 to 15. Their count must match
     * shapeFeatureCount, which sizes the ShapeSolver measurement.
     */
    private int[] shapeFeatureMap = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31
    };

    // number of landmark
    private int                         shapeFeatureCount = 32;
    /**
     * Four clusters times five parameters each, packed as x offset, y offset, x scale, y scale and
     * tilt, in the order fitShape and projectShapeLandmarks use. The model must supply at least
     * four layers, since indices 0 to 3 of the per-cluster arrays are addressed directly.
     */
    private int                         shapeDim = 4 * 5;
    /**
     * Pose translation and rotation angles; rotation[0], [1] and [2] turn about the x, y and z
     * axes in computeTransform. The projection methods overwrite both with trial values while a
     * solver runs.
     */
    private double[]                    translation = new double[] {0, 0, 0};
    private double[] rotation = new double[] {
        0,
        0,
        0
    };
    /**
     * Stored at construction, but createCustomMesh reads its targets from the static
     * FeaturePositions.getFeaturePositions() instead of this field.
     */
    private FeaturePositions            features;
    private CustomFaceModel             model;
    /**
     * Model centre. transformVertices rotates about this point after shifting it by the
     * translation.
     */
    private double[]                    restOrigin;
    /**
     * Pivot read by computeTransform. It is recomputed from restOrigin and translation at the
     * start of transformVertices and inverseTransformVertices, and applyShapeDeformation sets it
     * to each cluster pivot in turn.
     */
    private double[]    worldOrigin = new double[] {
        0,
        0,
        0
    };

    /**
     * Rest-pose positions, xyz per vertex. This class only reads them, as the input of the pose
     * pass and the base of the blend pass.
     */
    private float[] referenceVertices;
    /**
     * Maps landmark i to the vertex whose position is projected for it. The projection methods and
     * the project-mode transforms touch only these vertices.
     */
    private int[]                       vertexIndices;
    private int vertexCount;

    /**
     * Number of landmarks; projectedPoints and texCoords hold two values per landmark.
     */
    private int visibleCount;
    /**
     * Number of blend samples in the model, which is also the BlendSolver state size.
     */
    private int blendCount;
    /**
     * Number of model layers, used as clusters; fitShape addresses four of them directly.
     */
    private int shapeCount;

    /**
     * Scratch accumulator for one vertex in updateBlendedVertices, reset from the reference vertex
     * before each sum.
     */
    private double[]                    blendedPoint = new double[] {
        0, 0, 0
    };

    /**
     * Blended positions before the pose is applied. shapeOutput starts each shape pass as a copy
     * of blendOutput, so the blend pass must have filled blendOutput first.
     */
    private float[] blendOutput;
    private float[] shapeOutput;

    // stores the scene after different degree of freedom
    // 1 : pose (rotation, translation)
    private double[]                    poseVertices;
    // 2 : blend (blend shape)
    private double[]                    blendVertices;
    // 3 : shape (cluster)
    private double[]                    expressionVertices;

    /**
     * Screen positions of all landmarks, with x and y interleaved; the feature maps pick
     * measurement entries from this array.
     */
    private double[]                    projectedPoints;
    /**
     * Result of projectPoint: pixel x, pixel y and depth z/w.
     */
    private double[]                    projectedPoint = new double[3];

    /**
     * Fitted weights, clamped to [0, 1] after fitting. interpolateVertices reuses them for any
     * sample group.
     */
    public double[] blendWeights;

    /**
     * Per-cluster parameters, one slot per model layer. resetState sets the offsets and tilt to 0
     * and the scales to 1, values at which a cluster leaves its vertices where they are.
     */
    private double[]                    shapeOffsetX;
    private double[]                    shapeOffsetY;
    private double[]                    shapeTilt;
    private double[]                    scaleX;
    private double[]                    scaleY;
    /**
     * Chosen in fitShape by comparing the observed and the modelled y spacing of landmarks 10 and
     * 11. It decides which parameter of cluster 3 projectShapeLandmarks pins.
     */
    boolean                             mirrored = true;

    /**
     * Each solver is sized once in the constructor and keeps its own matrices. Their update
     * methods call back into this instance's projection methods.
     */
    private PoseSolver                  poseSolver;
    private BlendSolver                 blendSolver;
    private ShapeSolver                 shapeSolver;

    // final vertices
    private float[]                     texCoords;
    /**
     * Output buffer shared by interpolateVertices and computeVertexPositions, so each call
     * overwrites what the other returned.
     */
    private float[]                     deformedVertices;
    /**
     * Fitted mesh with the pose removed, filled by createCustomMesh; interpolateVertices adds its
     * morph on top of it.
     */
    private float[]                     finalVertices;

    /**
     * loadResource must run first, because every buffer below is sized from the counts it reads.
     * These buffers are never resized afterwards.
     */
    public CustomFaceMesh(CustomFaceModel model, FeaturePositions featurePositions)
    {
        loadResource(model);
        this.features = featurePositions;

        {
            this.blendOutput = new float[this.vertexCount * 3];
            this.shapeOutput = new float[this.vertexCount * 3];

            this.poseVertices = new double[this.vertexCount * 3];
            this.blendVertices = new double[this.vertexCount * 3];
            this.expressionVertices = new double[this.vertexCount * 3];
            this.projectedPoints = new double[this.visibleCount * 2];
            this.blendWeights = new double[this.blendCount];

            this.shapeOffsetX = new double[this.shapeCount];
            this.shapeOffsetY = new double[this.shapeCount];
            this.shapeTilt = new double[this.shapeCount];
            this.scaleX = new double[this.shapeCount];
            this.scaleY = new double[this.shapeCount];

            this.poseSolver = new PoseSolver(poseDim, featureCount);
            this.blendSolver = new BlendSolver(blendCount, blendFeatureCount);
            this.shapeSolver = new ShapeSolver(shapeDim, shapeFeatureCount);

            // create output vertices
            this.texCoords = new float[this.visibleCount * 2];
            this.deformedVertices = new float[this.vertexCount * 3];
            this.finalVertices = new float[this.vertexCount * 3];
        }
    }

    /**
     * Reads the counts, rest vertices, centre and landmark index table from the model. The log
     * line prints the previous vertexCount before the new one, so it shows 0 on the call from the
     * constructor. Buffers sized in the constructor are not resized here, so a later call needs a
     * model with the same counts.
     */
    public void loadResource(CustomFaceModel model)
    {
        Log.i(TAG, "[c] loadResource - vertexNum: " + this.vertexCount + ", " + model.getVertexCount());
        this.model = model;

        this.restOrigin = this.model.getCenter();

        this.vertexCount = this.model.getVertexCount();
        this.visibleCount = this.model.getFeatureCount();

        this.blendCount = this.model.getSampleCount();

        this.shapeCount = this.model.getLayerCount();

        this.referenceVertices = this.model.getVertices();
        this.vertexIndices = this.model.getGroups();
    }

    /**
     * Returns every fitted parameter to the identity: zero translation, rotation and weights, and
     * unit cluster scales. createCustomMesh calls it before fitting because each pass starts its
     * solver from the current field values.
     */
    public void resetState()
    {
        for (int i = 0; i < 3; i++)
        {
            this.translation[i] = 0;
            this.rotation[i] = 0;
            this.worldOrigin[i] = 0;
        }

        for (int i = 0; i < this.blendCount; i++)
        {
            this.blendWeights[i] = 0;
        }

        for (int i = 0; i < this.shapeCount; i++)
        {
            this.shapeOffsetX[i] = 0;
            this.shapeOffsetY[i] = 0;
            this.shapeTilt[i] = 0;
            this.scaleX[i] = 1;
            this.scaleY[i] = 1;
        }

    }

    /**
     * Returns false only when no feature positions are available. Otherwise it sets the global
     * morph weight and depth offset, runs the three passes in order and returns true.
     * FaceConstants.meshStage picks which stage's vertices become finalVertices. For a stage value
     * other than 0, 1 or 2, finalVertices keeps its previous contents, and
     * inverseTransformVertices is still applied to it.
     */
    public boolean createCustomMesh(ClothFileUtil.Gender gender, int clothType)
    {
        float[] featurePositions = FeaturePositions.getFeaturePositions();

        boolean bRlt = true;

        if (featurePositions == null)
        {
            bRlt = false;
            Log.e(TAG, "[c] ERROR: createCustomMesh featurePositions == null!");
        }
        else
        {
            // Both settings are static fields on FaceConstants, so they affect later fitPose and
            // interpolateVertices calls everywhere. Example: clothType 5 with gender MALE gives
            // morphWeight 0.8 and depthOffset 0, while clothType 2 gives 0.6 and 3 for any gender.
            FaceConstants.morphWeight = 0.6f; //default
            if ( clothType == 3 || clothType == 2 )
            {
                FaceConstants.morphWeight = 0.6f;
            }
            else if  ( gender == ClothFileUtil.Gender.MALE )
            {
                FaceConstants.morphWeight = 0.8f;
            }
            FaceConstants.depthOffset = 0; //default
            if (( clothType == 3 || clothType == 2 ))
            {
                FaceConstants.depthOffset = 3;
            }

            // Order matters: the blend fit starts from the fitted pose, and the shape fit starts
            // from the blended vertices in blendOutput.
            resetState();
            fitPose(featurePositions);
            fitBlendWeights(featurePositions);
            fitShape(featurePositions);

            // Stage 0 is the pose alone, stage 1 adds the blend weights, and stage 2 adds the
            // cluster shaping.
            if (FaceConstants.meshStage == 0)
            {
                for (int i = 0; i < this.finalVertices.length; i++)
                {
                    this.finalVertices[i] = (float) this.poseVertices[i];
                }
            }

            if (FaceConstants.meshStage == 1)
            {
                for (int i = 0; i < this.finalVertices.length; i++)
                {
                    this.finalVertices[i] = (float) this.blendVertices[i];
                }
            }

            if (FaceConstants.meshStage == 2)
            {
                for (int i = 0; i < this.finalVertices.length; i++)
                {
                    this.finalVertices[i] = (float) this.expressionVertices[i];
                }
            }

            // Removes the fitted rotation and translation, so the result is the deformed face in
            // model space.
            this.inverseTransformVertices(this.finalVertices);
            bRlt = true;
        }

        return bRlt;
    }

    /**
     * Transfers the difference between two sample groups onto the fitted mesh. For each vertex it
     * blends group 0 and group groupIndex with the same weights, each as its base sample plus the
     * weighted differences to its other samples. It then adds morphWeight times their difference
     * to finalVertices. Example: with morphWeight 0.8 and a blended x difference of 5, the result
     * x is the final x plus 4. createCustomMesh must have run first; groupIndex 0 returns
     * finalVertices unchanged.
     */
    public float[] interpolateVertices(int groupIndex)
    {
        float[] vertB1 = new float[] {
            0, 0, 0
        };
        float[] vertB2 = new float[] {
            0, 0, 0
        };

        for (int i = 0; i < this.vertexCount; i++)
        {
            for (int j = 0; j < 3; j++)
            {
                vertB1[j] = this.model.getSample(0, 0)[(i * 3) + j];
            }

            for (int j = 0; j < 3; j++)
            {
                vertB2[j] = this.model.getSample(groupIndex, 0)[(i * 3) + j];
            }

            // The j = 0 term adds w0 times zero, because sample 0 is the base of each group.
            for (int j = 0; j < this.blendCount; j++)
            {
                for (int k = 0; k < 3; k++)
                {
                    vertB1[k] = (float) (vertB1[k] +
                          (this.blendWeights[j] *
                          (this.model.getSample(0, j)[(i * 3) + k] - this.model.getSample(0, 0)[(i * 3) + k])));
                }
            }

            for (int j = 0; j < this.blendCount; j++)
            {
                for (int k = 0; k < 3; k++)
                {
                    vertB2[k] = (float) (vertB2[k] +
                          (this.blendWeights[j] *
                          (this.model.getSample(groupIndex, j)[(i * 3) + k] - this.model.getSample(groupIndex, 0)[(i * 3) + k])));
                }
            }

            for (int j = 0; j < 3; j++)
            {
                this.deformedVertices[(i * 3) + j] = this.finalVertices[(i * 3) + j] + (FaceConstants.morphWeight * (vertB2[j] - vertB1[j]));
            }
        }

        return this.deformedVertices;
    }

    /**
     * Projects the vertex of each landmark, taken from the pose (0), blend (1) or shape (2) stage,
     * to viewport pixels. It stores x,y pairs in texCoords, which is returned and then overwritten
     * on the next call. Any other stage value projects whatever vertexTmp last held.
     */
    public float[] computeTexCoords(int stage)
    {
        for (int i = 0; i < this.visibleCount; i++)
        {
            if (stage == 0)
            {
                for (int j = 0; j < 3; j++)
                {
                    this.vertexTmp[j] = this.poseVertices[(this.vertexIndices[i] * 3) + j];
                }
            }

            if (stage == 1)
            {
                for (int j = 0; j < 3; j++)
                {
                    this.vertexTmp[j] = this.blendVertices[(this.vertexIndices[i] * 3) + j];
                }
            }

            if (stage == 2)
            {
                for (int j = 0; j < 3; j++)
                {
                    this.vertexTmp[j] = this.expressionVertices[(this.vertexIndices[i] * 3) + j];
                }
            }

            this.projectPoint(this.vertexTmp);

            for (int j = 0; j < 2; j++)
            {
                this.texCoords[(i * 2) + j] = (float) this.projectedPoint[j];
            }
        }

        return this.texCoords;
    }

    /**
     * Projects every vertex of the chosen stage and stores pixel x, pixel y and depth z/w per
     * vertex in deformedVertices. The returned array is the same one interpolateVertices fills.
     */
    public float[] computeVertexPositions(int stage)
    {
        for (int i = 0; i < this.vertexCount; i++)
        {
            if (stage == 0)
            {
                for (int j = 0; j < 3; j++)
                {
                    this.vertexTmp[j] = this.poseVertices[(i * 3) + j];
                }
            }

            if (stage == 1)
            {
                for (int j = 0; j < 3; j++)
                {
                    this.vertexTmp[j] = this.blendVertices[(i * 3) + j];
                }
            }

            if (stage == 2)
            {
                for (int j = 0; j < 3; j++)
                {
                    this.vertexTmp[j] = this.expressionVertices[(i * 3) + j];
                }
            }

            this.projectPoint(this.vertexTmp);

            for (int j = 0; j < 3; j++)
            {
                this.deformedVertices[(i * 3) + j] = (float) this.projectedPoint[j];
            }
        }

        return this.deformedVertices;
    }

    /**
     * Fits translation and rotation to 42 target values with five PoseSolver updates, starting
     * from the current fields. Process noise is 0.1/(i+1), from 0.1 on the first update to 0.02 on
     * the fifth, against a fixed measurement noise of 1.0, so later updates lean more on the
     * current state.
     */
    public void fitPose(float[] featurePositions)
    {
        this.stateDim = this.poseDim;
        this.obsDim = this.featureCount;

        double[] currentState = new double[this.stateDim];
        double[] newState = new double[this.stateDim];
        double[] targetMeasure = new double[this.obsDim];
        double[] processDiag = new double[this.stateDim];
        double[] noiseDiag = new double[this.obsDim];

        currentState[0] = this.translation[0];
        currentState[1] = this.translation[1];
        currentState[2] = this.translation[2];
        currentState[3] = this.rotation[0];
        currentState[4] = this.rotation[1];
        currentState[5] = this.rotation[2];

        for (int i = 0; i < this.featureCount; i++)
        {
            // featurePositions is read with the same indices as the projections, so both must use
            // the interleaved x,y layout.
            targetMeasure[i] = featurePositions[this.featureMap[i]];
        }

        for (int i = 0; i < this.poseIterations; i++)
        {
            for (int j = 0; j < this.stateDim; j++)
            {
                processDiag[j] = 0.1D / (i + 1);
            }
            for (int j = 0; j < this.obsDim; j++)
            {
                noiseDiag[j] = 1.0D;
            }
            this.poseSolver.update(newState, currentState, processDiag, targetMeasure, noiseDiag);
            for (int j = 0; j < this.stateDim; j++)
            {
                currentState[j] = newState[j];
            }
        }

        // The fields are written back here because every projection inside update left them at the
        // last probed trial state. depthOffset is added to the z translation after fitting, so it
        // shifts the mesh without having been part of the fit.
        this.translation[0] = currentState[0];
        this.translation[1] = currentState[1];
        this.translation[2] = currentState[2] + FaceConstants.depthOffset;
        this.rotation[0] = currentState[3];
        this.rotation[1] = currentState[4];
        this.rotation[2] = currentState[5];

        Log.v("", "##########  pitch " + this.rotation[0]);
        // The first angle, logged as pitch and applied about the x axis, is multiplied by zero.
        // Every later transform therefore uses only the y and z rotations.
        this.rotation[0] = (this.rotation[0] * 0);

        // Builds the pose stage for all vertices from the final parameters.
        transformVertices(false, this.poseVertices, this.referenceVertices);
    }

    /**
     * Homogeneous scratch point for projectPoint. Callers overwrite only the first three entries,
     * so the fourth stays 1.
     */
    private double[] vertexTmp = new double[] {
        0, 0, 0, 1
    };

    /**
     * Measurement function for PoseSolver. It writes a trial state of three translations and three
     * angles into the fields and transforms only the landmark vertices into poseVertices. It then
     * projects those vertices and copies the featureMap-selected coordinates into out. Entries of
     * poseVertices outside the landmarks keep older values until transformVertices runs in full
     * mode.
     */
    private void projectPoseLandmarks(double[] state, double[] out)
    {
        this.translation[0] = state[0];
        this.translation[1] = state[1];
        this.translation[2] = state[2];
        this.rotation[0] = state[3];
        this.rotation[1] = state[4];
        this.rotation[2] = state[5];
        transformVertices(true, this.poseVertices, this.referenceVertices);

        for (int i = 0; i < this.visibleCount; i++)
        {
            int vertexIndex = this.vertexIndices[i];

            for (int j = 0; j < 3; j++)
            {
                this.vertexTmp[j] = this.poseVertices[(vertexIndex * 3) + j];
            }

            projectPoint(this.vertexTmp);
            this.projectedPoints[(i * 2) + 0] = this.projectedPoint[0];
            this.projectedPoints[(i * 2) + 1] = this.projectedPoint[1];
        }

        for (int k = 0; k < this.featureCount; k++)
        {
            out[k] = this.projectedPoints[this.featureMap[k]];
        }
    }

    /**
     * Applies the pose. Each vertex is shifted by the translation, then rotated about worldOrigin
     * = restOrigin + translation, which equals rotating about restOrigin and then translating.
     * With zero angles the result is the vertex plus the translation. In project mode only the
     * visibleCount landmark vertices are written, at their own indices, so the other entries of
     * out keep their older values.
     */
    private void transformVertices(boolean project, double[] out, float[] vertices)
    {
        for (int i = 0; i < 3; i++)
        {
            this.worldOrigin[i] = this.restOrigin[i] + this.translation[i];
        }

        int vertexCount = this.vertexCount;

        if (project)
        {
            vertexCount = this.visibleCount;
        }

        for (int i = 0; i < vertexCount; i++)
        {
            int vertexIndex = 0;

            if (project)
            {
                vertexIndex = this.vertexIndices[i];
            }
            else
            {
                vertexIndex = i;
            }

            for (int j = 0; j < 3; j++)
            {
                // out is filled with the shifted vertex and passed to computeTransform before it
                // is overwritten with the rotated value. This is why out and vertices must share
                // the same xyz layout.
                out[(vertexIndex * 3) + j] = vertices[(vertexIndex * 3) + j] + this.translation[j];
            }

            computeTransform(out[(vertexIndex * 3) + 0], out[(vertexIndex * 3) + 1], out[(vertexIndex * 3) + 2], this.rotation, false);
            out[(vertexIndex * 3) + 0] = (this.worldOrigin[0] + this.outX);
            out[(vertexIndex * 3) + 1] = (this.worldOrigin[1] + this.outY);
            out[(vertexIndex * 3) + 2] = (this.worldOrigin[2] + this.outZ);
        }
    }

    /**
     * Fits the blend weights to five target values with ten BlendSolver updates. Process noise
     * falls from 1.0 on the first update to 0.1 on the last, against a measurement noise of 100.
     * Negative results are set to 0 between updates so the next sigma points centre on a
     * non-negative state. The final weights are clamped to [0, 1] before the full blended mesh is
     * rebuilt.
     */
    public void fitBlendWeights(float[] featurePositions)
    {
        this.stateDim = this.blendCount;
        this.obsDim = this.blendFeatureCount;

        double[] currentState = new double[this.stateDim];
        double[] newState = new double[this.stateDim];
        double[] targetMeasure = new double[this.obsDim];
        double[] processDiag = new double[this.stateDim];
        double[] noiseDiag = new double[this.obsDim];

        for (int i = 0; i < this.blendCount; i++)
        {
            currentState[i] = this.blendWeights[i];
        }

        for (int i = 0; i < this.blendFeatureCount; i++)
        {
            targetMeasure[i] = featurePositions[this.blendFeatureMap[i]];
        }

        for (int i = 0; i < this.blendIterations; i++)
        {
            for (int j = 0; j < this.stateDim; j++)
            {
                processDiag[j] = 1.0D / (i + 1);
            }
            for (int j = 0; j < this.obsDim; j++)
            {
                noiseDiag[j] = 100.0D;
            }
            this.blendSolver.update(newState, currentState, processDiag, targetMeasure, noiseDiag);

            for (int j = 0; j < this.stateDim; j++)
            {
                if (newState[j] < 0)
                {
                    currentState[j] = 0;
                }
                else
                {
                    currentState[j] = newState[j];
                }
            }
        }

        for (int i = 0; i < this.blendCount; i++)
        {
            this.blendWeights[i] = currentState[i];
            if (this.blendWeights[i] > 1)
            {
                this.blendWeights[i] = 1;
            }
            if (this.blendWeights[i] < 0)
            {
                this.blendWeights[i] = 0;
            }
        }

        updateBlendedVertices(false);
    }

    /**
     * Measurement function for BlendSolver. Sigma points can leave [0, 1], so each trial weight is
     * clamped before use, while the solver keeps the unclamped state. Example: a trial weight of
     * 1.3 deforms the mesh as 1.0.
     */
    private void projectBlendLandmarks(double[] state, double[] out)
    {
        for (int j = 0; j < this.blendCount; j++)
        {
            this.blendWeights[j] = state[j];
            if (this.blendWeights[j] > 1)
            {
                this.blendWeights[j] = 1;
            }
            if (this.blendWeights[j] < 0)
            {
                this.blendWeights[j] = 0;
            }
        }

        updateBlendedVertices(true);

        for (int i = 0; i < this.visibleCount; i++)
        {
            int vertexIndex = this.vertexIndices[i];

            for (int j = 0; j < 3; j++)
            {
                this.vertexTmp[j] = this.blendVertices[(vertexIndex * 3) + j];
            }

            projectPoint(this.vertexTmp);
            this.projectedPoints[(i * 2) + 0] = this.projectedPoint[0];
            this.projectedPoints[(i * 2) + 1] = this.projectedPoint[1];
        }

        for (int k = 0; k < this.blendFeatureMap.length; k++)
        {
            out[k] = this.projectedPoints[this.blendFeatureMap[k]];
        }
    }

    /**
     * Each vertex becomes reference + sum of w_k (sample(0, k) - reference). With all weights 0 it
     * equals the reference, and with only w_k = 1 it equals sample k of group 0. The blended
     * positions go to blendOutput and then through the pose transform into blendVertices; project
     * mode handles only the vertices listed in vertexIndices.
     */
    private void updateBlendedVertices(boolean project)
    {
        int vertexCount = this.vertexCount;
        if (project)
        {
            vertexCount = this.vertexIndices.length;
        }

        for (int i = 0; i < vertexCount; i++)
        {
            int vertexIndex = 0;

            if (project)
            {
                vertexIndex = this.vertexIndices[i];
            }
            else
            {
                vertexIndex = i;
            }

            for (int j = 0; j < 3; j++)
            {
                this.blendedPoint[j] = this.referenceVertices[(vertexIndex * 3) + j];
            }
            for (int k = 0; k < this.blendCount; k++)
            {
                for (int j = 0; j < 3; j++)
                {
                    this.blendedPoint[j] += this.blendWeights[k] *
                          (this.model.getSample(0, k)[(vertexIndex * 3) + j] - this.referenceVertices[(vertexIndex * 3) + j]);
                }
            }

            for (int k = 0; k < 3; k++)
            {
                this.blendOutput[(vertexIndex * 3) + k] = (float) this.blendedPoint[k];
            }
        }

        transformVertices(project, this.blendVertices, this.blendOutput);
    }

    /**
     * Fits the four clusters' offsets, scales and tilt to 32 target values with ten ShapeSolver
     * updates. Before fitting, it projects the starting state into targetMeasure only to decide
     * mirrored, then overwrites that array with the real targets.
     */
    public void fitShape(float[] featurePositions)
    {
        this.stateDim = this.shapeDim;
        this.obsDim = this.shapeFeatureCount;
        double[] currentState = new double[this.stateDim];
        double[] newState = new double[this.stateDim];
        double[] targetMeasure = new double[this.obsDim];
        double[] processDiag = new double[this.stateDim];
        double[] noiseDiag = new double[this.obsDim];

        currentState[0] = this.shapeOffsetX[0];
        currentState[1] = this.shapeOffsetY[0];
        currentState[2] = this.scaleX[0];
        currentState[3] = this.scaleY[0];
        currentState[4] = this.shapeTilt[0];
        currentState[5] = this.shapeOffsetX[1];
        currentState[6] = this.shapeOffsetY[1];
        currentState[7] = this.scaleX[1];
        currentState[8] = this.scaleY[1];
        currentState[9] = this.shapeTilt[1];
        currentState[10] = this.shapeOffsetX[2];
        currentState[11] = this.shapeOffsetY[2];
        currentState[12] = this.scaleX[2];
        currentState[13] = this.scaleY[2];
        currentState[14] = this.shapeTilt[2];
        currentState[15] = this.shapeOffsetX[3];
        currentState[16] = this.shapeOffsetY[3];
        currentState[17] = this.scaleX[3];
        currentState[18] = this.scaleY[3];
        currentState[19] = this.shapeTilt[3];

        projectShapeLandmarks(currentState, targetMeasure);


        // Indices 21 and 23 are the y coordinates of landmarks 10 and 11. Example: observed values
        // 120 and 100 differ by 20, so if the projected model differs by 15, mirrored becomes
        // true.
        if (featurePositions[21] - featurePositions[23] > (float) (targetMeasure[21] - targetMeasure[23]))
        {
            this.mirrored = true;
        }
        else
        {
            this.mirrored = false;
        }

        // Targets are the first 32 entries of featurePositions, the x and y coordinates of
        // landmarks 0 to 15.
        for (int i = 0; i < this.shapeFeatureCount; i++)
        {
            targetMeasure[i] = featurePositions[this.shapeFeatureMap[i]];
        }

        // Process noise is 0.1/(i+1) against a measurement noise of 100, giving 0.1 on the first
        // of the ten updates and 0.01 on the last.
        for (int i = 0; i < this.shapeIterations; i++)
        {
            for (int j = 0; j < this.stateDim; j++)
            {
                processDiag[j] = 0.1D / (i + 1);
            }

            for (int j = 0; j < this.obsDim; j++)
            {
                noiseDiag[j] = 100.0D;
            }

            this.shapeSolver.update(newState, currentState, processDiag, targetMeasure, noiseDiag);

            for (int j = 0; j < this.stateDim; j++)
            {
                currentState[j] = newState[j];
            }
        }

        this.shapeOffsetX[0] = currentState[0];
        this.shapeOffsetY[0] = currentState[1];
        this.scaleX[0] = currentState[2];
        this.scaleY[0] = currentState[3];
        this.shapeTilt[0] = currentState[4];

        this.shapeOffsetX[1] = currentState[5];
        this.shapeOffsetY[1] = currentState[6];
        this.scaleX[1] = currentState[7];
        this.scaleY[1] = currentState[8];
        this.shapeTilt[1] = currentState[9];

        this.shapeOffsetX[2] = currentState[10];
        this.shapeOffsetY[2] = currentState[11];
        this.scaleX[2] = currentState[12];
        this.scaleY[2] = currentState[13];
        this.shapeTilt[2] = currentState[14];

        this.shapeOffsetX[3] = currentState[15];
        this.shapeOffsetY[3] = currentState[16];
        this.scaleX[3] = currentState[17];
        this.scaleY[3] = currentState[18];
        this.shapeTilt[3] = currentState[19];

        // Builds the shape stage for all vertices from blendOutput and the fitted cluster
        // parameters.
        applyShapeDeformation(false);
    }

    /**
     * Measurement function for ShapeSolver. It unpacks the 20-value state, five values per cluster
     * in the order x offset, y offset, x scale, y scale and tilt. It then pins one parameter of
     * cluster 3 according to mirrored before deforming and projecting the landmark vertices.
     */
    private void projectShapeLandmarks(double[] state, double[] out)
    {
        this.shapeOffsetX[0] = state[0];
        this.shapeOffsetY[0] = state[1];
        this.scaleX[0] = state[2];
        this.scaleY[0] = state[3];
        this.shapeTilt[0] = state[4];

        this.shapeOffsetX[1] = state[5];
        this.shapeOffsetY[1] = state[6];
        this.scaleX[1] = state[7];
        this.scaleY[1] = state[8];
        this.shapeTilt[1] = state[9];

        this.shapeOffsetX[2] = state[10];
        this.shapeOffsetY[2] = state[11];
        this.scaleX[2] = state[12];
        this.scaleY[2] = state[13];
        this.shapeTilt[2] = state[14];

        this.shapeOffsetX[3] = state[15];
        this.shapeOffsetY[3] = state[16];
        this.scaleX[3] = state[17];
        this.scaleY[3] = state[18];
        this.shapeTilt[3] = state[19];

        // With mirrored set, cluster 3 gets no y offset; otherwise its x scale is held at 1. The
        // pinned value stays in the field until it is next written.
        if (mirrored)
        {
            this.shapeOffsetY[3] = 0;
        }
        else
        {
            this.scaleX[3] = 1;
        }

        applyShapeDeformation(true);

        for (int i = 0; i < this.visibleCount; i++)
        {
            for (int j = 0; j < 3; j++)
            {
                this.vertexTmp[j] = this.expressionVertices[(this.vertexIndices[i] * 3) + j];
            }

            projectPoint(this.vertexTmp);
            this.projectedPoints[(i * 2) + 0] = this.projectedPoint[0];
            this.projectedPoints[(i * 2) + 1] = this.projectedPoint[1];
        }

        for (int j = 0; j < this.shapeFeatureMap.length; j++)
        {
            out[j] = this.projectedPoints[this.shapeFeatureMap[j]];
        }
    }

    /**
     * Starts from a copy of blendOutput and applies every cluster in turn, weighting each vertex
     * by its membership p. The vertex is shifted by p times the offset, scaled about the shifted
     * cluster centre by 1 + (scale - 1) p, and rotated about that centre by p times the tilt
     * around the z axis. Example: p = 0.5 and scaleX 1.2 give an x factor of 1.1, and p = 0 leaves
     * the vertex unchanged. The result then gets the pose in transformVertices, which also resets
     * worldOrigin after its use as a pivot here.
     */
    private void applyShapeDeformation(boolean project)
    {
        int vertexCount = this.vertexCount;
        if (project)
        {
            vertexCount = this.vertexIndices.length;
        }

        for (int i = 0; i < vertexCount; i++)
        {
            int vertexIndex = 0;

            if (project)
            {
                vertexIndex = this.vertexIndices[i];
            }
            else
            {
                vertexIndex = i;
            }

            // Clusters accumulate on shapeOutput, so it must first be refreshed from blendOutput;
            // otherwise deformations from earlier calls would stack.
            for (int j = 0; j < 3; j++)
            {
                this.shapeOutput[(vertexIndex * 3) + j] = this.blendOutput[(vertexIndex * 3) + j];
            }
        }

        double[] offset = new double[] {
            0, 0, 0
        };

        // Clusters are applied in index order, each to the output of the previous one, so their
        // effects compose rather than add independently.
        for (int i = 0; i < this.shapeCount; i++)
        {
            this.worldOrigin[0] = this.model.getCluster(i).center[0] + this.shapeOffsetX[i];
            this.worldOrigin[1] = this.model.getCluster(i).center[1] + this.shapeOffsetY[i];
            this.worldOrigin[2] = this.model.getCluster(i).center[2];

            for (int j = 0; j < vertexCount; j++)
            {
                int vertexIndex = 0;

                if (project)
                {
                    vertexIndex = this.vertexIndices[j];
                }
                else
                {
                    vertexIndex = j;
                }

                float p = this.model.getCluster(i).weights[vertexIndex];

                this.shapeOutput[(vertexIndex * 3) + 0] = (float) (this.shapeOutput[(vertexIndex * 3) + 0] + (this.shapeOffsetX[i] * p));
                this.shapeOutput[(vertexIndex * 3) + 1] = (float) (this.shapeOutput[(vertexIndex * 3) + 1] + (this.shapeOffsetY[i] * p));
                this.shapeOutput[(vertexIndex * 3) + 2] = (float) (this.shapeOutput[(vertexIndex * 3) + 2] + 0.0);

                this.shapeOutput[(vertexIndex * 3) + 0] = ((this.shapeOutput[(vertexIndex * 3) + 0] - (float) this.worldOrigin[0]) *
                      (float) (1 + ((this.scaleX[i] - 1) * p)) + (float) this.worldOrigin[0]);
                this.shapeOutput[(vertexIndex * 3) + 1] = ((this.shapeOutput[(vertexIndex * 3) + 1] - (float) this.worldOrigin[1]) *
                      (float) (1 + ((this.scaleY[i] - 1) * p)) + (float) this.worldOrigin[1]);

                offset[0] = 0;
                offset[1] = 0;
                // Only the third angle is set, so computeTransform turns the point about the z
                // axis through worldOrigin and leaves its z unchanged.
                offset[2] = (p * this.shapeTilt[i]);

                computeTransform(this.shapeOutput[(vertexIndex * 3) + 0],
                      this.shapeOutput[(vertexIndex * 3) + 1],
                      this.shapeOutput[(vertexIndex * 3) + 2],
                      offset,
                      false);

                this.shapeOutput[(vertexIndex * 3) + 0] = (float) (this.worldOrigin[0] + this.outX);
                this.shapeOutput[(vertexIndex * 3) + 1] = (float) (this.worldOrigin[1] + this.outY);
                this.shapeOutput[(vertexIndex * 3) + 2] = (float) (this.worldOrigin[2] + this.outZ);
            }
        }

        transformVertices(project, this.expressionVertices, this.shapeOutput);
    }

    /**
     * Undoes transformVertices in place. With worldOrigin = restOrigin + t, it rotates by the
     * inverse quaternion about worldOrigin and subtracts t, giving restOrigin + R^-1(v -
     * restOrigin - t). For v = restOrigin + t + R(p - restOrigin) this returns p up to rounding.
     * It must see the same translation and rotation that built the vertices.
     */
    public void inverseTransformVertices(float[] vertices)
    {
        for (int i = 0; i < 3; i++)
        {
            this.worldOrigin[i] = this.restOrigin[i] + this.translation[i];
        }

        for (int i = 0; i < this.vertexCount; i++)
        {
            computeTransform(vertices[(i * 3) + 0], vertices[(i * 3) + 1], vertices[(i * 3) + 2], this.rotation, true);
            vertices[(i * 3) + 0] = (float) (this.worldOrigin[0] + this.outX - this.translation[0]);
            vertices[(i * 3) + 1] = (float) (this.worldOrigin[1] + this.outY - this.translation[1]);
            vertices[(i * 3) + 2] = (float) (this.worldOrigin[2] + this.outZ - this.translation[2]);
        }
    }

    /**
     * Multiplies the homogeneous point by the model's 4x4 matrix stored column by column, divides
     * by w, and maps x and y from -1..1 to the range 0..viewport size. Example: with a viewport
     * width of 720, x/w = 0 lands at pixel 360 and x/w = 1 at pixel 720. y is not flipped, and
     * point[3] must be 1, as vertexTmp provides.
     */
    public void projectPoint(double[] point)
    {
        float[] m = this.model.getMvpMatrix();
        double x = (m[0] * point[0]) + (m[4] * point[1]) + (m[8] * point[2]) + (m[12] * point[3]);
        double y = (m[1] * point[0]) + (m[5] * point[1]) + (m[9] * point[2]) + (m[13] * point[3]);
        double z = (m[2] * point[0]) + (m[6] * point[1]) + (m[10] * point[2]) + (m[14] * point[3]);

        double w = (m[3] * point[0]) + (m[7] * point[1]) + (m[11] * point[2]) + (m[15] * point[3]);

        this.projectedPoint[0] = ((x / w + 1) * 0.5D * FaceConstants.viewportSize[0]);
        this.projectedPoint[1] = ((y / w + 1) * 0.5D * FaceConstants.viewportSize[1]);
        this.projectedPoint[2] = (z / w);
    }

    // scratch values of computeTransform
    private double cY;
    private double sY;
    private double cZ;
    private double sZ;
    private double cX;
    private double sX;
    private double tX;
    private double tY;
    private double tZ;
    private double tW;
    private double uX;
    private double uY;
    private double cW;
    private double pX;
    private double pY;
    private double pZ;
    private double vX;
    private double aX;
    private double aY;
    private double aZ;
    private double bW;
    private double bX;
    private double bY;
    private double bZ;
    private double m;
    /**
     * Results of computeTransform, relative to worldOrigin. Callers add worldOrigin back and must
     * read these values before the next call overwrites them.
     */
    private double outX;
    private double outY;
    private double outZ;
    /**
     * Below this quaternion norm, computeTransform skips normalization rather than divide by a
     * near-zero value.
     */
    private double epsilon = 1e-09;

    // rotates the point around worldOrigin by the quaternion built from the given angles
    // (inverted when normal is set); result goes to outX, outY, outZ
    void computeTransform(double x, double y, double z, double[] angle, boolean normal)
    {
        // Half-angle sines and cosines per axis. With all angles 0, every cosine is 1 and every
        // sine 0, giving the identity quaternion, so the point comes back unchanged.
        this.cY = Math.cos(angle[1] / 2);
        this.sY = Math.sin(angle[1] / 2);
        this.cZ = Math.cos(angle[2] / 2);
        this.sZ = Math.sin(angle[2] / 2);
        this.cX = Math.cos(angle[0] / 2);
        this.sX = Math.sin(angle[0] / 2);

        // tZ is the scalar part and tW, uX and uY are the x, y and z parts of the quaternion
        // combining the three axis rotations. An angle set only in slot k gives a pure rotation
        // about axis k.
        this.tX = (this.cY * this.cZ);
        this.tY = (this.sY * this.sZ);
        this.tZ = (this.cX * this.tX - this.sX * this.tY);
        this.tW = (this.cX * this.tY + this.sX * this.tX);
        this.uX = (this.sY * this.cZ * this.cX + this.cY * this.sZ * this.sX);
        this.uY = (this.cY * this.sZ * this.cX - this.sY * this.cZ * this.sX);

        // Negating the vector part gives the conjugate, which for a unit quaternion is the inverse
        // rotation that inverseTransformVertices relies on.
        if (normal)
        {
            this.tW *= -1;
            this.uX *= -1;
            this.uY *= -1;
        }

        // The half-angle products give a norm of 1 up to rounding, and dividing by m keeps it
        // exact. vX and aX to aZ hold the conjugate of the quaternion.
        this.m = Math.sqrt(this.tW * this.tW + this.uX * this.uX + this.uY * this.uY + this.tZ * this.tZ);

        if (this.m > this.epsilon)
        {
            this.vX = (this.tZ / this.m);
            this.aX = (-this.tW / this.m);
            this.aY = (-this.uX / this.m);
            this.aZ = (-this.uY / this.m);
        }
        else
        {
            this.vX = this.tZ;
            this.aX = (-this.tW);
            this.aY = (-this.uX);
            this.aZ = (-this.uY);
        }

        // The point relative to worldOrigin becomes a pure quaternion with a zero scalar part cW.
        this.cW = 0;
        this.pX = (x - this.worldOrigin[0]);
        this.pY = (y - this.worldOrigin[1]);
        this.pZ = (z - this.worldOrigin[2]);

        // First product, q times p. The next block multiplies by the conjugate, so the vector part
        // of q p q* is the rotated point; tW, uX, uY and tZ are reused to hold that result.
        this.bX = (this.tW * this.cW + this.uX * this.pZ - this.uY * this.pY + this.tZ * this.pX);
        this.bY = (-this.tW * this.pZ + this.uX * this.cW + this.uY * this.pX + this.tZ * this.pY);
        this.bZ = (this.tW * this.pY - this.uX * this.pX + this.uY * this.cW + this.tZ * this.pZ);
        this.bW = (-this.tW * this.pX - this.uX * this.pY - this.uY * this.pZ + this.tZ * this.cW);

        this.tW = (this.bX * this.vX + this.bY * this.aZ - this.bZ * this.aY + this.bW * this.aX);
        this.uX = (-this.bX * this.aZ + this.bY * this.vX + this.bZ * this.aX + this.bW * this.aY);
        this.uY = (this.bX * this.aY - this.bY * this.aX + this.bZ * this.vX + this.bW * this.aZ);
        this.tZ = (-this.bX * this.aX - this.bY * this.aY - this.bZ * this.aZ + this.bW * this.vX);

        this.outX = this.tW;
        this.outY = this.uX;
        this.outZ = this.uY;
    }

    /**
     * Drops every buffer and solver so the arrays can be collected, while keeping the model and
     * features references. Any fit or projection call after this fails on the nulled arrays.
     */
    public void release()
    {
        this.restOrigin = null;
        this.vertexIndices = null;
        this.referenceVertices = null;

        this.poseVertices = null;
        this.blendVertices = null;
        this.expressionVertices = null;
        this.blendOutput = null;
        this.shapeOutput = null;

        this.projectedPoints = null;

        this.blendWeights = null;

        this.shapeOffsetX = null;
        this.shapeOffsetY = null;
        this.shapeTilt = null;
        this.scaleX = null;
        this.scaleY = null;

        this.texCoords = null;
        this.deformedVertices = null;
        this.finalVertices = null;

        if (this.poseSolver != null)
        {
            this.poseSolver.release();
            this.poseSolver = null;
        }

        if (this.blendSolver != null)
        {
            this.blendSolver.release();
            this.blendSolver = null;
        }

        if (this.shapeSolver != null)
        {
            this.shapeSolver.release();
            this.shapeSolver = null;
        }
    }

    /**
     * Sigma-point (unscented) measurement update for the blend weights, with all matrices
     * allocated once in the constructor and reused by each update. The state covariance is the
     * diagonal process noise passed in, and the measurement function is projectBlendLandmarks.
     */
    public class BlendSolver
    {
        private int stateDim;
        private int measureDim;
        private double alpha;
        private double beta;
        private double kappa;
        private int sigmaCount;
        private double lambda;
        private Matrix2 processNoise;
        private Matrix2 measureNoise;
        private Matrix2 sigmaStates;
        private Matrix2 sigmaOffsets;
        private Matrix2 sigmaMean;
        private Matrix2 sigmaMeasures;
        private double[] stateTmp;
        private double[] measureTmp;
        private Matrix2 baseWeight;
        private Matrix2 meanWeights;
        private Matrix2 covWeights;
        private Matrix2 sqrtCov;
        private double centerWeight;
        private double covScale;
        private double[] stateMean;
        private double[] measureTarget;
        private double[] predictedMeasure;
        private double[] innovation;
        private Matrix2 stateDeviation;
        private Matrix2 measureDeviation;
        private Matrix2 crossCov;
        private Matrix2 measureCov;
        private Matrix2 gain;
        private Matrix2 weightedDev;
        private double[] weightedSum;
        private Matrix2 weightedMeasDev;
        private Matrix2 transposeDev;
        private Matrix2 innovationOuter;
        private Matrix2 transposeMeas;
        private Matrix2 measureCovTmp;
        private Matrix2 inverseTmp;

        public BlendSolver(int stateDim, int measureDim)
        {
            this.stateDim = stateDim;
            this.measureDim = measureDim;

            // alpha, beta and kappa set the sigma-point spread and weights. lambda = alpha^2 (L +
            // kappa) - L; for L = 20 that is -19.998, so L + lambda = 0.002.
            this.alpha = 0.01D;
            this.beta = 2.0D;
            this.kappa = 0.0D;
            this.sigmaCount = ((stateDim * 2) + 1);
            this.lambda = ((Math.pow(this.alpha, 2.0D) * (stateDim + this.kappa)) - stateDim);

            this.processNoise = new Matrix2(stateDim, stateDim);

            this.measureNoise = new Matrix2(measureDim, measureDim);

            this.sigmaStates = new Matrix2(stateDim, this.sigmaCount);
            this.sigmaOffsets = new Matrix2(stateDim, this.sigmaCount);
            this.sigmaMean = new Matrix2(stateDim, this.sigmaCount);
            this.sigmaMeasures = new Matrix2(measureDim, this.sigmaCount);

            this.stateTmp = new double[stateDim];
            this.measureTmp = new double[measureDim];

            // Weight of each of the 2L off-centre points, 0.5 / (L + lambda); the centre point
            // gets lambda / (L + lambda). The weights sum to 1 for any L; for L = 20, 40 times 250
            // plus -9999 is 1.
            this.baseWeight = new Matrix2(1, this.sigmaCount - 1, 0.5D / (stateDim + this.lambda));

            this.meanWeights = new Matrix2(stateDim, this.sigmaCount - 1);
            this.covWeights = new Matrix2(measureDim, this.sigmaCount - 1);
            this.sqrtCov = new Matrix2(stateDim, stateDim);

            this.centerWeight = (this.lambda / (stateDim + this.lambda));

            // Centre weight for the covariance: the mean weight plus (1 - alpha^2) + beta, about
            // -9996 for L = 20.
            this.covScale = (this.centerWeight + (1.0D - Math.pow(this.alpha, 2.0D)) + this.beta);

            for (int i = 0; i < stateDim; i++)
            {
                for (int j = 0; j < this.sigmaCount - 1; j++)
                {
                    this.meanWeights.setElement(i, j, this.baseWeight.getElement(0, j));
                }
            }
            for (int i = 0; i < measureDim; i++)
            {
                for (int j = 0; j < this.sigmaCount - 1; j++)
                {
                    this.covWeights.setElement(i, j, this.baseWeight.getElement(0, j));
                }
            }

            this.stateMean = new double[stateDim];
            this.measureTarget = new double[measureDim];
            this.predictedMeasure = new double[measureDim];
            this.innovation = new double[measureDim];

            this.stateDeviation = new Matrix2(stateDim, stateDim * 2);

            this.measureDeviation = new Matrix2(measureDim, stateDim * 2);

            this.crossCov = new Matrix2(stateDim, measureDim);

            this.measureCov = new Matrix2(measureDim, measureDim);

            this.gain = new Matrix2(stateDim, measureDim);

            this.weightedDev = new Matrix2(measureDim, stateDim * 2);

            this.weightedSum = new double[measureDim];

            this.weightedMeasDev = new Matrix2(measureDim, stateDim * 2);

            this.transposeDev = new Matrix2(stateDim * 2, measureDim);

            this.innovationOuter = new Matrix2(measureDim, measureDim);

            this.transposeMeas = new Matrix2(stateDim * 2, measureDim);

            this.measureCovTmp = new Matrix2(measureDim, measureDim);

            this.inverseTmp = new Matrix2(measureDim, measureDim);
        }

        /**
         * Writes into out the state after one update, out = state + K (targetMeasure - predicted),
         * where K = Pxz S^-1 is built from the projected sigma points. processDiag and noiseDiag
         * fill the diagonals of the process and measurement noise matrices. Their off-diagonal
         * entries stay 0 because nothing else writes them.
         */
        public void update(double[] out, double[] state, double[] processDiag, double[] targetMeasure, double[] noiseDiag)
        {
            for (int j = 0; j < this.stateDim; j++)
            {
                this.processNoise.setElement(j, j, processDiag[j]);
            }
            for (int j = 0; j < this.measureDim; j++)
            {
                this.measureNoise.setElement(j, j, noiseDiag[j]);
            }
            int l = this.stateDim;
            double scale = l + this.lambda;
            for (int j = 0; j < l; j++)
            {
                // The square root of (L + lambda) P is taken entry by entry on the diagonal, which
                // holds because P is diagonal. Example: for L = 20 and P = 0.1, each point moves
                // sqrt(0.002 * 0.1), about 0.014, from the mean along one axis.
                this.sqrtCov.setElement(j, j, Math.sqrt(scale * this.processNoise.getElement(j, j)));
            }
            // Column 0 of sigmaOffsets is never written and stays 0, so sigma point 0 is the mean.
            // Columns 1 to L step down along each axis, and columns L+1 to 2L step up.
            for (int j = 0; j < l; j++)
            {
                for (int k = 1; k < l + 1; k++)
                {
                    this.sigmaOffsets.setElement(j, k, -this.sqrtCov.getElement(j, k - 1));
                }
            }
            for (int j = 0; j < l; j++)
            {
                for (int k = l + 1; k < l * 2 + 1; k++)
                {
                    this.sigmaOffsets.setElement(j, k, this.sqrtCov.getElement(j, k - l - 1));
                }
            }
            for (int j = 0; j < l; j++)
            {
                this.stateMean[j] = state[j];
            }
            for (int j = 0; j < this.measureDim; j++)
            {
                this.measureTarget[j] = targetMeasure[j];
            }
            for (int j = 0; j < l; j++)
            {
                for (int k = 0; k < this.sigmaCount; k++)
                {
                    this.sigmaMean.setElement(j, k, this.stateMean[j]);
                }
            }
            for (int j = 0; j < l; j++)
            {
                for (int k = 0; k < this.sigmaCount; k++)
                {
                    this.sigmaStates.setElement(j, k, this.sigmaOffsets.getElement(j, k) + this.sigmaMean.getElement(j, k));
                }
            }
            // Each sigma state goes through projectBlendLandmarks, which also overwrites
            // blendWeights and blendVertices; this is why fitBlendWeights rebuilds them after its
            // loop.
            for (int j = 0; j < this.sigmaCount; j++)
            {
                for (int k = 0; k < l; k++)
                {
                    this.stateTmp[k] = this.sigmaStates.getElement(k, j);
                }
                CustomFaceMesh.this.projectBlendLandmarks(this.stateTmp, this.measureTmp);
                for (int k = 0; k < this.measureDim; k++)
                {
                    this.sigmaMeasures.setElement(k, j, this.measureTmp[k]);
                }
            }
            for (int j = 0; j < this.measureDim; j++)
            {
                for (int k = 0; k < l * 2; k++)
                {
                    this.weightedDev.setElement(j, k, this.covWeights.getElement(j, k) * this.sigmaMeasures.getElement(j, k + 1));
                }
            }
            for (int j = 0; j < this.measureDim; j++)
            {
                this.weightedSum[j] = 0;
                for (int k = 0; k < l * 2; k++)
                {
                    this.weightedSum[j] += this.weightedDev.getElement(j, k);
                }
            }
            // The predicted measurement is the weighted mean of all 2L+1 projected points, with
            // the centre point weighted by centerWeight.
            for (int j = 0; j < this.measureDim; j++)
            {
                this.predictedMeasure[j] = (this.centerWeight * this.sigmaMeasures.getElement(j, 0) + this.weightedSum[j]);
            }
            for (int j = 0; j < l; j++)
            {
                for (int k = 0; k < l * 2; k++)
                {
                    this.stateDeviation.setElement(j, k, this.sigmaStates.getElement(j, k + 1) - this.stateMean[j]);
                }
            }
            // The centre point's deviation from the mean enters the measurement covariance as
            // covScale times its outer product. The cross-covariance needs no centre term, because
            // that point's state deviation is zero.
            for (int j = 0; j < this.measureDim; j++)
            {
                this.innovation[j] = (this.sigmaMeasures.getElement(j, 0) - this.predictedMeasure[j]);
            }
            for (int j = 0; j < this.measureDim; j++)
            {
                for (int k = 0; k < l * 2; k++)
                {
                    this.measureDeviation.setElement(j, k, this.sigmaMeasures.getElement(j, k + 1) - this.predictedMeasure[j]);
                }
            }
            for (int j = 0; j < this.measureDim; j++)
            {
                for (int k = 0; k < l * 2; k++)
                {
                    this.weightedMeasDev.setElement(j, k, this.covWeights.getElement(j, k) * this.measureDeviation.getElement(j, k));
                }
            }
            for (int j = 0; j < this.measureDim; j++)
            {
                for (int k = 0; k < l * 2; k++)
                {
                    this.transposeDev.setElement(k, j, this.weightedMeasDev.getElement(j, k));
                }
            }
            // Pxz is the sum over the off-centre points of the weight times the state deviation
            // times the transposed measurement deviation.
            CustomFaceMesh.this.multiply(this.crossCov, this.stateDeviation, this.transposeDev);
            for (int j = 0; j < this.measureDim; j++)
            {
                for (int k = 0; k < this.measureDim; k++)
                {
                    this.innovationOuter.setElement(j, k, this.innovation[k] * this.innovation[j]);
                }
            }
            for (int j = 0; j < this.measureDim; j++)
            {
                for (int k = 0; k < l * 2; k++)
                {
                    this.transposeMeas.setElement(k, j, this.measureDeviation.getElement(j, k));
                }
            }
            // Off-centre part of S: the weighted measurement deviations times their transpose.
            CustomFaceMesh.this.multiply(this.measureCovTmp, this.weightedMeasDev, this.transposeMeas);
            for (int j = 0; j < this.measureDim; j++)
            {
                for (int k = 0; k < this.measureDim; k++)
                {
                    this.measureCov.setElement(j, k, this.covScale * this.innovationOuter.getElement(j, k) + this.measureCovTmp.getElement(j, k) +
                          this.measureNoise.getElement(j, k));
                }
            }
            // If S is singular, invert leaves inverseTmp as it was. The gain then comes from the
            // previous update's inverse, or is all zero on the first update, in which case out
            // equals the state.
            CustomFaceMesh.this.invert(this.inverseTmp, this.measureCov);
            CustomFaceMesh.this.multiply(this.gain, this.crossCov, this.inverseTmp);
            for (int j = 0; j < l; j++)
            {
                out[j] = this.stateMean[j];
                for (int k = 0; k < this.measureDim; k++)
                {
                    out[j] += this.gain.getElement(j, k) * (this.measureTarget[k] - this.predictedMeasure[k]);
                }
            }
        }

        public void release()
        {
            this.processNoise = null;
            this.measureNoise = null;
            this.sigmaStates = null;
            this.sigmaOffsets = null;
            this.sigmaMean = null;
            this.sigmaMeasures = null;
            this.stateTmp = null;
            this.measureTmp = null;
            this.baseWeight = null;
            this.meanWeights = null;
            this.covWeights = null;
            this.sqrtCov = null;
            this.stateMean = null;
            this.measureTarget = null;
            this.predictedMeasure = null;
            this.innovation = null;
            this.stateDeviation = null;
            this.measureDeviation = null;
            this.crossCov = null;
            this.measureCov = null;
            this.gain = null;
            this.weightedDev = null;
            this.weightedSum = null;
            this.weightedMeasDev = null;
            this.transposeDev = null;
            this.innovationOuter = null;
            this.transposeMeas = null;
            this.measureCovTmp = null;
            this.inverseTmp = null;
        }
    }

    /**
     * Extended-Kalman-style update for the six pose values. It linearizes projectPoseLandmarks by
     * central differences and applies K = P J^T (J P J^T + R)^-1 to the measurement residual.
     */
    public class PoseSolver
    {
        private int stateDim;
        private int measureDim;
        private Matrix2 processNoise;
        private Matrix2 measureNoise;
        private Matrix2 gain;
        private Matrix2 jacobian;
        private double[] stateVec;
        private double[] target;
        private double[] predictedMeas;
        private double[] perturbLow;
        private double[] perturbHigh;
        private double[] measureLow;
        private double[] measureHigh;
        private Matrix2 jacobianTranspose;
        private Matrix2 jtW;
        private Matrix2 normal;
        private Matrix2 regularized;
        private Matrix2 inverse;
        private Matrix2 crossTerm;
        /**
         * Central-difference step. The factor 1000 in update is its reciprocal, so the two must
         * change together.
         */
        private final double stepSize = 0.001D;

        public PoseSolver(int stateDim, int measureDim)
        {
            this.stateDim = stateDim;
            this.measureDim = measureDim;

            this.processNoise = new Matrix2(stateDim, stateDim);

            this.measureNoise = new Matrix2(measureDim, measureDim);

            this.gain = new Matrix2(stateDim, measureDim);

            this.jacobian = new Matrix2(measureDim, stateDim);

            this.stateVec = new double[stateDim];
            this.target = new double[measureDim];
            this.predictedMeas = new double[measureDim];
            this.perturbLow = new double[stateDim];
            this.perturbHigh = new double[stateDim];
            this.measureLow = new double[measureDim];
            this.measureHigh = new double[measureDim];

            this.jacobianTranspose = new Matrix2(stateDim, measureDim);
            this.jtW = new Matrix2(measureDim, stateDim);
            this.normal = new Matrix2(measureDim, measureDim);
            this.regularized = new Matrix2(measureDim, measureDim);
            this.inverse = new Matrix2(measureDim, measureDim);
            this.crossTerm = new Matrix2(stateDim, measureDim);
        }

        /**
         * Needs 1 + 2 * stateDim projections: one at the state for the residual, then a pair per
         * state entry. Each call leaves the pose fields at the last probed state.
         */
        public void update(double[] out, double[] state, double[] processDiag, double[] targetMeasure, double[] noiseDiag)
        {
            for (int i = 0; i < this.stateDim; i++)
            {
                this.processNoise.setElement(i, i, processDiag[i]);
            }
            for (int i = 0; i < this.measureDim; i++)
            {
                this.measureNoise.setElement(i, i, noiseDiag[i]);
            }
            for (int i = 0; i < this.stateDim; i++)
            {
                this.stateVec[i] = state[i];
            }
            for (int i = 0; i < this.measureDim; i++)
            {
                this.target[i] = targetMeasure[i];
            }
            CustomFaceMesh.this.projectPoseLandmarks(this.stateVec, this.predictedMeas);
            for (int i = 0; i < this.stateDim; i++)
            {
                for (int j = 0; j < this.stateDim; j++)
                {
                    this.perturbLow[j] = this.stateVec[j];
                }
                for (int j = 0; j < this.stateDim; j++)
                {
                    this.perturbHigh[j] = this.stateVec[j];
                }
                // Example: a translation x of 2.0 is probed at 1.9995 and 2.0005, and the
                // difference of the two projections times 1000 forms the Jacobian column for that
                // entry.
                this.perturbLow[i] = (this.stateVec[i] - this.stepSize / 2.0D);
                this.perturbHigh[i] = (this.stateVec[i] + this.stepSize / 2.0D);
                CustomFaceMesh.this.projectPoseLandmarks(this.perturbLow, this.measureLow);
                CustomFaceMesh.this.projectPoseLandmarks(this.perturbHigh, this.measureHigh);
                for (int j = 0; j < this.measureDim; j++)
                {
                    this.jacobian.setElement(j, i, (this.measureHigh[j] - this.measureLow[j]) * 1000.0D);
                }
            }
            CustomFaceMesh.this.transpose(this.jacobianTranspose, this.jacobian);
            // jtW holds J P (measurement by state) and normal holds J P J^T, so regularized = R +
            // J P J^T is the innovation covariance S.
            CustomFaceMesh.this.multiply(this.jtW, this.jacobian, this.processNoise);
            CustomFaceMesh.this.multiply(this.normal, this.jtW, this.jacobianTranspose);
            CustomFaceMesh.this.add(this.regularized, this.measureNoise, this.normal);
            CustomFaceMesh.this.invert(this.inverse, this.regularized);
            // crossTerm = P J^T, and gain = P J^T S^-1.
            CustomFaceMesh.this.multiply(this.crossTerm, this.processNoise, this.jacobianTranspose);
            CustomFaceMesh.this.multiply(this.gain, this.crossTerm, this.inverse);
            for (int i = 0; i < this.stateDim; i++)
            {
                out[i] = this.stateVec[i];
                for (int j = 0; j < this.measureDim; j++)
                {
                    out[i] += (this.gain.getElement(i, j) * (this.target[j] - this.predictedMeas[j]));
                }
            }
        }

        public void release()
        {
            this.processNoise = null;
            this.measureNoise = null;
            this.gain = null;
            this.jacobian = null;
            this.stateVec = null;
            this.target = null;
            this.predictedMeas = null;
            this.perturbLow = null;
            this.perturbHigh = null;
            this.measureLow = null;
            this.measureHigh = null;
            this.jacobianTranspose = null;
            this.jtW = null;
            this.normal = null;
            this.regularized = null;
            this.inverse = null;
            this.crossTerm = null;
        }
    }

    /**
     * Same sigma-point update as BlendSolver, step for step, except that it measures through
     * projectShapeLandmarks. The two classes share no code, so a change to the update has to be
     * made in both.
     */
    public class ShapeSolver
    {
        private int stateDim;
        private int measureDim;
        private double alpha;
        private double beta;
        private double kappa;
        private int sigmaCount;
        private double lambda;
        private Matrix2 processNoise;
        private Matrix2 measureNoise;
        private Matrix2 sigmaStates;
        private Matrix2 sigmaOffsets;
        private Matrix2 sigmaMean;
        private Matrix2 sigmaMeasures;
        private double[] stateTmp;
        private double[] measureTmp;
        private Matrix2 baseWeight;
        private Matrix2 meanWeights;
        private Matrix2 covWeights;
        private Matrix2 sqrtCov;
        private double centerWeight;
        private double covScale;
        private double[] stateMean;
        private double[] measureTarget;
        private double[] predictedMeasure;
        private double[] innovation;
        private Matrix2 stateDeviation;
        private Matrix2 measureDeviation;
        private Matrix2 crossCov;
        private Matrix2 measureCov;
        private Matrix2 gain;
        private Matrix2 weightedDev;
        private double[] weightedSum;
        private Matrix2 weightedMeasDev;
        private Matrix2 transposeDev;
        private Matrix2 innovationOuter;
        private Matrix2 transposeMeas;
        private Matrix2 measureCovTmp;
        private Matrix2 inverseTmp;

        public ShapeSolver(int stateDim, int measureDim)
        {
            this.stateDim = stateDim;
            this.measureDim = measureDim;

            this.alpha = 0.01D;
            this.beta = 2.0D;
            this.kappa = 0.0D;
            // With stateDim 20, the solver uses 41 sigma points; lambda is -19.998, giving an
            // off-centre weight of 250 and a centre weight of -9999.
            this.sigmaCount = ((stateDim * 2) + 1);
            this.lambda = ((Math.pow(this.alpha, 2.0D) * (stateDim + this.kappa)) - stateDim);

            this.processNoise = new Matrix2(stateDim, stateDim);

            this.measureNoise = new Matrix2(measureDim, measureDim);

            this.sigmaStates = new Matrix2(stateDim, this.sigmaCount);
            this.sigmaOffsets = new Matrix2(stateDim, this.sigmaCount);
            this.sigmaMean = new Matrix2(stateDim, this.sigmaCount);
            this.sigmaMeasures = new Matrix2(measureDim, this.sigmaCount);

            this.stateTmp = new double[stateDim];
            this.measureTmp = new double[measureDim];

            this.baseWeight = new Matrix2(1, this.sigmaCount - 1, 0.5D / (stateDim + this.lambda));

            this.meanWeights = new Matrix2(stateDim, this.sigmaCount - 1);
            this.covWeights = new Matrix2(measureDim, this.sigmaCount - 1);
            this.sqrtCov = new Matrix2(stateDim, stateDim);

            this.centerWeight = (this.lambda / (stateDim + this.lambda));

            this.covScale = (this.centerWeight + (1.0D - Math.pow(this.alpha, 2.0D)) + this.beta);

            for (int i = 0; i < stateDim; i++)
            {
                for (int j = 0; j < this.sigmaCount - 1; j++)
                {
                    this.meanWeights.setElement(i, j, this.baseWeight.getElement(0, j));
                }
            }
            for (int i = 0; i < measureDim; i++)
            {
                for (int j = 0; j < this.sigmaCount - 1; j++)
                {
                    this.covWeights.setElement(i, j, this.baseWeight.getElement(0, j));
                }
            }

            this.stateMean = new double[stateDim];
            this.measureTarget = new double[measureDim];
            this.predictedMeasure = new double[measureDim];
            this.innovation = new double[measureDim];

            this.stateDeviation = new Matrix2(stateDim, stateDim * 2);

            this.measureDeviation = new Matrix2(measureDim, stateDim * 2);

            this.crossCov = new Matrix2(stateDim, measureDim);

            this.measureCov = new Matrix2(measureDim, measureDim);

            this.gain = new Matrix2(stateDim, measureDim);

            this.weightedDev = new Matrix2(measureDim, stateDim * 2);

            this.weightedSum = new double[measureDim];

            this.weightedMeasDev = new Matrix2(measureDim, stateDim * 2);

            this.transposeDev = new Matrix2(stateDim * 2, measureDim);

            this.innovationOuter = new Matrix2(measureDim, measureDim);

            this.transposeMeas = new Matrix2(stateDim * 2, measureDim);

            this.measureCovTmp = new Matrix2(measureDim, measureDim);

            this.inverseTmp = new Matrix2(measureDim, measureDim);
        }

        /**
         * Makes 41 projectShapeLandmarks calls per update for the 20-value state. Each call
         * deforms and projects the landmark vertices and overwrites the cluster fields.
         */
        public void update(double[] out, double[] state, double[] processDiag, double[] targetMeasure, double[] noiseDiag)
        {
            for (int j = 0; j < this.stateDim; j++)
            {
                this.processNoise.setElement(j, j, processDiag[j]);
            }
            for (int j = 0; j < this.measureDim; j++)
            {
                this.measureNoise.setElement(j, j, noiseDiag[j]);
            }
            int l = this.stateDim;
            double scale = l + this.lambda;
            for (int j = 0; j < l; j++)
            {
                this.sqrtCov.setElement(j, j, Math.sqrt(scale * this.processNoise.getElement(j, j)));
            }
            for (int j = 0; j < l; j++)
            {
                for (int k = 1; k < l + 1; k++)
                {
                    this.sigmaOffsets.setElement(j, k, -this.sqrtCov.getElement(j, k - 1));
                }
            }
            for (int j = 0; j < l; j++)
            {
                for (int k = l + 1; k < l * 2 + 1; k++)
                {
                    this.sigmaOffsets.setElement(j, k, this.sqrtCov.getElement(j, k - l - 1));
                }
            }
            for (int j = 0; j < l; j++)
            {
                this.stateMean[j] = state[j];
            }
            for (int j = 0; j < this.measureDim; j++)
            {
                this.measureTarget[j] = targetMeasure[j];
            }
            for (int j = 0; j < l; j++)
            {
                for (int k = 0; k < this.sigmaCount; k++)
                {
                    this.sigmaMean.setElement(j, k, this.stateMean[j]);
                }
            }
            for (int j = 0; j < l; j++)
            {
                for (int k = 0; k < this.sigmaCount; k++)
                {
                    this.sigmaStates.setElement(j, k, this.sigmaOffsets.getElement(j, k) + this.sigmaMean.getElement(j, k));
                }
            }
            for (int j = 0; j < this.sigmaCount; j++)
            {
                for (int k = 0; k < l; k++)
                {
                    this.stateTmp[k] = this.sigmaStates.getElement(k, j);
                }
                CustomFaceMesh.this.projectShapeLandmarks(this.stateTmp, this.measureTmp);
                for (int k = 0; k < this.measureDim; k++)
                {
                    this.sigmaMeasures.setElement(k, j, this.measureTmp[k]);
                }
            }
            for (int j = 0; j < this.measureDim; j++)
            {
                for (int k = 0; k < l * 2; k++)
                {
                    this.weightedDev.setElement(j, k, this.covWeights.getElement(j, k) * this.sigmaMeasures.getElement(j, k + 1));
                }
            }
            for (int j = 0; j < this.measureDim; j++)
            {
                this.weightedSum[j] = 0;
                for (int k = 0; k < l * 2; k++)
                {
                    this.weightedSum[j] += this.weightedDev.getElement(j, k);
                }
            }
            for (int j = 0; j < this.measureDim; j++)
            {
                this.predictedMeasure[j] = (this.centerWeight * this.sigmaMeasures.getElement(j, 0) + this.weightedSum[j]);
            }
            for (int j = 0; j < l; j++)
            {
                for (int k = 0; k < l * 2; k++)
                {
                    this.stateDeviation.setElement(j, k, this.sigmaStates.getElement(j, k + 1) - this.stateMean[j]);
                }
            }
            for (int j = 0; j < this.measureDim; j++)
            {
                this.innovation[j] = (this.sigmaMeasures.getElement(j, 0) - this.predictedMeasure[j]);
            }
            for (int j = 0; j < this.measureDim; j++)
            {
                for (int k = 0; k < l * 2; k++)
                {
                    this.measureDeviation.setElement(j, k, this.sigmaMeasures.getElement(j, k + 1) - this.predictedMeasure[j]);
                }
            }
            for (int j = 0; j < this.measureDim; j++)
            {
                for (int k = 0; k < l * 2; k++)
                {
                    this.weightedMeasDev.setElement(j, k, this.covWeights.getElement(j, k) * this.measureDeviation.getElement(j, k));
                }
            }
            for (int j = 0; j < this.measureDim; j++)
            {
                for (int k = 0; k < l * 2; k++)
                {
                    this.transposeDev.setElement(k, j, this.weightedMeasDev.getElement(j, k));
                }
            }
            CustomFaceMesh.this.multiply(this.crossCov, this.stateDeviation, this.transposeDev);
            for (int j = 0; j < this.measureDim; j++)
            {
                for (int k = 0; k < this.measureDim; k++)
                {
                    this.innovationOuter.setElement(j, k, this.innovation[k] * this.innovation[j]);
                }
            }
            for (int j = 0; j < this.measureDim; j++)
            {
                for (int k = 0; k < l * 2; k++)
                {
                    this.transposeMeas.setElement(k, j, this.measureDeviation.getElement(j, k));
                }
            }
            CustomFaceMesh.this.multiply(this.measureCovTmp, this.weightedMeasDev, this.transposeMeas);
            for (int j = 0; j < this.measureDim; j++)
            {
                for (int k = 0; k < this.measureDim; k++)
                {
                    this.measureCov.setElement(j, k, this.covScale * this.innovationOuter.getElement(j, k) + this.measureCovTmp.getElement(j, k) +
                          this.measureNoise.getElement(j, k));
                }
            }
            CustomFaceMesh.this.invert(this.inverseTmp, this.measureCov);
            CustomFaceMesh.this.multiply(this.gain, this.crossCov, this.inverseTmp);
            for (int j = 0; j < l; j++)
            {
                out[j] = this.stateMean[j];
                for (int k = 0; k < this.measureDim; k++)
                {
                    out[j] += (this.gain.getElement(j, k) * (this.measureTarget[k] - this.predictedMeasure[k]));
                }
            }
        }

        public void release()
        {
            this.processNoise = null;
            this.measureNoise = null;
            this.sigmaStates = null;
            this.sigmaOffsets = null;
            this.sigmaMean = null;
            this.sigmaMeasures = null;
            this.stateTmp = null;
            this.measureTmp = null;
            this.baseWeight = null;
            this.meanWeights = null;
            this.covWeights = null;
            this.sqrtCov = null;
            this.stateMean = null;
            this.measureTarget = null;
            this.predictedMeasure = null;
            this.innovation = null;
            this.stateDeviation = null;
            this.measureDeviation = null;
            this.crossCov = null;
            this.measureCov = null;
            this.gain = null;
            this.weightedDev = null;
            this.weightedSum = null;
            this.weightedMeasDev = null;
            this.transposeDev = null;
            this.innovationOuter = null;
            this.transposeMeas = null;
            this.measureCovTmp = null;
            this.inverseTmp = null;
        }
    }

    /**
     * Dense row-major matrix of doubles whose size is fixed at construction. multiply, transpose,
     * add and invert read these sizes to set their loop bounds.
     */
    public class Matrix2
    {
        private double[][] data;
        private int rows;
        private int cols;

        public Matrix2(int rows, int cols)
        {
            this.rows = rows;
            this.cols = cols;
            this.data = new double[rows][cols];
        }

        /**
         * Fills every element with value; the solvers use it for the constant sigma-point weight
         * row.
         */
        public Matrix2(int rows, int cols, double value)
        {
            this.rows = rows;
            this.cols = cols;
            this.data = new double[rows][cols];

            for (int i = 0; i < rows; i++)
            {
                for (int j = 0; j < cols; j++)
                {
                    this.data[i][j] = value;
                }
            }
        }

        public double getElement(int row, int col)
        {
            return this.data[row][col];
        }

        public void setElement(int row, int col, double value)
        {
            this.data[row][col] = value;
        }

        public int getRows()
        {
            return this.rows;
        }

        public int getCols()
        {
            return this.cols;
        }
    }

    /**
     * out = a * b, using a's rows, b's columns and a's columns as the inner size. out must be
     * sized rows(a) by cols(b) and must not be a or b, since entries are written while the inputs
     * are still being read.
     */
    public void multiply(Matrix2 out, Matrix2 a, Matrix2 b)
    {
        for (int i = 0; i < a.getRows(); i++)
        {
            for (int j = 0; j < b.getCols(); j++)
            {
                double sum = 0.0D;
                for (int k = 0; k < a.getCols(); k++)
                {
                    sum += a.getElement(i, k) * b.getElement(k, j);
                }
                out.setElement(i, j, sum);
            }
        }
    }

    /**
     * Loop bounds come from out, so out must be cols(m) by rows(m).
     */
    public void transpose(Matrix2 out, Matrix2 m)
    {
        for (int i = 0; i < out.getRows(); i++)
        {
            for (int j = 0; j < out.getCols(); j++)
            {
                out.setElement(i, j, m.getElement(j, i));
            }
        }
    }

    /**
     * Element-wise sum over out's size, so a and b must be at least that large.
     */
    public void add(Matrix2 out, Matrix2 a, Matrix2 b)
    {
        for (int i = 0; i < out.getRows(); i++)
        {
            for (int j = 0; j < out.getCols(); j++)
            {
                out.setElement(i, j, a.getElement(i, j) + b.getElement(i, j));
            }
        }
    }

    // Gauss-Jordan inversion; leaves out untouched when the matrix is singular
    public void invert(Matrix2 out, Matrix2 m)
    {
        // Expects a square matrix. The work array is m with an identity block appended on the
        // right, and that block ends up holding the inverse.
        int rows = m.getRows();
        int cols = m.getCols();

        double[][] mat = new double[rows][cols * 2];
        double[] temp = new double[cols * 2];

        for (int i = 0; i < rows; i++)
        {
            for (int j = 0; j < cols; j++)
            {
                mat[i][j] = m.getElement(i, j);
            }
            for (int j = 0; j < cols; j++)
            {
                mat[i][(cols + j)] = (i == j ? 1.0D : 0.0D);
            }
        }

        // For each column i, rows i and below are reordered so that the largest absolute value in
        // column i reaches row i before it is used as the pivot.
        for (int i = 0; i < rows; i++)
        {
            for (int j = i; j < rows; j++)
            {
                for (int k = j + 1; k < rows; k++)
                {
                    if ((Math.abs(mat[j][i]) < Math.abs(mat[k][i])) && (j != k))
                    {
                        for (int l = 0; l < cols * 2; l++)
                        {
                            double temp2 = mat[j][l];
                            mat[j][l] = mat[k][l];
                            mat[k][l] = temp2;
                        }
                    }
                }
            }

            // A pivot within 1e-10 of zero ends the method before anything is written to out.
            if ((mat[i][i] > -1.0E-010D) && (mat[i][i] < 1.0E-010D))
            {
                return;
            }

            // Eliminates column i from every other row, above and below, so the left block ends
            // diagonal rather than triangular.
            for (int j = 0; j < rows; j++)
            {
                if (i != j)
                {
                    for (int k = 0; k < cols * 2; k++)
                    {
                        temp[k] = (mat[j][k] - mat[j][i] / mat[i][i] * mat[i][k]);
                    }
                    for (int k = 0; k < cols * 2; k++)
                    {
                        mat[j][k] = temp[k];
                    }
                }
            }
        }

        // Dividing each row by its diagonal entry turns the left block into the identity. Example:
        // for diag(2, 4) the right block becomes diag(0.5, 0.25).
        for (int i = 0; i < rows; i++)
        {
            for (int j = 0; j < cols * 2; j++)
            {
                temp[j] = (mat[i][j] * (1.0D / mat[i][i]));
            }
            for (int j = 0; j < cols * 2; j++)
            {
                mat[i][j] = temp[j];
            }
        }

        for (int i = 0; i < rows; i++)
        {
            for (int j = 0; j < cols; j++)
            {
                out.setElement(i, j, mat[i][(cols + j)]);
            }
        }
    }
}
