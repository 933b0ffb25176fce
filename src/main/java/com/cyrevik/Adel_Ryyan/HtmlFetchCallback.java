package com.cyrevik.Adel_Ryyan;

/**
 * Receives the figures of a live stream's status page from HtmlFetchTask.
 */
public interface HtmlFetchCallback extends AudioInfoCallback {
}
