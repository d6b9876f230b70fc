package com.ixlerel.dev7665.app175074;

/**
 * Reads the tags of an asset file, executed with its AssetFileDescriptor.
 */
public class AssetInfoTask extends StreamInfoTask {
    /**
     * Hands the callback to StreamInfoTask unchanged.
     */
    public AssetInfoTask(TaskCallback callback) {
        super(callback);
    }
}
