package nz.org.telbero.engine.output;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.engine.bind.BindingContext;
import nz.org.telbero.engine.resource.FileCreateHandle;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * ESRI shapefiles, written by {@link ShapefileWriter2} beside the file it is to store: the .shp, .shx, .dbf, .cpg
 * and .prj files of the first geometry and the other attributes.
 */
public class ShapefileFormat implements Format {

    @Override
    public String getId() {
        return "shapefile";
    }

    @Override
    public String getExtension() {
        return "shp";
    }

    @Override
    public String getMediaType() {
        return "application/x-shapefile";
    }

    @Override
    public Set<Characteristics> getCharacteristics() {
        return EnumSet.of(Characteristics.STREAMABLE, Characteristics.MULTIPLE_FILES);
    }

    @Override
    public ResultOrProblems<? extends FormatOptions> buildOptions(Map<String, List<?>> arguments,
            BindingContext context, Struct optionsFromArgs) {
        return ResultOrProblems.of(new FormatOptions());
    }

    @Override
    public Optional<WriterConstructor> getWriterConstructor() {
        return Optional.of((context, type, handle, options) -> {
            try {
                // the files are written in place, so the handle's own file is not used
                handle.getOutputStream().close();
                return ResultOrProblems.of(new ShapefileWriter2(((FileCreateHandle) handle).getTarget().toFile(), type,
                        context.getProject().getSridSet(), context.getProblemSink()));
            } catch (IOException | TelberoException e) {
                return ResultOrProblems.failed(Problems.caught(e));
            }
        });
    }
}
