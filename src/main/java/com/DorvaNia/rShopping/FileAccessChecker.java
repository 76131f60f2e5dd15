package com.DorvaNia.rShopping;

import java.io.File;

/**
 * Utility for checking file and directory accessibility.
 */
abstract class FileAccessChecker {

    /**
     * Checks if a file or directory is accessible with the specified permissions.
     * <p>
     * Verifies that the path exists and is readable, matches the expected type (file or
     * directory), and optionally is writable. For files, also checks that the size
     * is greater than zero.
     * </p>
     *
     * @param file      the file system path to check
     * @param writable  {@code true} if write permission is required, {@code false} otherwise
     * @param directory {@code true} to check if path is a directory, {@code false} for a file
     * @return {@code true} if the file/directory is accessible with the required permissions,
     * {@code false} otherwise
     */
    static boolean canAccessFile(File file, boolean writable, boolean directory) {
        // The checks short-circuit in order, so a missing path never reaches the type or size
        // checks. An empty file fails even when readable; directories skip the size check.
        return file.exists()
                && file.canRead()
                && file.isDirectory() == directory
                && (directory || file.length() > 0)
                && (!writable || file.canWrite());
    }
}
