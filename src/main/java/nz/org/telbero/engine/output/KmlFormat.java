package nz.org.telbero.engine.output;

import nz.org.telbero.engine.SRIDSet;
import nz.org.telbero.engine.resource.CreateHandle;
import nz.org.telbero.engine.types.Struct;

/**
 * A KML Document, written by {@link KmlWriter}: a Placemark for each tuple with its first geometry in WGS 84
 * longitude and latitude, and its other members as ExtendedData.
 */
public class KmlFormat extends GeoJSONFormat {

    @Override
    public String getId() {
        return "kml";
    }

    @Override
    public String getExtension() {
        return "kml";
    }

    @Override
    public String getMediaType() {
        return "application/vnd.google-earth.kml+xml";
    }

    @Override
    protected FeatureWriter newWriter(Struct type, SRIDSet sridSet, CreateHandle handle) {
        return new KmlWriter(type, sridSet, handle);
    }
}
