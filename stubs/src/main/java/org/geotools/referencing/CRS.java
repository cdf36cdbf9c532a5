package org.geotools.referencing;

import org.apache.sis.metadata.iso.citation.Citations;
import org.apache.sis.referencing.IdentifiedObjects;
import org.apache.sis.referencing.factory.IdentifiedObjectFinder;
import org.opengis.metadata.Identifier;
import org.opengis.referencing.IdentifiedObject;
import org.opengis.referencing.NoSuchAuthorityCodeException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.util.FactoryException;

/**
 * Stand-in for GeoTools' {@code CRS} utilities: reference systems by code and EPSG codes of reference systems,
 * handed on to Apache SIS and its EPSG data.
 */
public final class CRS {

    private CRS() {
    }

    /**
     * The reference system of a code such as {@code EPSG:2193} or {@code AUTO2:42001,1,174,-41}, with the axis order
     * that its authority gives.
     */
    public static CoordinateReferenceSystem decode(String code) throws NoSuchAuthorityCodeException, FactoryException {
        return org.apache.sis.referencing.CRS.forCode(code);
    }

    /**
     * The EPSG code of the reference system, or null if it has none: the one it is identified by, else that of the EPSG
     * system that it is in another axis order (such as longitude first), or with a full scan the one of the EPSG
     * system that it equals, axis order included.
     */
    public static Integer lookupEpsgCode(CoordinateReferenceSystem crs, boolean fullScan) throws FactoryException {
        if (fullScan) {
            return IdentifiedObjects.lookupEPSG(crs);
        }
        Identifier identifier = IdentifiedObjects.getIdentifier(crs, Citations.EPSG);
        if (identifier == null) {
            IdentifiedObjectFinder finder = IdentifiedObjects.newFinder("EPSG");
            finder.setIgnoringAxes(true);
            IdentifiedObject found = finder.findSingleton(crs);
            identifier = found == null ? null : IdentifiedObjects.getIdentifier(found, Citations.EPSG);
        }
        return identifier == null ? null : Integer.valueOf(identifier.getCode());
    }
}
