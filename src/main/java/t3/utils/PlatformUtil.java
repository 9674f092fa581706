/*
 * Answers which operating system runs the program, each check reading a constant that Apache
 * Commons Lang computes from system properties.
 */
package t3.utils;

import org.apache.commons.lang3.SystemUtils;

/**
 * Tells which operating system the program runs on.
 */
public final class PlatformUtil {

    private PlatformUtil() {
    }

    public static boolean isLinux() {
        return SystemUtils.IS_OS_LINUX;
    }

    public static boolean isMac() {
        return SystemUtils.IS_OS_MAC;
    }

    public static boolean isWindows() {
        return SystemUtils.IS_OS_WINDOWS;
    }
}
