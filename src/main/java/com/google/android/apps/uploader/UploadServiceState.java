package com.google.android.apps.uploader;

/**
 * An enumeration for the different modes the {@link UploadService} can be in.
 */
public enum UploadServiceState { NEW, THREAD_INITIALIZED, UPLOADING_N_OF_M, RETRYING_IN_XX, CANCELLED, FAILED, THREAD_COMPLETE }
