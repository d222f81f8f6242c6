package net.torlelix.fitting.callback;

import net.torlelix.AppUtils;

/**
 * What the fitting view reports back to the fitting activity. Every call comes on the main
 * thread.
 */
public interface FittingCallback {

    /** A change of the avatar was accepted and runs on the GL thread. */
    void OnStartAsyncWork();

    /** The change has ended; the activity runs onAfterGL (it may be null). */
    void OnFinishAsyncWork(Runnable onAfterGL);

    /** Result of createCustomFace: resultCode -1 when the custom face was made. */
    void OnResultCustomFace(AppUtils.TaskResult taskResult);

    void OnOneClick();

    void OnDoubleClick();

    /** The cloth ids the avatar now wears. */
    void OnClothChange(int[] CurrentItems);

    /** A change failed: resultCode says why, extra holds the item or path concerned. */
    void OnOccurError(AppUtils.TaskResult taskResult);
}
