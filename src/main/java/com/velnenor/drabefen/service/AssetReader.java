package com.velnenor.drabefen.service;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * AssetReader is a helper class for reading assets from the application package.
 */
public final class AssetReader {

    /**
     * Collects a list of files from the asset directory with the chosen file extension.
     *
     * @param context The context used to access the assets folder of the application
     * @param endsWith The file extension that will be matched against all entries in the asset
     *            directory
     * @return The list of found files.
     * @throws IOException Thrown if files can't be accessed.
     */
    public static ArrayList getAssetFileList(Context context, String endsWith) throws IOException {
        // Returns a raw list of String file names. It is empty when nothing matches.
        ArrayList formats = new ArrayList();

        // Only the top level of the assets folder is listed, so files in subdirectories are never
        // matched.
        String[] allFiles = context.getResources().getAssets().list("");
        for (int i = 0; i < allFiles.length; i++) {
            // This is a plain suffix match. An empty endsWith matches every entry.
            if (allFiles[i].endsWith(endsWith))
                formats.add(allFiles[i]);
        }
        return formats;
    }

    /**
     * Opens a stream to a file in the assets directory.
     *
     * @param context the context
     * @param declaredFileName the declared file name
     * @return the InputStream
     * @throws IOException Throw if asset cannot be fetched.
     */
    public static InputStream getInputStream(Context context, String declaredFileName)
            throws IOException {
        // The caller owns the returned stream and must close it.
        InputStream stream = context.getResources().getAssets().open(declaredFileName);
        return stream;
    }
}
