package com.mivorio.dev746621.app1059582;

/**
 * A podcast screen like Audio617194, whose fields and dialogs its track-info helpers
 * (Audio617192_StreamInfoCallback, Audio617192_FileInfoCallback, Audio617192_NoAssetRunnable and
 * Audio617192_NoPendingItemRunnable) fill.
 */
public class Audio617192 extends Audio617194 {
}
