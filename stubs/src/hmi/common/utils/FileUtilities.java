/*
 * Replacement of the maker's common library (hmi.common): file name helpers.
 */
package hmi.common.utils;

import java.io.File;

public final class FileUtilities {

    private FileUtilities() {
    }

    /**
     * @return <code>true</code> if the file name of the path has a type part (an extension)
     */
    public static boolean hasTypepart(String path) {
        String name = new File(path).getName();
        return name.lastIndexOf('.') > 0;
    }
}
