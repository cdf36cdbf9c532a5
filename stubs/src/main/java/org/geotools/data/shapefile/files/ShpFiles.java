package org.geotools.data.shapefile.files;

import java.io.File;

/**
 * Stand-in for GeoTools' {@code ShpFiles}: the files of a shapefile, named as its .shp file is, but for their
 * extensions.
 */
public class ShpFiles {

    private final String base;

    public ShpFiles(File shpFile) {
        String path = shpFile.getPath();
        this.base = path.toLowerCase().endsWith(".shp") ? path.substring(0, path.length() - 4) : path;
    }

    public File get(ShpFileType type) {
        return new File(base + "." + type.extension);
    }

    /**
     * The file of the type, to write aside and then put in place.
     */
    public StorageFile getStorageFile(ShpFileType type) {
        return new StorageFile(get(type));
    }
}
