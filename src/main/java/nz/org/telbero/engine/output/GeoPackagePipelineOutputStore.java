package nz.org.telbero.engine.output;

import java.io.File;
import java.net.URI;

import nz.org.telbero.engine.defaults.data.jdbc.GeoPackageOutputStore;
import nz.org.telbero.engine.pipeline.RealizedPipeline;
import nz.org.telbero.engine.pipeline.Sink;
import nz.org.telbero.engine.pipeline.sink.SaveSink;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * Stores outputs as tables of a GeoPackage file (a location ending {@code .gpkg}), named by the outputs; the format
 * of an output is not used.
 */
public class GeoPackagePipelineOutputStore implements PipelineOutputStore {

    @Override
    public String getId() {
        return "geopackage";
    }

    @Override
    public PipelineOutputOptions newOutputOptions(String reference) {
        return new PipelineOutputOptions(reference);
    }

    @Override
    public int isApplicable(URI outputLocation) {
        return "file".equals(outputLocation.getScheme()) && outputLocation.getPath().endsWith(".gpkg") ? 10 : 0;
    }

    @Override
    public ResultOrProblems<PipelineOutputContainer> create(URI outputLocation, RealizedPipeline pipeline,
            PipelineOutputOptions options) {
        File file = new File(outputLocation);
        return ResultOrProblems.of(new BasePipelineOutputContainer(pipeline, options) {
            @Override
            protected ResultOrProblems<Sink> createSink(SinkParameters parameters) {
                return GeoPackageOutputStore.writerFor(file, parameters.getType(), parameters.getName(), options.isReplace())
                        .map(SaveSink::new);
            }

            @Override
            public void close() {
                // each table's store is closed when its sink finishes
            }
        });
    }
}
