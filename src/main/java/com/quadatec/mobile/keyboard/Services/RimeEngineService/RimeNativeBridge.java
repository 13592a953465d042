/*
 * Wraps the JNI entry points of the native librime_jni library behind one shared instance. A
 * static initializer tries once to load the library and records the outcome in a static flag.
 * Every public method except isLoaded checks that flag. When it is set, the method forwards to the
 * matching private native method. Otherwise it returns a neutral default (an empty array, an empty
 * string, false, 0L or -1) or does nothing, so callers never hit UnsatisfiedLinkError.
 * Session-specific calls take a long id, the type createSession returns.
 */
package com.quadatec.mobile.keyboard.Services.RimeEngineService;

import android.util.Log;

public final class RimeNativeBridge {

    private static final String TAG = "RimeNativeBridge";

    /**
     * Created eagerly; the instance holds no fields of its own, as the load flag is static.
     */
    public static final RimeNativeBridge INSTANCE = new RimeNativeBridge();

    /**
     * Static fields initialise in source order, so this false is assigned before the static block
     * runs. Moving the block above this declaration would let this initializer reset a successful
     * load to false.
     */
    private static boolean loaded = false;

    private RimeNativeBridge() {
        // Singleton: private constructor
    }

    static {
        try {
            // System.loadLibrary adds the lib prefix and .so suffix, so the file looked up is
            // liblibrime_jni.so.
            System.loadLibrary("librime_jni");
            loaded = true;
            Log.i(TAG, "librime_jni loaded");
        } catch (Throwable t) {
            loaded = false;
            Log.w(TAG, "librime_jni not loaded: " + t.getMessage());
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    // region JNI methods

    private native boolean nativeApplyWorkspaceChanges();
    /**
     * Each native method links to a C symbol derived from this package, class and method name
     * unless the library registers it itself. Renaming or moving any of them therefore needs a
     * matching native change.
     */
    private native void nativeClearComposition(long sessionId);
    private native boolean nativeCommitComposition(long sessionId);
    private native long nativeCreateSession();
    private native void nativeDestroySession(long sessionId);
    private native void nativeFinalize();

    private native String[] nativeGetCandidateComments(long sessionId, int count);
    private native String[] nativeGetCandidateCommentsFromIndex(long sessionId, int start, int count);
    private native String[] nativeGetCandidates(long sessionId, int count);
    private native String[] nativeGetCandidatesFromIndex(long sessionId, int start, int count);

    private native String nativeGetCommitText(long sessionId);
    private native String nativeGetComposerConfirmed(long sessionId);
    private native String nativeGetComposerSplits(long sessionId);
    private native String nativeGetCompositionText(long sessionId);
    private native int nativeGetHighlightedCandidateIndex(long sessionId);
    private native String nativeGetInput(long sessionId);
    private native String nativeGetPreeditText(long sessionId);
    private native String nativeGetSchemaId(long sessionId);
    private native String nativeGetSchemaName(long sessionId);

    private native boolean nativeInitialize(String sharedDir, String userDir, boolean fullCheck);
    private native boolean nativeIsAsciiMode(long sessionId);
    private native boolean nativeIsComposing(long sessionId);
    private native boolean nativeIsDisabled(long sessionId);
    private native boolean nativeIsLuaModuleAvailable();

    private native String[] nativeListSchemaIds();
    private native String[] nativeListSchemaNames();

    private native boolean nativeProcessKey(long sessionId, int keyCode, int mask);
    private native boolean nativeSelectCandidate(long sessionId, int index);
    private native boolean nativeSelectSchema(long sessionId, String schemaId);
    private native boolean nativeSetInput(long sessionId, String text);
    private native void nativeSetProperty(long sessionId, String key, String value);

    // endregion JNI methods

    // region Public API

    public String[] listSchemaIds() {
        // Without the library an empty array is returned rather than null; the native result
        // itself is passed back unchecked.
        if (!loaded) return new String[0];
        return nativeListSchemaIds();
    }

    public String[] listSchemaNames() {
        if (!loaded) return new String[0];
        return nativeListSchemaNames();
    }

    public boolean selectSchema(long sessionId, String schemaId) {
        if (!loaded) return false;
        return nativeSelectSchema(sessionId, schemaId);
    }

    public boolean processKey(long sessionId, int keyCode, int mask) {
        if (!loaded) return false;
        return nativeProcessKey(sessionId, keyCode, mask);
    }

    public boolean selectCandidate(long sessionId, int index) {
        if (!loaded) return false;
        return nativeSelectCandidate(sessionId, index);
    }

    public boolean setInput(long sessionId, String input) {
        if (!loaded) return false;
        return nativeSetInput(sessionId, input);
    }

    public void setProperty(long sessionId, String name, String value) {
        if (!loaded) return;
        nativeSetProperty(sessionId, name, value);
    }

    public boolean applyWorkspaceChanges() {
        if (!loaded) return false;
        return nativeApplyWorkspaceChanges();
    }

    public void clearComposition(long sessionId) {
        if (!loaded) return;
        nativeClearComposition(sessionId);
    }

    public boolean commitComposition(long sessionId) {
        if (!loaded) return false;
        return nativeCommitComposition(sessionId);
    }

    public long createSession() {
        // 0L stands for no session without the library. Passing it back to other methods then
        // never reaches native code, because they return first.
        if (!loaded) return 0L;
        return nativeCreateSession();
    }

    public void destroySession(long sessionId) {
        if (!loaded) return;
        nativeDestroySession(sessionId);
    }

    public void release() {
        // The Java flag stays true after nativeFinalize, so later calls still reach native code.
        if (!loaded) return;
        nativeFinalize();
    }

    public String[] getCandidateComments(long sessionId, int count) {
        if (!loaded) return new String[0];
        return nativeGetCandidateComments(sessionId, count);
    }

    public String[] getCandidateCommentsFromIndex(long sessionId, int startIndex, int count) {
        if (!loaded) return new String[0];
        return nativeGetCandidateCommentsFromIndex(sessionId, startIndex, count);
    }

    public String[] getCandidates(long sessionId, int count) {
        if (!loaded) return new String[0];
        return nativeGetCandidates(sessionId, count);
    }

    public String[] getCandidatesFromIndex(long sessionId, int startIndex, int count) {
        if (!loaded) return new String[0];
        return nativeGetCandidatesFromIndex(sessionId, startIndex, count);
    }

    public String getCommitText(long sessionId) {
        // The empty-string default covers only the unloaded case; no null check is made on the
        // native result.
        if (!loaded) return "";
        return nativeGetCommitText(sessionId);
    }

    public String getComposerConfirmed(long sessionId) {
        if (!loaded) return "";
        return nativeGetComposerConfirmed(sessionId);
    }

    public String getComposerSplits(long sessionId) {
        if (!loaded) return "";
        return nativeGetComposerSplits(sessionId);
    }

    public String getCompositionText(long sessionId) {
        if (!loaded) return "";
        return nativeGetCompositionText(sessionId);
    }

    public int getHighlightedCandidateIndex(long sessionId) {
        // -1 is the unloaded default because 0 is a valid candidate index.
        if (!loaded) return -1;
        return nativeGetHighlightedCandidateIndex(sessionId);
    }

    public String getInput(long sessionId) {
        if (!loaded) return "";
        return nativeGetInput(sessionId);
    }

    public String getPreeditText(long sessionId) {
        if (!loaded) return "";
        return nativeGetPreeditText(sessionId);
    }

    public String getSchemaId(long sessionId) {
        if (!loaded) return "";
        return nativeGetSchemaId(sessionId);
    }

    public String getSchemaName(long sessionId) {
        if (!loaded) return "";
        return nativeGetSchemaName(sessionId);
    }

    public boolean initialize(String sharedDataDir, String userDataDir, boolean fullCheck) {
        // Returns false without passing the directories anywhere when the library failed to load.
        if (!loaded) return false;
        return nativeInitialize(sharedDataDir, userDataDir, fullCheck);
    }

    public boolean isAsciiMode(long sessionId) {
        if (!loaded) return false;
        return nativeIsAsciiMode(sessionId);
    }

    public boolean isComposing(long sessionId) {
        if (!loaded) return false;
        return nativeIsComposing(sessionId);
    }

    public boolean isDisabled(long sessionId) {
        if (!loaded) return false;
        return nativeIsDisabled(sessionId);
    }

    public boolean isLuaModuleAvailable() {
        if (!loaded) return false;
        return nativeIsLuaModuleAvailable();
    }

    // endregion Public API
}
