/*
 * Describes the GeoJSON output format and builds its writers: options are always empty, and the
 * writer constructor ignores the options it is given, passing only the tuple type, the project's
 * SRID set and the handle to newWriter.
 */
package nz.org.telbero.engine.output;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import nz.org.telbero.engine.SRIDSet;
import nz.org.telbero.engine.bind.BindingContext;
import nz.org.telbero.engine.resource.CreateHandle;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * A GeoJSON FeatureCollection, written by {@link GeoJSONWriter}: the first geometry in WGS 84 longitude and latitude,
 * the other members as properties.
 */
public class GeoJSONFormat implements Format {

    @Override
    public String getId() {
        return "geojson";
    }

    @Override
    public String getExtension() {
        return "geojson";
    }

    @Override
    public String getMediaType() {
        return "application/geo+json";
    }

    @Override
    public Set<Characteristics> getCharacteristics() {
        // Streamable, where the GeoTIFF format declares no characteristics at all.
        return EnumSet.of(Characteristics.STREAMABLE);
    }

    @Override
    public ResultOrProblems<? extends FormatOptions> buildOptions(Map<String, List<?>> arguments,
            BindingContext context, Struct optionsFromArgs) {
        return ResultOrProblems.of(new FormatOptions());
    }

    @Override
    public Optional<WriterConstructor> getWriterConstructor() {
        return Optional.of((context, type, handle, options) ->
                ResultOrProblems.of(newWriter(type, context.getProject().getSridSet(), handle)));
    }

    /**
     * The hook a subclass overrides to keep everything else here with another writer; KmlFormat
     * returns a KmlWriter.
     */
    protected FeatureWriter newWriter(Struct type, SRIDSet sridSet, CreateHandle handle) {
        return new GeoJSONWriter(type, sridSet, handle);
    }
}
