/*
 * Stand-in for the outside ad service's settings: only the banner size that the screens name.
 */
package com.mivorio.dev746621.app1059582;

public final class AdSettings {
    private AdSettings() {
    }

    public enum AdSize {
        DEFAULT
    }
}
