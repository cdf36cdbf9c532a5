/*
 * Builds a coverage of ShakeMap PGA values for a bookmark in the usgs-shakemap format. build
 * checks the percentile, then opens the bookmarked HDF5 file. While the file is open, it reads the
 * extent and the percentile grid through UsgsShakeMapConverter and wraps them in a
 * DatasetCoverage. Failures after the range check are grouped under a bad-ShakeMap problem for
 * that path.
 */
package nz.org.telbero.usgs;

import com.google.common.collect.Range;

import hdf.hdf5lib.exceptions.HDF5Exception;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.problem.ProblemException;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.engine.bind.ParameterField;
import nz.org.telbero.engine.coverage.TypedCoverage;
import nz.org.telbero.engine.data.BaseBookmarkResolver;
import nz.org.telbero.engine.data.BookmarkParameters;
import nz.org.telbero.engine.data.coverage.Dataset2D;
import nz.org.telbero.engine.data.coverage.DatasetCoverage;
import nz.org.telbero.engine.problem.GeneralProblems;
import nz.org.telbero.hdf5.H5File;

import org.geotools.geometry.jts.ReferencedEnvelope;

public class UsgsShakeMapResolver extends BaseBookmarkResolver<UsgsShakeMapResolver.Params> {

	public UsgsShakeMapResolver(Engine engine) {
		super(engine);
	}

	/**
	 * The percentile parameter defaults to 50, which yields the median grid, that is exp of each
	 * mean.
	 */
	public static class Params extends BookmarkParameters {
		@ParameterField
		public float percentile = 50f;

		@Override
		public Class<?> getDataType() {
			return TypedCoverage.class;
		}
	}

	@Override
	public Set<String> getFormats() {
		return Collections.singleton("usgs-shakemap");
	}

	@Override
	protected Map<String, String> getExtensionsToFormats() {
		return Collections.emptyMap();
	}

	@Override
	protected ResultOrProblems<? extends Object> build(Params parameters) {
		Path hdf5 = getBookmarkedPath(parameters);

		// Checked before the file is opened. The bounds are 1 and below 100, so neither probability 0
		// nor 1, whose quantiles are infinite, is requested.
		Range<Float> range = Range.closedOpen(1f, 100f);
		if (!range.contains(parameters.percentile)) {
			return ResultOrProblems.failed(GeneralProblems.get().valueOutOfRange("percentile", parameters.percentile,
					range));
		}
		return ProblemException.catching(() -> {
			// The file is closed when this block ends, so every read through the converter has to
			// happen inside it.
			try (H5File file = new H5File(hdf5)) {
				UsgsShakeMapConverter shakemapConverter = new UsgsShakeMapConverter(file);
				ReferencedEnvelope sourceExtent = shakemapConverter.getPgaExtent().getOrThrow();
				Dataset2D pgaData = shakemapConverter.getPgaData(parameters.percentile).getOrThrow();

				// The grid values are treated as starting from the north-west corner of the
				// extent.
				DatasetCoverage.GridStartPoint dataStartsAt = DatasetCoverage.GridStartPoint.NORTH_WEST_CORNER;
				return new DatasetCoverage(sourceExtent, pgaData, dataStartsAt,
						parameters.getProject().getSridSet());
			} catch (HDF5Exception e) {
				// HDF5 library exceptions become ProblemExceptions, so catching returns them as a
				// failed result.
				throw new ProblemException(Problems.caught(e));
			}
		}).composeProblems(UsgsProblems.get().badShakemap(hdf5));
	}

}
