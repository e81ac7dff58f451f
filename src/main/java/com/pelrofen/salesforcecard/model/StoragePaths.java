/*
 * Builds per-user folder paths under an sfcard directory inside a given base path and writes JPEG
 * previews there. prepareUserDirs must run before getDataDir and getPreviewDir, which stay null
 * until then and afterwards point to the last user prepared. getUserDataDir and getUserPreviewDir
 * build the same paths for any id without creating anything.
 */
package com.pelrofen.salesforcecard.model;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

public class StoragePaths {
    private String rootDir;
    private String dataDir;
    private String previewDir;

    public StoragePaths(String path) {
        rootDir = path + File.separator + "sfcard";
    }

    public void prepareUserDirs(long id) {
        // For id 42 this gives <root>/user42/preview and <root>/user42/data. mkdirs also creates
        // the sfcard directory itself on first use.
        String dirName = "user" + String.valueOf(id);
        previewDir = rootDir + File.separator + dirName + File.separator + "preview";
        dataDir = rootDir + File.separator + dirName + File.separator + "data";
        File folder = new File(previewDir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        folder = new File(dataDir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

    public String getDataDir() {
        return dataDir;
    }

    public String getPreviewDir() {
        return previewDir;
    }

    public String getUserDataDir(long user) {
        return rootDir
                + File.separator
                + "user" + user
                + File.separator
                + "data";
    }

    public String getUserPreviewDir(long id) {
        return rootDir
                + File.separator
                + "user" + id
                + File.separator
                + "preview";
    }

    public String savePreviewImage(Bitmap bm) {
        try {
            // Every call writes to the same fixed file at the sfcard root and replaces the
            // previous preview. The JPEG is saved at quality 100, and null is returned on any
            // error.
            String fullName = rootDir + File.separator + "preview_detect" + ".jpg";
            File file = new File(fullName);
            FileOutputStream fos = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            return fullName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
