/*
 * Maps a file-scheme location to a directory and gives, for each output a step saves, a sink that
 * writes one file there. create makes the directory and any missing parents before any container
 * exists. The container resolves each output's file name and refuses to overwrite unless replacing
 * is allowed. It then writes to a temporary file in the run's temp directory and hands that file,
 * with the request naming the final file, to a FileCreateHandle that the format's writer and a
 * SaveSink wrap.
 */
package nz.org.telbero.engine.output;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import nz.org.telbero.engine.FileProblems;
import nz.org.telbero.engine.pipeline.ExecutionContext;
import nz.org.telbero.engine.pipeline.RealizedPipeline;
import nz.org.telbero.engine.pipeline.Sink;
import nz.org.telbero.engine.pipeline.sink.SaveSink;
import nz.org.telbero.engine.resource.CreateRequest;
import nz.org.telbero.engine.resource.FileCreateHandle;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * Stores outputs as files in a directory, named by the output and the format's extension (CSV when no format is
 * given).  A file is written aside and moved into the directory when its output is complete.
 */
public class FileSystemPipelineOutputStore implements PipelineOutputStore {

    /**
     * Used when a sink's parameters name no format.
     */
    static final Format DEFAULT_FORMAT = new CsvFormat();

    @Override
    public String getId() {
        return "file";
    }

    @Override
    public PipelineOutputOptions newOutputOptions(String reference) {
        return new PipelineOutputOptions(reference);
    }

    @Override
    public int isApplicable(URI outputLocation) {
        // Any file URI scores 1, so a store scoring higher for the same location wins, such as the
        // GeoPackage store, which scores 10 for a .gpkg path.
        return "file".equals(outputLocation.getScheme()) ? 1 : 0;
    }

    @Override
    public ResultOrProblems<PipelineOutputContainer> create(URI outputLocation, RealizedPipeline pipeline,
            PipelineOutputOptions options) {
        Path directory = Paths.get(outputLocation);
        try {
            // Succeeds when the directory already exists; a failure, such as a file in the way,
            // becomes a cantWriteTo problem with the exception attached.
            Files.createDirectories(directory);
        } catch (IOException e) {
            return ResultOrProblems.failed(FileProblems.get().cantWriteTo(directory).withChildren(Problems.caught(e)));
        }
        return ResultOrProblems.of(new Container(pipeline, options, directory));
    }

    static class Container extends BasePipelineOutputContainer {

        private final Path directory;

        Container(RealizedPipeline pipeline, PipelineOutputOptions options, Path directory) {
            super(pipeline, options);
            this.directory = directory;
        }

        @Override
        protected ResultOrProblems<Sink> createSink(SinkParameters parameters) {
            Format format = parameters.getFormat().orElse(DEFAULT_FORMAT);
            Optional<WriterConstructor> constructor = format.getWriterConstructor();
            if (constructor.isEmpty()) {
                return ResultOrProblems.failed(OutputProblems.get().formatNotWritable(format.getId()));
            }
            // For example an output named roads in the geojson format becomes roads.geojson inside
            // the directory.
            String fileName = parameters.getName() + "." + format.getExtension();
            Path target = directory.resolve(fileName);
            // Checked before any temporary file is made, so a refused output leaves nothing
            // behind; with replace set the check is skipped and the flag travels on in the
            // CreateRequest.
            if (Files.exists(target) && !options.isReplace()) {
                return ResultOrProblems.failed(OutputProblems.get().outputExists(target.toUri()));
            }
            ExecutionContext context = pipeline.getContext();
            FileCreateHandle handle;
            try {
                // The temporary file takes the output's name as prefix and the format's extension
                // as suffix.
                File file = Files.createTempFile(context.getTempDirectory(), parameters.getName(), "." + format.getExtension())
                        .toFile();
                handle = new FileCreateHandle(
                        new CreateRequest(directory.toUri(), fileName, format.getMediaType(), options.isReplace()), file);
            } catch (IOException e) {
                return ResultOrProblems.failed(Problems.caught(e));
            }
            return constructor.get().newWriter(context, parameters.getType(), handle, Optional.empty())
                    .map(SaveSink::new);
        }

        @Override
        public void close() {
            // each output is stored when its sink finishes: nothing is left to do
        }
    }
}
