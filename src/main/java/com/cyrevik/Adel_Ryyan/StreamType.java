package com.cyrevik.Adel_Ryyan;

/**
 * Whether remote tracks are streamed or downloaded first.
 */
public enum StreamType {
    STREAM,
    DOWNLOAD
}
