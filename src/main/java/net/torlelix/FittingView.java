/*
 * Renders a skinned avatar with OpenGL ES 2.0, or in mode 0 a tracked model over a mirror video,
 * and lets the activity change it. Each public change goes through start. start sets working,
 * queues a Job on the GL thread and posts the outcome back to the main thread, so only one change
 * runs at a time and all loading and drawing stay on the GL thread. loadCharacter builds the
 * skeleton, blend shapes, body, head and hair; wearCloth and takeOff keep the clothes map in step
 * with the ResourceManager slot; applyBodySize turns sizes into blend weights. AvatarRenderer
 * draws each frame from the slot's dual-quaternion tables.
 */
package net.torlelix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import net.torlelix.cache.AvatarManager;
import net.torlelix.customface.CustomFaceMesh;
import net.torlelix.customface.CustomFaceModel;
import net.torlelix.customface.FaceConstants;
import net.torlelix.customface.FaceTextureRenderer;
import net.torlelix.customface.FeaturePositions;
import net.torlelix.customface.Texture;
import net.torlelix.customface.TextureLoader;
import net.torlelix.fitting.callback.FittingCallback;
import net.torlelix.fitting.data.ClothFileUtil;
import net.torlelix.loader.AnimationBinder;
import net.torlelix.loader.AvatarCamera;
import net.torlelix.loader.AvatarSlot;
import net.torlelix.loader.AvatarTypes;
import net.torlelix.loader.AvatarTypes.ClothingType;
import net.torlelix.loader.BlendShape;
import net.torlelix.loader.Joint;
import net.torlelix.loader.Mesh;
import net.torlelix.loader.MeshData;
import net.torlelix.loader.NativeImporter;
import net.torlelix.loader.ResourceManager;
import net.torlelix.loader.Skeleton;
import net.torlelix.movie.MovieTexture;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The 3D fitting view: the avatar (or, in mode 0, the model of a mirror video over the video) in
 * the chosen clothes, with body size, head, hair and skin tone. Every change the activity asks for
 * is accepted only while no other change runs (isWorking); it runs on the GL thread and ends with
 * FittingCallback.OnFinishAsyncWork, after OnOccurError when it failed.
 *
 * Modes: 0 real (mirror video), 1 avatar fitting, 2 body-size setting, 3 hair, 4 face, 5 skin
 * colour, 6 custom face.
 *
 * Content on disk (AppUtils folders): the avatar of a gender and age is in
 * DATA/&lt;Man|Woman&gt;[Kids]/: Body/Bone.bin (bone file), Body/Animation.bin, Body/Body.bin
 * (mesh), Body/BodySize_&lt;k&gt;.bin (the skeleton at the top of body-size key k's range, a bone
 * blend target; the bottom is the base) and Body/BodyMesh_&lt;k&gt;.bin (the body mesh likewise),
 * Head/Type&lt;n&gt;/Head.bin, Hair/Type&lt;n&gt;/Hair.bin and the face model under Head/Face/
 * (ClothFileUtil). A mesh's texture is the .png of the same
 * name. A cloth is in its pack folder of AvatarManager (CLOTHES/&lt;gender&gt;_&lt;age&gt;/&lt;category&gt;/&lt;code&gt;/;
 * without a record, CLOTHES/&lt;gender&gt;_&lt;age&gt;/&lt;id&gt;/) as one mesh per part, named by the
 * part (INNER.bin, OUTER.bin, PANTS.bin, ONEPIECE.bin, SHOES.bin, HAIR_ACC.bin). A mirror video is
 * REAL/&lt;gender&gt;_&lt;age&gt;/Video_&lt;id&gt;.mp4 with its tracked animation Animation_&lt;id&gt;.bin.
 */
public class FittingView extends GLSurfaceView {
    private static final String TAG = "FittingView";

    /** The activity's side; any FittingCallback is accepted. */
    public interface Callback extends FittingCallback {
    }

    /** resultCode of OnOccurError: a content file is missing or can't be read. */
    public static final int ERROR_CONTENT = 1;
    /** resultCode of OnOccurError: the cloth has no part the avatar can wear. */
    public static final int ERROR_UNKNOWN_PART = 2;
    /** resultCode of OnOccurError and OnResultCustomFace: the face could not be fitted. */
    public static final int ERROR_CUSTOM_FACE = 3;

    /**
     * Indexed by mode 0..6, so its order must match the mode numbers; cameraMode falls back to
     * AVATAR for any index outside it.
     */
    private static final AvatarTypes.CameraMode[] CAMERA_MODES = {
        AvatarTypes.CameraMode.REAL, AvatarTypes.CameraMode.AVATAR, AvatarTypes.CameraMode.AVATAR_BODY_EDITING,
        AvatarTypes.CameraMode.AVATAR_HAIR_EDITING, AvatarTypes.CameraMode.AVATAR_FACE_EDITING,
        AvatarTypes.CameraMode.AVATAR_SKIN_TONE_EDITING, AvatarTypes.CameraMode.AVATAR_CUSTOM_FACE_EDITING
    };
    /**
     * The parts a cloth folder is searched for, in this order. Each is looked up as <enum
     * name>.bin, so renaming a constant changes the file name sought. BODY, HEAD and HAIR are not
     * listed, so a cloth never attaches those parts.
     */
    private static final ClothingType[] CLOTH_PARTS = {
        ClothingType.OUTER, ClothingType.INNER, ClothingType.PANTS, ClothingType.ONEPIECE, ClothingType.SHOES, ClothingType.HAIR_ACC
    };
    /**
     * Keys 0..14. bodySize holds 24 floats, but only these 15 are ever set from BodySizeData or
     * setBodySize.
     */
    private static final int BODY_SIZE_KEYS = 15;
    /**
     * The weight and target place of the leg length (key 14): no key uses 13, and ResourceManager
     * reads weights 14..23 as its cloth margin pairs.
     */
    private static final int LEG_KEY_PLACE = 13;
    /**
     * Every skeleton, blend shape and part lives in ResourceManager slot 0; the view shows one
     * avatar.
     */
    private static final int SLOT = 0;
    /**
     * Edge length passed to loadScaledBitmap and uploadScaledTexture for mesh textures and the
     * background.
     */
    private static final int TEXTURE_SIZE = 1024;

    private Activity activity;
    /**
     * Brings results from the GL thread back to the UI thread, where the callbacks run and working
     * is cleared.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AvatarRenderer renderer = new AvatarRenderer();
    private final ResourceManager resources = new ResourceManager();
    /**
     * volatile because setCameraMode replaces it on the GL thread while onTouchEvent reads it on
     * the UI thread.
     */
    private volatile AvatarCamera camera = new AvatarCamera(0, 0, 1.0f, AvatarTypes.CameraMode.AVATAR);
    private final GestureDetector gestures;

    /**
     * Set in start and cleared by the posted result, both on the UI thread. volatile so isWorking
     * sees the latest value from any thread.
     */
    private volatile boolean working = false;
    private int mode = -1;
    private int gender = -1;
    private int age = -1;
    private int character = -1;
    private int headType = -1;
    /**
     * Only the first entry is loaded as hair. An empty array or a negative first entry means no
     * hair.
     */
    private int[] hairTypes = new int[0];
    private boolean useCustomFace = false;
    private float bodyWidth, bodyHeight;
    /**
     * Indexed by body-size key. Place 13 is never used for a key, since applyBodySize moves key
     * 14's weight there.
     */
    private final float[] bodySize = new float[24];
    private float skinTone = 0.5f;
    /**
     * Below 0 the manual skinTone sets the shade; at 0 or above this value replaces it (see the
     * tone in drawFrame).
     */
    private float autoSkin = -1.0f;
    private boolean useCaptureTone = false;
    /**
     * Worn clothes by id, each with the parts it attached. Insertion order is kept, so getClothIds
     * and reload see clothes in the order they were worn. Structural changes and full reads go
     * through blocks synchronized on the view.
     */
    private final LinkedHashMap<Integer, ArrayList<ClothingType>> clothes = new LinkedHashMap<Integer, ArrayList<ClothingType>>();
    /** The slot (the cloth's category) each cloth was put on in through setClothId. */
    private final java.util.HashMap<Integer, Integer> clothSlots = new java.util.HashMap<Integer, Integer>();
    private Skeleton skeleton;
    /** The skeleton's inverse bind matrices as loaded, before any body size: head, hair and clothes are made on it. */
    private float[][] baseInverse;
    private Bitmap background;
    /**
     * Tells the next drawFrame to upload background as a texture. It is set on the UI thread and
     * consumed on the GL thread.
     */
    private boolean backgroundChanged = false;
    private Bitmap capture;
    private MovieTexture movie;
    /**
     * Set by loadCharacter in mode 0. onDrawFrame opens the video from it on the first frame that
     * finds movie null.
     */
    private String moviePath;
    /**
     * Frames per second over the last whole second, written by onDrawFrame and read by getFps from
     * any thread.
     */
    private volatile float fps = 0.0f;

    /**
     * setEGLContextClientVersion must come before setRenderer; the renderer's callbacks start once
     * the surface exists.
     */
    public FittingView(Activity activity, FittingCallback callback) {
        super(activity);
        this.activity = activity;
        setEGLContextClientVersion(2);
        setRenderer(renderer);
        gestures = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Taps go to listener, which start replaces with each change's callback, so they
                // reach the callback of the most recent change.
                if (listener != null) listener.OnOneClick();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (listener != null) listener.OnDoubleClick();
                return true;
            }
        });
        this.listener = callback;
    }

    // the callback of the last change, for taps
    private FittingCallback listener;

    public void attachActivity(Activity activity) {
        this.activity = activity;
    }

    public boolean isWorking() {
        return working;
    }

    public int getMode() { return mode; }
    public int getGender() { return gender; }
    public int getAge() { return age; }
    /**
     * -1 when headType is not in the catalogue of the current gender and age (indexOf).
     */
    public int getHeadTypeIndex() { return AvatarHelper.getHeadIndexByType(getContext(), headType, gender, age); }
    /**
     * -1 with no hair, or when the first hair type is not in the catalogue.
     */
    public int getHairTypeIndex() { return hairTypes.length > 0 ? AvatarHelper.getHairIndexByType(getContext(), hairTypes[0], gender, age) : -1; }
    public float getFps() { return fps; }

    /** The last screenshot (getScreenShot), or null. */
    public Bitmap captureBitmap() {
        return capture;
    }

    public boolean setBackgroundBitmap(Bitmap bitmap) {
        // Only the reference is kept here. drawFrame on the GL thread copies and uploads it.
        if (bitmap == null) return false;
        background = bitmap;
        backgroundChanged = true;
        return true;
    }

    //------------------------------------------------------------------ changes

    /** A change run on the GL thread; returns null when done, or the failure. */
    private interface Job {
        AppUtils.TaskResult run() throws IOException;
    }

    /**
     * Always a failure. A Job signals success by returning null, not a TaskResult.
     */
    private static AppUtils.TaskResult failure(int code, Object extra) {
        AppUtils.TaskResult result = new AppUtils.TaskResult();
        result.resultCode = code;
        result.extra = extra;
        return result;
    }

    /**
     * Returns false and does nothing while another change runs, so callers must wait for
     * OnFinishAsyncWork. Otherwise OnStartAsyncWork runs on the caller's thread and the job runs
     * on the GL thread. Any exception the job throws becomes an ERROR_CONTENT failure carrying its
     * message.
     */
    private boolean start(final FittingCallback callback, final Runnable onAfterGL, final Job job) {
        if (working) {
            Log.d(TAG, "FittingView working.");
            return false;
        }
        // Set before queueing, so a second call made in the same UI pass is refused.
        working = true;
        listener = callback;
        if (callback != null) callback.OnStartAsyncWork();
        queueEvent(new Runnable() {
            @Override
            public void run() {
                AppUtils.TaskResult result;
                try {
                    result = job.run();
                } catch (Exception e) {
                    Log.e(TAG, "change failed", e);
                    result = failure(ERROR_CONTENT, e.getMessage());
                }
                final AppUtils.TaskResult error = result;
                // Read on the GL thread right after the job, so OnClothChange reports what the job
                // left worn.
                final int[] worn = getSlotIds();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the callbacks run, so OnFinishAsyncWork can start the
                        // next change itself.
                        working = false;
                        if (callback != null) {
                            // A failure gets OnOccurError instead of OnClothChange.
                            // OnFinishAsyncWork follows either way and is handed onAfterGL.
                            if (error != null) callback.OnOccurError(error);
                            else callback.OnClothChange(worn);
                            callback.OnFinishAsyncWork(onAfterGL);
                        }
                    }
                });
            }
        });
        return true;
    }

    /**
     * A copy taken under the lock, so callers can take clothes off while looping over it.
     */
    private synchronized int[] getClothIds() {
        int[] ids = new int[clothes.size()];
        int i = 0;
        for (Integer id : clothes.keySet()) ids[i++] = id;
        return ids;
    }

    public boolean initAvatar(final int mode, final int gender, final int age, final float width, final float height, final int character, final int hairType,
                              final boolean useCustomFace, final int[] cloths, final BodySizeData bodySize, final float skinTone, final float autoSkin,
                              FittingCallback callback, Runnable onAfterGL) {
        return start(callback, onAfterGL, new Job() {
            @Override
            public AppUtils.TaskResult run() throws IOException {
                // The fields are set first because loadCharacter reads gender, age, mode and
                // bodySize from them.
                setAvatarValues(mode, gender, age, width, height, character, useCustomFace, bodySize, skinTone, autoSkin);
                // the activities hand over the avatar's id: its head and hair are the avatar's
                AvatarItem avatar = AvatarManager.getInstance(getContext()).getAvatar(hairType);
                if (avatar != null) headType = avatar.headType;
                // When no avatar has that id, the value itself is used as the hair type.
                hairTypes = new int[] {avatar != null ? avatar.hairType : hairType};
                AppUtils.TaskResult result = loadCharacter();
                // Clothes are worn with data version 0. The first failure stops the loop and is
                // returned; clothes worn before it stay on.
                if (result == null && cloths != null) {
                    for (int id : cloths) {
                        result = wearCloth(id, 0);
                        if (result != null) break;
                    }
                }
                return result;
            }
        });
    }

    public boolean setModeAndCharacter(final int mode, final int gender, final int age, final float width, final float height, final int character, final int headType,
                                       final boolean useCustomFace, final int[] hairTypes, final BodySizeData bodySize, final float skinTone, final float autoSkin,
                                       FittingCallback callback, Runnable onAfterGL) {
        return start(callback, onAfterGL, new Job() {
            @Override
            public AppUtils.TaskResult run() throws IOException {
                setAvatarValues(mode, gender, age, width, height, character, useCustomFace, bodySize, skinTone, autoSkin);
                AvatarItem avatar = AvatarManager.getInstance(getContext()).getAvatar(headType);
                if (avatar != null) {
                    // the activities hand over the avatar's id and their worn clothes by slot
                    FittingView.this.headType = avatar.headType;
                    FittingView.this.hairTypes = new int[] {avatar.hairType};
                    // Here hairTypes is the worn list by slot. The old clothes are dropped from
                    // the map, and each non-negative id is worn with its index as both slot and
                    // data version. Parts need no detaching here because loadCharacter detaches
                    // every part of the slot.
                    if (hairTypes != null) {
                        synchronized (FittingView.this) { clothes.clear(); }
                        AppUtils.TaskResult result = loadCharacter();
                        for (int i = 0; result == null && i < hairTypes.length; i++) {
                            if (hairTypes[i] < 0) continue;
                            clothSlots.put(hairTypes[i], i);
                            result = wearCloth(hairTypes[i], i);
                        }
                        return result;
                    }
                    // Without a worn list, reload puts the clothes already worn back on the new
                    // character.
                    return reload();
                }
                // When headType matches no avatar id, it and hairTypes are taken as raw types.
                FittingView.this.headType = headType;
                if (hairTypes != null) FittingView.this.hairTypes = hairTypes.clone();
                return reload();
            }
        });
    }

    /** Another character (its mirror video record and avatar) in the mode the view is in. */
    public boolean setCharacter(final int gender, final int age, final float width, final float height, final int character, final int headType,
                                final boolean useCustomFace, final int[] hairTypes, final BodySizeData bodySize, final float skinTone, final float autoSkin,
                                FittingCallback callback, Runnable onAfterGL) {
        // Passes the mode this view holds at the time of the call.
        return setModeAndCharacter(mode, gender, age, width, height, character, headType, useCustomFace, hairTypes, bodySize, skinTone, autoSkin, callback, onAfterGL);
    }

    public boolean setMode(final int mode, FittingCallback callback, Runnable onAfterGL) {
        return start(callback, onAfterGL, new Job() {
            @Override
            public AppUtils.TaskResult run() throws IOException {
                int previous = FittingView.this.mode;
                // True when exactly one of the old and new modes is 0. For example, 1 to 2 keeps
                // the loaded character and only swaps the camera, while 1 to 0 reloads.
                boolean real = (previous == 0) != (mode == 0);
                FittingView.this.mode = mode;
                setCameraMode(mode);
                // the avatar and the model of a mirror video are different characters
                AppUtils.TaskResult result = real ? reload() : null;
                if (result != null) {
                    // a failed change leaves the view in the mode it had
                    FittingView.this.mode = previous;
                    setCameraMode(previous);
                    // The restoring reload's own result is not used; the first failure is the one
                    // reported.
                    reload();
                }
                return result;
            }
        });
    }

    public boolean resetCamera(FittingCallback callback, Runnable onAfterGL) {
        return start(callback, onAfterGL, new Job() {
            @Override
            public AppUtils.TaskResult run() {
                camera.reset();
                return null;
            }
        });
    }

    /**
     * Puts cloth clothId on in slot (its category, as the activity keeps its worn clothes); the
     * clothes it covers come off. clothId -1 takes off the cloth the slot holds.
     */
    public boolean setClothId(final int slot, final int clothId, FittingCallback callback, Runnable onAfterGL) {
        return start(callback, onAfterGL, new Job() {
            @Override
            public AppUtils.TaskResult run() throws IOException {
                // With clothId -1, each worn cloth whose recorded slot equals slot comes off.
                // Integer.valueOf(slot).equals copes with ids that have no recorded slot, where
                // get returns null.
                if (clothId == -1) {
                    for (int id : getClothIds()) {
                        if (Integer.valueOf(slot).equals(clothSlots.get(id))) takeOff(id);
                    }
                    return null;
                }
                // The slot is also passed as the data version, so the same cloth worn from another
                // slot loads as a separately named mesh.
                clothSlots.put(clothId, slot);
                return wearCloth(clothId, slot);
            }
        });
    }

    /**
     * The worn clothes by slot, as OnClothChange reports them: 5 entries, -1 for an empty slot; a
     * cloth put on without a slot (or beyond the fifth) takes the first free entry.
     */
    private synchronized int[] getSlotIds() {
        // Example: clothes 7 (slot 2), 9 (no slot) and 4 (slot 2), worn in that order, give {9, 4,
        // 7, -1, -1}. 7 takes entry 2, and 4 finds it taken and joins 9 in rest. rest then fills
        // entries 0 and 1 in order.
        int[] ids = new int[] {-1, -1, -1, -1, -1};
        ArrayList<Integer> rest = new ArrayList<Integer>();
        for (Integer id : clothes.keySet()) {
            Integer slot = clothSlots.get(id);
            if (slot != null && slot >= 0 && slot < ids.length && ids[slot] == -1) ids[slot] = id;
            else rest.add(id);
        }
        // Clothes left over once every entry is filled are not reported.
        for (int i = 0; i < ids.length && !rest.isEmpty(); i++) {
            if (ids[i] == -1) ids[i] = rest.remove(0);
        }
        return ids;
    }

    /** Wears exactly these clothes. */
    public boolean setClothList(final int[] clothIds, FittingCallback callback, Runnable onAfterGL) {
        return start(callback, onAfterGL, new Job() {
            @Override
            public AppUtils.TaskResult run() throws IOException {
                // Everything comes off first, so a failure partway leaves only the clothes worn
                // before it.
                for (int id : getClothIds()) takeOff(id);
                if (clothIds != null) {
                    for (int id : clothIds) {
                        if (id < 0) continue;   // an empty slot
                        // No slot is recorded here, and every cloth uses data version 0.
                        AppUtils.TaskResult result = wearCloth(id, 0);
                        if (result != null) return result;
                    }
                }
                return null;
            }
        });
    }

    public BodySizeData getBodySizeAll() {
        BodySizeData data = new BodySizeData();
        // Only keys 0..14 reach the result; thighLength and calfLength stay at 0.
        data.setValues(bodySize);
        return data;
    }

    private void setBodySizeValues(BodySizeData data) {
        if (data == null) return;
        // Copies 15 values, so the 0 that getValues gives for key 13 lands in bodySize[13]. A null
        // data leaves the sizes unchanged.
        System.arraycopy(data.getValues(), 0, bodySize, 0, BODY_SIZE_KEYS);
    }

    public double getBodyThresholdMax(int bodyPart) {
        // Ranges come from AvatarHelper for the current gender and age; for example, key 0 is
        // 140..200.
        return AvatarHelper.getMaxValue(getContext(), gender, age, bodyPart);
    }

    public double getBodyThresholdMin(int bodyPart) {
        return AvatarHelper.getMinValue(getContext(), gender, age, bodyPart);
    }

    /**
     * One body-size key. Values outside the key's threshold are refused; with rollBackOnFailure
     * the old value then stays, otherwise the value is clamped.
     */
    public boolean setBodySize(final int bodyPart, final float value, final boolean rollBackOnFailure, FittingCallback callback, Runnable onAfterGL) {
        return start(callback, onAfterGL, new Job() {
            @Override
            public AppUtils.TaskResult run() {
                // A key outside 0..14 fails with ERROR_UNKNOWN_PART and the key as extra.
                if (bodyPart < 0 || bodyPart >= BODY_SIZE_KEYS) return failure(ERROR_UNKNOWN_PART, bodyPart);
                float min = (float) getBodyThresholdMin(bodyPart), max = (float) getBodyThresholdMax(bodyPart);
                // With rollBackOnFailure false, an out-of-range value is clamped instead: key 0
                // given 220 is stored as 200.
                if (value < min || value > max) {
                    if (rollBackOnFailure) return failure(ERROR_UNKNOWN_PART, value);
                }
                bodySize[bodyPart] = Math.max(min, Math.min(max, value));
                applyBodySize();
                return null;
            }
        });
    }

    public boolean setBodySizeAll(final BodySizeData data, FittingCallback callback, Runnable onAfterGL) {
        return setBodySizeAllWithChangeMode(mode, data, callback, onAfterGL);
    }

    public boolean setBodySizeAllWithChangeMode(final int mode, final BodySizeData data, FittingCallback callback, Runnable onAfterGL) {
        return start(callback, onAfterGL, new Job() {
            @Override
            public AppUtils.TaskResult run() {
                // changeCameraMode ignores the mode when it or the current mode is 0, so this
                // never switches into or out of the mirror video.
                changeCameraMode(mode);
                setBodySizeValues(data);
                applyBodySize();
                return null;
            }
        });
    }

    public boolean setHairType(int hairType, FittingCallback callback, Runnable onAfterGL) {
        return setHairTypeWithChangeMode(hairType, mode, callback, onAfterGL);
    }

    public boolean setHairTypeWithChangeMode(final int hairType, final int mode, FittingCallback callback, Runnable onAfterGL) {
        return start(callback, onAfterGL, new Job() {
            @Override
            public AppUtils.TaskResult run() throws IOException {
                changeCameraMode(mode);
                // hairType is a catalogue index here, turned into a type. An index with no entry
                // is used as the type itself, so index 5 of a 3-entry catalogue loads Type5.
                hairTypes = new int[] {AvatarHelper.getHairType(getContext(), hairType, gender, age)};
                return loadHair();
            }
        });
    }

    public boolean setHeadType(int headType, boolean useCustomFace, FittingCallback callback, Runnable onAfterGL) {
        return setHeadTypeWithChangeMode(mode, headType, useCustomFace, callback, onAfterGL);
    }

    public boolean setHeadTypeWithChangeMode(final int mode, final int headType, final boolean useCustomFace, FittingCallback callback, Runnable onAfterGL) {
        return start(callback, onAfterGL, new Job() {
            @Override
            public AppUtils.TaskResult run() throws IOException {
                changeCameraMode(mode);
                // Same index-to-type rule as hair; loadHead then fails with ERROR_CONTENT if that
                // Type folder has no Head.bin.
                FittingView.this.headType = AvatarHelper.getHeadType(getContext(), headType, gender, age);
                FittingView.this.useCustomFace = useCustomFace;
                return loadHead();
            }
        });
    }

    /**
     * Unlike setHeadTypeWithChangeMode, the camera mode is left as it is.
     */
    public boolean setHeadTypeWithSkinValue(final int headType, final boolean useCustomFace, final float skinTone, final float autoSkin, FittingCallback callback, Runnable onAfterGL) {
        return start(callback, onAfterGL, new Job() {
            @Override
            public AppUtils.TaskResult run() throws IOException {
                FittingView.this.headType = AvatarHelper.getHeadType(getContext(), headType, gender, age);
                FittingView.this.useCustomFace = useCustomFace;
                FittingView.this.skinTone = skinTone;
                FittingView.this.autoSkin = autoSkin;
                return loadHead();
            }
        });
    }

    /** autoSkin below 0 turns the automatic tone off; force applies it even when unchanged. */
    public boolean setSkinAuto(final float autoSkin, final boolean force, FittingCallback callback, Runnable onAfterGL) {
        // Compared on the calling thread with the last accepted value. An unchanged value returns
        // false without starting a change, the same answer as when busy.
        if (!force && autoSkin == this.autoSkin) return false;
        return setSkinToneWithAuto(skinTone, autoSkin, useCaptureTone, callback, onAfterGL);
    }

    /**
     * Keeps the current autoSkin, so an automatic tone at 0 or above still overrides the skinTone
     * given here.
     */
    public boolean setSkinTone(float skinTone, boolean useCaptureTone, FittingCallback callback, Runnable onAfterGL) {
        return setSkinToneWithAuto(skinTone, autoSkin, useCaptureTone, callback, onAfterGL);
    }

    public boolean setSkinToneWithAuto(final float skinTone, final float autoSkin, final boolean useCaptureTone, FittingCallback callback, Runnable onAfterGL) {
        return start(callback, onAfterGL, new Job() {
            @Override
            public AppUtils.TaskResult run() {
                // Only fields change; the next frame's tone picks them up, so nothing is reloaded.
                FittingView.this.skinTone = skinTone;
                FittingView.this.autoSkin = autoSkin;
                FittingView.this.useCaptureTone = useCaptureTone;
                return null;
            }
        });
    }

    /**
     * useCaptureTone is left as it was.
     */
    public boolean setSkinToneWithChangeMode(final int mode, final float skinTone, final float autoSkin, FittingCallback callback, Runnable onAfterGL) {
        return start(callback, onAfterGL, new Job() {
            @Override
            public AppUtils.TaskResult run() {
                changeCameraMode(mode);
                FittingView.this.skinTone = skinTone;
                FittingView.this.autoSkin = autoSkin;
                return null;
            }
        });
    }

    /**
     * Fits the face model of the avatar to the 21 landmarks (x, y pairs in pixels of imageFile),
     * and writes the custom face files (detected positions, cropped photo, texture and the three
     * head meshes) to the runtime folder; then the head is drawn with the custom face.
     * OnResultCustomFace tells the result once the change has ended.
     */
    public boolean createCustomFace(final File imageFile, final int[] landmarks, final FittingCallback callback, Runnable onAfterGL) {
        return start(callback, onAfterGL, new Job() {
            @Override
            public AppUtils.TaskResult run() throws IOException {
                final AppUtils.TaskResult result = buildCustomFace(imageFile, landmarks);
                // the GL thread's next event, after this change's end: the callback starts the next change
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) callback.OnResultCustomFace(result);
                            }
                        });
                    }
                });
                // -1 is success. On failure the head stays as it was, and the failure is also
                // passed to OnOccurError.
                if (result.resultCode != -1) return result;
                // With the flag set, loadHead reads the custom positions from the files
                // buildCustomFace just wrote.
                useCustomFace = true;
                return loadHead();
            }
        });
    }

    /** Draws one frame into a w x h picture, kept for captureBitmap. */
    public boolean getScreenShot(final int width, final int height, final boolean includeCloth, FittingCallback callback, Runnable onAfterGL) {
        return start(callback, onAfterGL, new Job() {
            @Override
            public AppUtils.TaskResult run() {
                // Draws one frame with the capture camera on the GL thread before reading it back.
                capture = renderer.capture(width, height, includeCloth);
                return null;
            }
        });
    }

    /**
     * Queued, so GL objects are freed on the GL thread after any change already queued. listener
     * is cleared at once, so later taps reach no callback.
     */
    public void release() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (movie != null) {
                    movie.release();
                    movie = null;
                }
                for (ClothingType part : ClothingType.values()) resources.detachPart(SLOT, part);
                resources.releaseAll();
                resources.releaseResources(null);
            }
        });
        listener = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture detector sees every event for taps, and the camera gets the same event by
        // action for its own handling.
        gestures.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: camera.onTouchDown(event); break;
            case MotionEvent.ACTION_POINTER_DOWN: camera.onPointerDown(event); break;
            case MotionEvent.ACTION_MOVE: camera.onTouchMove(event); break;
            case MotionEvent.ACTION_UP: camera.onTouchUp(event); break;
            case MotionEvent.ACTION_CANCEL: camera.onTouchCancel(event); break;
            default: break;
        }
        // Returning true keeps the rest of each gesture coming to this view.
        return true;
    }

    //------------------------------------------------------------------ content, on the GL thread

    private void setAvatarValues(int mode, int gender, int age, float width, float height, int character, boolean useCustomFace,
                                 BodySizeData bodySize, float skinTone, float autoSkin) {
        // Called first by each character change on the GL thread. The camera is replaced last so
        // that it matches the new mode.
        this.mode = mode;
        this.gender = gender;
        this.age = age;
        this.bodyWidth = width;
        this.bodyHeight = height;
        this.character = character;
        this.useCustomFace = useCustomFace;
        setBodySizeValues(bodySize);
        this.skinTone = skinTone;
        this.autoSkin = autoSkin;
        setCameraMode(mode);
    }

    /** A new camera for the mode's view, keeping the view size. */
    private void setCameraMode(int mode) {
        AvatarCamera next = new AvatarCamera(0, 0, 1.0f, cameraMode(mode));
        // The old camera's size is carried over, at least 1 x 1, because onSurfaceChanged sets it
        // only when the surface changes.
        next.setViewport(Math.max(1, camera.getWidth()), Math.max(1, camera.getHeight()));
        camera = next;
    }

    private static AvatarTypes.CameraMode cameraMode(int mode) {
        return (mode >= 0 && mode < CAMERA_MODES.length) ? CAMERA_MODES[mode] : AvatarTypes.CameraMode.AVATAR;
    }

    private void changeCameraMode(int mode) {
        // Switching into or out of mode 0 needs a reload (setMode), so such a request is ignored
        // and the mode stays.
        if (mode == 0 || this.mode == 0) return;
        this.mode = mode;
        setCameraMode(mode);
    }

    private File characterDir() {
        // the folders AvatarHelper lists head and hair types from
        String name = (gender == 2 ? "Man" : "Woman") + (age == 1 ? "Kids" : "");
        return new File(AppUtils.getDataDir(getContext()), name);
    }

    /**
     * Loads the character, then wears the clothes again in their worn order with data version 0.
     * Their recorded slots stay in clothSlots.
     */
    private AppUtils.TaskResult reload() throws IOException {
        AppUtils.TaskResult result = loadCharacter();
        if (result != null) return result;
        int[] worn = getClothIds();
        synchronized (this) { clothes.clear(); }
        for (int id : worn) {
            result = wearCloth(id, 0);
            if (result != null) return result;
        }
        return null;
    }

    /** The skeleton, body, head and hair of the current gender and age (and video in mode 0). */
    private AppUtils.TaskResult loadCharacter() throws IOException {
        File body = new File(characterDir(), "Body");
        File bones = new File(body, "Bone.bin");
        File animation = new File(body, "Animation.bin");
        // Both the bone file and the animation file are required. extra names the bone file even
        // when only the animation file is absent.
        if (!bones.isFile() || !animation.isFile()) return failure(ERROR_CONTENT, bones.getPath());
        int[] ids = NativeImporter.loadBoneIds(bones.getPath());
        if (ids == null) return failure(ERROR_CONTENT, bones.getPath());
        int[] mapping = new int[ids.length];
        boolean named = true;
        // The ids are used as the bone mapping only when every id is a valid index 0..n-1;
        // otherwise bones keep file order. For example, {2, 0, 1} is used as given, while {0, 5,
        // 1} falls back to {0, 1, 2}.
        for (int i = 0; i < ids.length; i++) named &= (ids[i] >= 0 && ids[i] < ids.length);
        for (int i = 0; i < ids.length; i++) mapping[i] = named ? ids[i] : i;

        // Every part of the slot is detached first, so nothing of the previous character stays
        // attached.
        for (ClothingType part : ClothingType.values()) resources.detachPart(SLOT, part);
        // parts and skeletons no one has used for a while are freed
        resources.releaseResources(null);
        // The previous video is dropped. In mode 0, onDrawFrame opens the new one from moviePath.
        if (movie != null) {
            movie.release();
            movie = null;
        }
        // The id passed is gender * 10 + age, e.g. 21 for gender 2, age 1.
        Skeleton loaded = NativeImporter.loadSkeleton(bones.getPath(), animation.getPath(), gender * 10 + age, mapping);
        if (mode == 0) {
            // the model of a mirror video moves as tracked in the video
            File realDir = AppUtils.getCharacterDir(getContext(), gender, age);
            // a stored mirror video is opened by its record's file names
            AvatarManager.DownloadItem video = AvatarManager.getInstance(getContext()).getDownloadItem(character);
            // Without a download record, the files fall back to Animation_<id>.bin and
            // Video_<id>.mp4.
            File tracked = new File(realDir, video != null ? video.mainFileName : "Animation_" + character + ".bin");
            if (!tracked.isFile()) return failure(ERROR_CONTENT, tracked.getPath());
            // The bundled keyframes are cleared first, so only the tracked animation drives the
            // joints.
            for (Joint joint : loaded.getJoints()) joint.clearKeyframes();
            NativeImporter.loadCustomAnimation(loaded, tracked.getPath());
            moviePath = new File(realDir, video != null ? video.resourceFileName : "Video_" + character + ".mp4").getPath();
        }
        BlendShape shape = new BlendShape("body_" + gender + "_" + age);
        // Targets are added for keys 0..12 and then 14, 14 in all. An absent file adds null to
        // keep later keys in place, so target i matches weight i of applyBodySize.
        for (int k = 0; k < BODY_SIZE_KEYS; k++) {
            if (k == LEG_KEY_PLACE) continue;   // no key 13: the leg length's target takes its place
            File target = new File(body, "BodySize_" + k + ".bin");
            shape.addTarget(target.isFile() ? NativeImporter.loadBlendTargetMeshWithIds(target.getPath(), mapping) : null);
        }
        resources.addSkeleton(loaded);
        resources.addBlendShape(shape);
        resources.bindBlendShape(loaded, shape);
        resources.setSkeletonForSlot(loaded, SLOT, true);
        skeleton = loaded;
        // Cloned now, before applyBodySize rebuilds the bind pose, so drawFrame can skin the head,
        // hair and clothes against the skeleton as loaded.
        baseInverse = new float[loaded.getJoints().size()][];
        for (int i = 0; i < baseInverse.length; i++) baseInverse[i] = loaded.getJoints().get(i).getInverseMatrix().clone();

        File bodyMesh = new File(body, "Body.bin");
        if (!bodyMesh.isFile()) return failure(ERROR_CONTENT, bodyMesh.getPath());
        // Goes through loadMesh, so a body of the same gender and age already in resources is
        // reused.
        Mesh mesh = loadMesh(bodyMesh, "body_" + gender + "_" + age, ClothingType.BODY);
        BlendShape meshShape = new BlendShape(mesh.getName());
        for (int k = 0; k < BODY_SIZE_KEYS; k++) {
            if (k == LEG_KEY_PLACE) continue;
            File target = new File(body, "BodyMesh_" + k + ".bin");
            meshShape.addTarget(target.isFile() ? NativeImporter.loadBlendTargetMesh(target.getPath()) : null);
        }
        resources.addBlendShape(meshShape);
        resources.attachBlendShapeToMesh(mesh, meshShape);
        resources.attachMesh(mesh, SLOT, false);

        // Head first, then hair; hair is skipped when the head failed. The body size is applied
        // either way, so the body matches bodySize.
        AppUtils.TaskResult result = loadHead();
        if (result == null) result = loadHair();
        applyBodySize();
        return result;
    }

    /**
     * A mesh file (with its .png texture, if any), shared when already loaded; its bone names
     * resolve to the body skeleton's bones.
     */
    private Mesh loadMesh(File file, String name, ClothingType type) {
        // Meshes are cached in resources by name, so the name must change whenever the content
        // does: heads add _custom and clothes add their data version.
        Mesh mesh = resources.findMesh(name);
        if (mesh != null) return mesh;
        MeshData data = NativeImporter.loadMesh(file.getPath(), 0, skeleton, true);
        // An unreadable file gives no indices. The exception becomes ERROR_CONTENT in start.
        if (data.getIndices() == null) throw new IllegalStateException("bad mesh " + file.getPath());
        mesh = new Mesh(name, type, data);
        // For example, Hair.bin takes Hair.png beside it. A mesh without such a file gets no
        // texture id set here.
        File png = new File(file.getPath().replaceAll("\\.bin$", ".png"));
        if (png.isFile()) {
            Bitmap bitmap = NativeImporter.loadScaledBitmap(png.getPath(), TEXTURE_SIZE);
            if (bitmap != null) mesh.setTextureId(NativeImporter.uploadScaledTexture(bitmap, TEXTURE_SIZE));
        }
        resources.addMesh(mesh);
        return mesh;
    }

    private AppUtils.TaskResult loadHead() throws IOException {
        if (skeleton == null) return failure(ERROR_CONTENT, "no avatar");
        File file = new File(new File(characterDir(), "Head"), "Type" + headType + File.separator + "Head.bin");
        // A negative head type detaches the head and succeeds; an absent Head.bin detaches it and
        // fails.
        if (headType < 0 || !file.isFile()) {
            resources.detachPart(SLOT, ClothingType.HEAD);
            return headType < 0 ? null : failure(ERROR_CONTENT, file.getPath());
        }
        String name = "head_" + gender + "_" + age + "_" + headType + (useCustomFace ? "_custom" : "");
        Mesh head = loadMesh(file, name, ClothingType.HEAD);
        if (useCustomFace) {
            float[] custom = readCustomHead();
            // The custom positions are used only when their length equals the mesh's, so positions
            // of a different vertex count are ignored.
            if (custom != null && head.getPositions() != null && custom.length == head.getPositions().length) {
                head.setPositions(custom);
            }
        }
        resources.attachMesh(head, SLOT, false);
        resources.setHeadFlag(SLOT, true);
        return null;
    }

    private float[] readCustomHead() {
        String[] files = ClothFileUtil.listCustomFiles(AppUtils.getRuntimeDir(getContext()).getAbsolutePath());
        // Only entry 4 of the listed custom files is read, as positions.
        if (files == null || files[4] == null) return null;
        return net.torlelix.customface.MeshLoader.readPositions(files[4]);
    }

    private AppUtils.TaskResult loadHair() {
        if (skeleton == null) return failure(ERROR_CONTENT, "no avatar");
        // The old hair is always detached first, so a failed load leaves no hair.
        resources.detachPart(SLOT, ClothingType.HAIR);
        if (hairTypes.length == 0 || hairTypes[0] < 0) return null;
        File file = new File(new File(characterDir(), "Hair"), "Type" + hairTypes[0] + File.separator + "Hair.bin");
        if (!file.isFile()) return failure(ERROR_CONTENT, file.getPath());
        resources.attachMesh(loadMesh(file, "hair_" + gender + "_" + age + "_" + hairTypes[0], ClothingType.HAIR), SLOT, false);
        return null;
    }

    private AppUtils.TaskResult wearCloth(int clothId, int dataVersion) {
        if (skeleton == null) return failure(ERROR_CONTENT, "no avatar");
        // a cloth of the store is in its pack folder (AvatarManager, where its download unpacks)
        AvatarManager.ClothItem item = AvatarManager.getInstance(getContext()).getClothItem(clothId);
        // A cloth with a record is looked up as CLOTHES/<gender>_<age>/<packType>/<fileName>,
        // using the record's own gender and age. Otherwise it is looked up as CLOTHES/<view
        // gender>_<age>/<clothId>.
        File dir = item != null ? new File(AppUtils.getClothesDir(getContext(), item.gender, item.age, item.packType), item.fileName)
                : AppUtils.getClothesDir(getContext(), gender, age, clothId);
        ArrayList<ClothingType> parts = new ArrayList<ClothingType>();
        for (ClothingType part : CLOTH_PARTS) {
            if (new File(dir, part.name() + ".bin").isFile()) parts.add(part);
        }
        // A folder with none of the six part files fails before anything is taken off.
        if (parts.isEmpty()) return failure(ERROR_UNKNOWN_PART, clothId);
        // clothes in the same slots come off, and a one-piece takes the place of inner and pants
        for (int worn : getClothIds()) {
            for (ClothingType part : clothes.get(worn)) {
                if (parts.contains(part) || covers(parts, part)) {
                    takeOff(worn);
                    break;
                }
            }
        }
        // Parts attach in CLOTH_PARTS order. Each mesh is named by cloth, part and data version so
        // that versions stay apart in the cache.
        for (ClothingType part : parts) {
            File file = new File(dir, part.name() + ".bin");
            resources.attachMesh(loadMesh(file, "cloth_" + clothId + "_" + part.name() + "_v" + dataVersion, part), SLOT, false);
        }
        synchronized (this) { clothes.put(clothId, parts); }
        return null;
    }

    private static boolean covers(ArrayList<ClothingType> parts, ClothingType worn) {
        // Works both ways: a new one-piece covers worn inner and pants, and new inner or pants
        // cover a worn one-piece.
        if (parts.contains(ClothingType.ONEPIECE)) return worn == ClothingType.INNER || worn == ClothingType.PANTS;
        return (parts.contains(ClothingType.INNER) || parts.contains(ClothingType.PANTS)) && worn == ClothingType.ONEPIECE;
    }

    private void takeOff(int clothId) {
        ArrayList<ClothingType> parts;
        // Removed under the lock; an id that is not worn returns at once.
        synchronized (this) { parts = clothes.remove(clothId); }
        if (parts == null) return;
        for (ClothingType part : parts) resources.detachPart(SLOT, part);
    }

    /** Body-size keys, each as the part of its range it is at, as the weights of the body blend shapes; the skeleton is re-bound for the body, whose own targets give its size (the other parts follow the joints, see drawFrame). */
    private void applyBodySize() {
        // Each key becomes (value - min) / (max - min). Key 0 at 170 gives (170 - 140) / 60 = 0.5,
        // and key 14 at 0.3 gives weight 0.3 at place 13. Places 14..23 stay 0.
        if (skeleton == null) return;
        float[] weights = new float[bodySize.length];
        for (int k = 0; k < BODY_SIZE_KEYS; k++) {
            double min = getBodyThresholdMin(k);
            // key 13 is none: key 14 overwrites it
            weights[k == 14 ? LEG_KEY_PLACE : k] = (float) ((bodySize[k] - min) / (getBodyThresholdMax(k) - min));
        }
        // The weights go to the slot, its transforms are updated, and then the bind pose is
        // recomputed, in that order.
        resources.getSlot(SLOT).setBoneData(weights);
        resources.updateSlotTransforms(SLOT);
        AnimationBinder.computeBindPose(skeleton);
    }

    private AppUtils.TaskResult buildCustomFace(File imageFile, int[] landmarks) throws IOException {
        // Starts as the failure returned at every early exit. Only a finished build turns it into
        // -1 with paths[3] as extra.
        AppUtils.TaskResult result = failure(ERROR_CUSTOM_FACE, imageFile != null ? imageFile.getPath() : null);
        Bitmap photo = (imageFile != null && imageFile.isFile()) ? BitmapFactory.decodeFile(imageFile.getPath()) : null;
        // 42 values are 21 x, y pairs; any values beyond them are not used for the crop.
        if (photo == null || landmarks == null || landmarks.length < 42) return result;
        // the face's square of the photo (twice the landmarks' extent) scaled to the model camera's
        // viewport, and the landmarks in it with y up, as the face model is projected
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < 42; i += 2) {
            left = Math.min(left, landmarks[i]);
            right = Math.max(right, landmarks[i]);
            top = Math.min(top, landmarks[i + 1]);
            bottom = Math.max(bottom, landmarks[i + 1]);
        }
        // Example: landmarks spanning x 100..200 and y 150..230 give side 2 * 100 + 1 = 201, x0 =
        // (300 - 201) / 2 = 49 and y0 = (380 - 201) / 2 = 89, a square centred on the face.
        int side = 2 * Math.max(right - left, bottom - top) + 1, x0 = (left + right - side) / 2, y0 = (top + bottom - side) / 2;
        int size = FaceConstants.viewportSize[0];
        Bitmap crop = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        new Canvas(crop).drawBitmap(photo, new Rect(x0, y0, x0 + side, y0 + side), new Rect(0, 0, size, size), null);
        photo = crop;
        int[] points = new int[42];
        for (int i = 0; i < 42; i += 2) {
            points[i] = Math.round((landmarks[i] - x0) * (float) size / side);
            // Scaled from the square to size pixels with y flipped. With side 201 and size 256, a
            // point 100 right of and 50 below the corner lands at (127, 192).
            points[i + 1] = Math.round(size - (landmarks[i + 1] - y0) * (float) size / side);
        }
        File faceDir = new File(new File(characterDir(), "Head"), "Face");
        String modelDir = faceDir.getPath() + File.separator;
        ClothFileUtil.Gender faceGender = (gender == 2) ? ClothFileUtil.Gender.MALE : ClothFileUtil.Gender.FEMALE;
        // Male for gender 2, female otherwise; age 1 is passed as 2 and every other age as 1, the
        // same values createCustomMesh gets.
        ClothFileUtil face = new ClothFileUtil(0, "custom", landmarks, faceGender, age == 1 ? 2 : 1, modelDir,
                modelDir + "Common" + File.separator, characterDir().getPath() + File.separator);
        // Without the face model's base file, nothing is written and the failure is returned.
        if (!new File(face.getBasePath()).isFile()) return result;
        FeaturePositions features = new FeaturePositions(photo, points);
        CustomFaceModel model = new CustomFaceModel(getContext(), face);
        CustomFaceMesh mesh = new CustomFaceMesh(model, features);
        if (!mesh.createCustomMesh(faceGender, age == 1 ? 2 : 1)) return result;

        File runtime = AppUtils.getRuntimeDir(getContext());
        String[] old = ClothFileUtil.listCustomFiles(runtime.getPath());
        // Files of an earlier custom face are deleted before the new paths are made, so they are
        // not left beside the new ones.
        if (old != null) for (String path : old) if (path != null) new File(path).delete();
        String[] paths = ClothFileUtil.generateCustomPaths(runtime.getPath(), face);
        DataOutputStream out = new DataOutputStream(new FileOutputStream(paths[0]));
        try {
            // Layout: a little-endian int count, then each landmark as a little-endian int; 42
            // values make 172 bytes.
            ByteBuffer b = ByteBuffer.allocate(4 + landmarks.length * 4).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(landmarks.length);
            for (int v : landmarks) b.putInt(v);
            out.write(b.array());
        } finally {
            out.close();
        }
        FileOutputStream png = new FileOutputStream(paths[2]);
        try {
            // A false from compress is turned into an IOException, which start reports as
            // ERROR_CONTENT.
            if (!photo.compress(Bitmap.CompressFormat.PNG, 100, png)) throw new IOException("png");
        } finally {
            png.close();
        }
        // The three head meshes go to paths[4], paths[5] and paths[6], from interpolation indices
        // 0, 1 and 2.
        for (int g = 0; g < 3; g++) {
            writePositions(paths[4 + g], mesh.interpolateVertices(g));
        }
        FaceTextureRenderer textures = new FaceTextureRenderer(model, face);
        textures.initialize();
        textures.createFramebuffer();
        Texture photoTexture = TextureLoader.loadTexture(photo);
        // The positions are handed over as a copy.
        boolean generated = textures.generateTexture(photoTexture, mesh.computeVertexPositions(2).clone());
        // The photo texture is freed whether or not generation worked.
        photoTexture.deleteTexture();
        if (!generated) return result;
        result.resultCode = -1;
        result.extra = paths[3];
        return result;
    }

    /** Vertex positions in the customface .bin layout (block 0x40), x mirrored back. */
    private static void writePositions(String path, float[] vertices) throws IOException {
        // Layout: int 0x40, then int vertex count (length / 3), then the floats, all
        // little-endian. For example, 300 floats give 100 vertices and 8 + 1200 bytes.
        ByteBuffer b = ByteBuffer.allocate(8 + vertices.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0x40).putInt(vertices.length / 3);
        // Every x, each third value from index 0, is negated; y and z are written unchanged.
        for (int i = 0; i < vertices.length; i++) b.putFloat(i % 3 == 0 ? -vertices[i] : vertices[i]);
        FileOutputStream out = new FileOutputStream(path);
        try {
            out.write(b.array());
        } finally {
            out.close();
        }
    }

    //------------------------------------------------------------------ drawing

    /**
     * Draws the avatar, skinned on the GPU with the skeleton's dual-quaternion tables. Its methods
     * can be driven directly where no surface exists.
     */
    class AvatarRenderer implements GLSurfaceView.Renderer {
        /**
         * Length of the uReal and uDual uniform arrays; longer tables are cut to it when copied
         * in.
         */
        private static final int MAX_JOINTS = 133;
        /**
         * Dual-quaternion skinning: up to four bones are blended. A bone whose real part points
         * away from the running sum is flipped, so the blend takes the short way. The sum is then
         * normalised and applied as a rotation followed by a translation. A vertex whose weights
         * are all 0 keeps its position.
         */
        private static final String MESH_VERTEX =
                "uniform mat4 uMvp;\n" +
                "uniform vec4 uReal[" + MAX_JOINTS + "];\n" +
                "uniform vec4 uDual[" + MAX_JOINTS + "];\n" +
                "attribute vec3 aPosition;\n" +
                "attribute vec2 aUv;\n" +
                "attribute vec4 aBones;\n" +
                "attribute vec4 aWeights;\n" +
                "varying vec2 vUv;\n" +
                "void main() {\n" +
                "  vec4 r = vec4(0.0);\n" +
                "  vec4 d = vec4(0.0);\n" +
                "  float total = aWeights.x + aWeights.y + aWeights.z + aWeights.w;\n" +
                "  for (int i = 0; i < 4; i++) {\n" +
                "    int b = int(aBones[i]);\n" +
                "    float w = aWeights[i];\n" +
                "    if (dot(uReal[b], r) < 0.0) w = -w;\n" +
                "    r += w * uReal[b];\n" +
                "    d += w * uDual[b];\n" +
                "  }\n" +
                "  vec3 p = aPosition;\n" +
                "  if (total > 0.0) {\n" +
                "    float n = length(r);\n" +
                "    r /= n; d /= n;\n" +
                "    p += 2.0 * cross(r.yzw, cross(r.yzw, p) + r.x * p);\n" +
                "    p += 2.0 * (r.x * d.yzw - d.x * r.yzw + cross(r.yzw, d.yzw));\n" +
                "  }\n" +
                "  vUv = aUv;\n" +
                "  gl_Position = uMvp * vec4(p, 1.0);\n" +
                "}\n";
        /**
         * Multiplies the texture colour by uTone and keeps its alpha.
         */
        private static final String MESH_FRAGMENT =
                "precision mediump float;\n" +
                "uniform sampler2D uTexture;\n" +
                "uniform float uTone;\n" +
                "varying vec2 vUv;\n" +
                "void main() {\n" +
                "  vec4 c = texture2D(uTexture, vUv);\n" +
                "  gl_FragColor = vec4(c.rgb * uTone, c.a);\n" +
                "}\n";
        /**
         * Maps the quad's clip positions to texture coordinates with v flipped, so the bitmap's
         * first row shows at the top.
         */
        private static final String QUAD_VERTEX =
                "attribute vec2 aPosition;\n" +
                "varying vec2 vUv;\n" +
                "void main() {\n" +
                "  vUv = vec2(aPosition.x * 0.5 + 0.5, 0.5 - aPosition.y * 0.5);\n" +
                "  gl_Position = vec4(aPosition, 0.0, 1.0);\n" +
                "}\n";
        private static final String QUAD_FRAGMENT =
                "precision mediump float;\n" +
                "uniform sampler2D uTexture;\n" +
                "varying vec2 vUv;\n" +
                "void main() { gl_FragColor = texture2D(uTexture, vUv); }\n";
        /**
         * Video frames arrive as an external OES texture, which needs this extension and sampler
         * type.
         */
        private static final String VIDEO_FRAGMENT =
                "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "uniform samplerExternalOES uTexture;\n" +
                "varying vec2 vUv;\n" +
                "void main() { gl_FragColor = texture2D(uTexture, vUv); }\n";

        private int meshProgram, quadProgram, videoProgram;
        private int backgroundTexture = 0;
        private int videoTexture = 0;
        /**
         * Kept at least 1, so capture never allocates an empty buffer.
         */
        private int width = 1, height = 1;
        private long startTime = -1;
        private long fpsTime = 0;
        private int fpsFrames = 0;
        private final float[] real = new float[MAX_JOINTS * 4];
        private final float[] dual = new float[MAX_JOINTS * 4];
        /**
         * Four corners of a full-screen triangle strip: 8 floats in 32 bytes of direct,
         * native-order memory, as glVertexAttribPointer needs.
         */
        private final FloatBuffer quad = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();

        AvatarRenderer() {
            quad.put(new float[] {-1, -1, 1, -1, -1, 1, 1, 1}).position(0);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            meshProgram = net.torlelix.customface.ShaderProgram.createProgram(MESH_VERTEX, MESH_FRAGMENT);
            quadProgram = net.torlelix.customface.ShaderProgram.createProgram(QUAD_VERTEX, QUAD_FRAGMENT);
            videoProgram = net.torlelix.customface.ShaderProgram.createProgram(QUAD_VERTEX, VIDEO_FRAGMENT);
            backgroundTexture = 0;
            backgroundChanged = background != null;
            if (movie != null) {
                movie.release();
                movie = null;
            }
            videoTexture = 0;
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            this.width = Math.max(1, width);
            this.height = Math.max(1, height);
            GLES20.glViewport(0, 0, this.width, this.height);
            camera.setViewport(this.width, this.height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            long now = SystemClock.uptimeMillis();
            if (startTime < 0) startTime = now;
            fpsFrames++;
            // Example: 58 frames over 1016 ms give 58 * 1000 / 1016 = 57.1 fps.
            if (now - fpsTime >= 1000) {
                fps = fpsFrames * 1000.0f / Math.max(1, now - fpsTime);
                fpsFrames = 0;
                fpsTime = now;
            }
            float time = (now - startTime) / 1000.0f;
            if (mode == 0 && moviePath != null && movie == null) startMovie();
            if (movie != null) {
                movie.updateTexture(gl);
                // While a video plays, its position is the animation clock, which keeps the
                // tracked model in step with the picture.
                time = movie.getCurrentPosition() / 1000.0f;
            }
            if (skeleton != null) AnimationBinder.pose(skeleton, time);
            drawFrame(camera.getModelMatrix(), true);
        }

        private void startMovie() {
            // A video texture from an earlier start is deleted before a new one is made.
            if (videoTexture != 0) GLES20.glDeleteTextures(1, new int[] {videoTexture}, 0);
            videoTexture = NativeImporter.createVideoTexture();
            movie = new MovieTexture(getContext(), moviePath);
            // The movie starts only when prepare succeeds.
            if (movie.prepare(videoTexture, null, null, null)) movie.start();
        }

        void drawFrame(float[] mvp, boolean withClothes) {
            GLES20.glClearColor(1, 1, 1, 1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            // The old texture is deleted first, and the upload uses an ARGB_8888 copy of the
            // background.
            if (backgroundChanged && background != null) {
                if (backgroundTexture != 0) GLES20.glDeleteTextures(1, new int[] {backgroundTexture}, 0);
                backgroundTexture = NativeImporter.uploadScaledTexture(background.copy(Bitmap.Config.ARGB_8888, false), TEXTURE_SIZE);
                backgroundChanged = false;
            }
            // In mode 0, a playing video replaces the background picture.
            if (mode == 0 && movie != null) {
                drawQuad(videoProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTexture);
            } else if (backgroundTexture != 0) {
                drawQuad(quadProgram, GLES20.GL_TEXTURE_2D, backgroundTexture);
            }
            resources.update();
            AvatarSlot slot = resources.getSlot(SLOT);
            float[] realTable = resources.getRealDQTable(SLOT);
            float[] dualTable = resources.getDualDQTable(SLOT);
            // With no tables, only the background is drawn.
            if (realTable == null || dualTable == null) return;
            System.arraycopy(realTable, 0, real, 0, Math.min(real.length, realTable.length));
            System.arraycopy(dualTable, 0, dual, 0, Math.min(dual.length, dualTable.length));
            float[] world = new float[16];
            Matrix.multiplyMM(world, 0, mvp, 0, slot.getWorldMatrix(), 0);
            GLES20.glUseProgram(meshProgram);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(meshProgram, "uMvp"), 1, false, world, 0);
            GLES20.glUniform4fv(GLES20.glGetUniformLocation(meshProgram, "uReal"), MAX_JOINTS, real, 0);
            GLES20.glUniform4fv(GLES20.glGetUniformLocation(meshProgram, "uDual"), MAX_JOINTS, dual, 0);
            // tone = 1.2 - 0.6 * shade, so shade 0 gives 1.2, 0.5 gives 0.9 and 1 gives 0.6. The
            // automatic value is used whenever it is 0 or above. Only the body and head are
            // tinted.
            float tone = 1.2f - 0.6f * (autoSkin >= 0 ? autoSkin : skinTone);
            drawMesh(slot.body, tone);
            // the body's own targets give its size; the other parts follow their joints from the skeleton as loaded
            AnimationBinder.skinTable(skeleton.getJoints(), baseInverse, real, dual);
            // The unsized tables replace the body's before the head, hair and clothes are drawn.
            GLES20.glUniform4fv(GLES20.glGetUniformLocation(meshProgram, "uReal"), MAX_JOINTS, real, 0);
            GLES20.glUniform4fv(GLES20.glGetUniformLocation(meshProgram, "uDual"), MAX_JOINTS, dual, 0);
            drawMesh(slot.head, tone);
            drawMesh(slot.hair, 1.0f);
            drawMesh(slot.hairAcc, 1.0f);
            // A capture without clothes stops here; the hair accessory is drawn either way.
            if (!withClothes) return;
            drawMesh(slot.onePiece, 1.0f);
            drawMesh(slot.pants, 1.0f);
            drawMesh(slot.inner, 1.0f);
            drawMesh(slot.outer, 1.0f);
            drawMesh(slot.shoes, 1.0f);
        }

        private void drawMesh(Mesh mesh, float tone) {
            if (mesh == null) return;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mesh.getTextureId());
            GLES20.glUniform1i(GLES20.glGetUniformLocation(meshProgram, "uTexture"), 0);
            GLES20.glUniform1f(GLES20.glGetUniformLocation(meshProgram, "uTone"), tone);
            mesh.draw(GLES20.glGetAttribLocation(meshProgram, "aPosition"), GLES20.glGetAttribLocation(meshProgram, "aUv"),
                    GLES20.glGetAttribLocation(meshProgram, "aBones"), GLES20.glGetAttribLocation(meshProgram, "aWeights"));
        }

        private void drawQuad(int program, int target, int texture) {
            // Depth test is turned off so the full-screen quad can't hide the avatar drawn after
            // it, then turned back on for the meshes.
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glUseProgram(program);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(target, texture);
            int position = GLES20.glGetAttribLocation(program, "aPosition");
            GLES20.glEnableVertexAttribArray(position);
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, quad);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(position);
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        }

        /** A frame seen by the capture camera, read back and scaled to w x h. */
        Bitmap capture(int w, int h, boolean withClothes) {
            AvatarCamera shot = new AvatarCamera(0, 0, 1.0f, AvatarTypes.CameraMode.CAPTURE);
            // The frame uses the surface's size and is scaled to w x h after reading.
            shot.setViewport(width, height);
            drawFrame(shot.getModelMatrix(), withClothes);
            ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            pixels.position(0);
            frame.copyPixelsFromBuffer(pixels);
            Bitmap scaled = Bitmap.createScaledBitmap(frame, w, h, true);
            // createScaledBitmap can return frame itself when the size already matches, so frame
            // is recycled only when a new bitmap came back.
            if (scaled != frame) frame.recycle();
            return scaled;
        }
    }

    /** The renderer, for driving it where no surface exists. */
    AvatarRenderer getRenderer() {
        return renderer;
    }
}
