package com.mivorio.dev746621.app1059582;

/**
 * A podcast screen like Audio617194, whose fields and dialogs its track-info helpers
 * (Audio617193_StreamInfoCallback, Audio617193_FileInfoCallback, Audio617193_NoAssetRunnable and
 * Audio617193_NoPendingItemRunnable) fill.
 */
public class Audio617193 extends Audio617194 {
}
