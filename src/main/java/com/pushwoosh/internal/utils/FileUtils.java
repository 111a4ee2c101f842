/*
 * Reads a whole file into memory as one string.
 */
package com.pushwoosh.internal.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtils {

    /**
     * @return the file's text, read as UTF-8
     */
    public static String readFile(File file) throws IOException {
        // Throws IOException when the file is missing or unreadable.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
