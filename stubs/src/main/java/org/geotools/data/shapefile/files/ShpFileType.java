package org.geotools.data.shapefile.files;

/**
 * Stand-in for GeoTools' {@code ShpFileType}: the files of a shapefile, by extension.
 */
public enum ShpFileType {
    SHP, SHX, DBF, PRJ, CPG;

    public final String extension = name().toLowerCase();
}
