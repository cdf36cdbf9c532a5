package nz.org.telbero.engine.output;

/**
 * Shapefiles under the format id {@code shapefile-geotools}: the same output as {@link ShapefileFormat}.
 */
public class ShapefileGeotoolsFormat extends ShapefileFormat {

    @Override
    public String getId() {
        return "shapefile-geotools";
    }
}
