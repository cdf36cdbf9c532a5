/*
 * Reads peak ground acceleration from an open HDF5 ShakeMap file as a grid of values at the
 * requested percentiles, along with the grid's geographic extent. The mean and standard-deviation
 * datasets at fixed paths are read together. Each cell's value is the mean plus the standard
 * deviation times the standard normal quantile of the percentile, then exponentiated. The caller
 * owns the file, must keep it open while calling, and closes it afterwards.
 */
package nz.org.telbero.usgs;

import hdf.hdf5lib.exceptions.HDF5SymbolTableException;

import nz.org.telbero.problem.ProblemException;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.engine.data.coverage.Dataset2D;
import nz.org.telbero.engine.problem.GeneralProblems;
import nz.org.telbero.hdf5.H5Attribute;
import nz.org.telbero.hdf5.H5Dataset;
import nz.org.telbero.hdf5.H5DatasetPath;
import nz.org.telbero.hdf5.H5File;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class UsgsShakeMapConverter {

	/**
	 * Both paths point into the same PGA group, and the std dataset also carries the xmin, xmax,
	 * ymin and ymax attributes read for the extent.
	 */
	private final H5DatasetPath pgaMeanPath = H5DatasetPath
			.parse("/arrays/imts/GREATER_OF_TWO_HORIZONTAL/PGA/mean");
	private final H5DatasetPath pgaStdDevPath = H5DatasetPath
			.parse("/arrays/imts/GREATER_OF_TWO_HORIZONTAL/PGA/std");

	private final H5File file;

	public UsgsShakeMapConverter(H5File hdf5File) {
		this.file = hdf5File;
	}

	/**
	 * Wraps the value in a one-element array, so the result is a single-band dataset.
	 */
	ResultOrProblems<Dataset2D> getPgaData(float percentile) {
		float[] percentiles = new float[1];
		percentiles[0] = percentile;
		return getPgaData(percentiles);
	}

	ResultOrProblems<Dataset2D> getPgaData(float[] percentiles) {
		boolean convertFromLogUnits = true;
		// A ProblemException thrown while reading, such as a size mismatch, comes back as a failed
		// result instead of escaping.
		return ProblemException.catching(() -> getDatasetPercentiles(pgaMeanPath, pgaStdDevPath, percentiles,
				convertFromLogUnits));
	}

	private Dataset2D getDatasetPercentiles(H5DatasetPath meanPath, H5DatasetPath stdDevPath,
			float[] percentiles, boolean convertFromLogUnits) throws ProblemException {
		// Both datasets are closed on exit, including when the size check throws.
		try (H5Dataset meanDataset = file.openDataset(meanPath);
				H5Dataset stdDevDataset = file.openDataset(stdDevPath);) {
			double[] means = meanDataset.getElementsAsDouble();
			double[] stdDevs = stdDevDataset.getElementsAsDouble();

			long[] dimensions = meanDataset.getDataSpace().getExtent();
			// The extent is read as rows then columns: dimensions {2, 3} give height 2 and width
			// 3, so 6 elements are expected.
			int height = (int) dimensions[0];
			int width = (int) dimensions[1];

			// The std dataset's extent is not read; it only has to hold as many elements as the
			// mean grid.
			if (means.length != stdDevs.length || means.length != height * width) {
				throw new ProblemException(UsgsProblems.get().datasetSizeMismatch());
			}

			// One percentile gives a single band, while several give one band per percentile, in
			// the order given.
			if (percentiles.length == 1) {
				double[] values =
						calculateAllPercentiles(means, stdDevs, percentiles[0], convertFromLogUnits);
				return Dataset2D.fromDoubles(width, height, values);
			} else {
				double[][] values = new double[percentiles.length][];
				for (int i = 0; i < percentiles.length; i++) {
					values[i] = calculateAllPercentiles(means, stdDevs, percentiles[i],
							convertFromLogUnits);
				}
				return Dataset2D.fromDoublesArray(width, height, values);
			}
		}
	}

	double[] calculateAllPercentiles(double[] means, double[] stdDevs, float percentile,
			boolean convertFromLogUnits) {
		// The percentile is on a 0-100 scale. For example, 50 becomes probability 0.5, whose
		// standard normal quantile 0 gives the mean.
		double quantile = new NormalDistribution().inverseCumulativeProbability(percentile / 100.f);
		double[] values = new double[means.length];
		for (int i = 0; i < means.length; i++) {
			values[i] = calculatePercentile(means[i], stdDevs[i], quantile);
			if (convertFromLogUnits) {
				// Exponentiating after the offset gives a log-normal percentile: mean 0, std 0.5
				// and percentile 84 give quantile about 0.994, so exp(0.497) ≈ 1.64.
				values[i] = Math.exp(values[i]);
			}
		}
		return values;
	}

	private double calculatePercentile(double mean, double stdDev, double quantile) {
		// mean + std * quantile of the standard normal: a cell with no spread gives its mean.
		return mean + stdDev * quantile;
	}

	public ResultOrProblems<ReferencedEnvelope> getPgaExtent() {
		// Opening a missing dataset throws HDF5SymbolTableException, which is reported as no such
		// object at the std path.
		try (H5Dataset dataset = file.openDataset(pgaStdDevPath)) {
			// These are regular grids in WGS84 (epsg:4326)
			CoordinateReferenceSystem crs = DefaultGeographicCRS.WGS84;
			return ProblemException.catching(() -> {
				// getOrThrow turns a missing or mistyped attribute into a ProblemException, which
				// the enclosing catching call returns as a failed result tagged with the dataset
				// path.
				double xMax = H5Attribute.readValue(dataset, "xmax", Double.class).getOrThrow();
				double xMin = H5Attribute.readValue(dataset, "xmin", Double.class).getOrThrow();
				double yMax = H5Attribute.readValue(dataset, "ymax", Double.class).getOrThrow();
				double yMin = H5Attribute.readValue(dataset, "ymin", Double.class).getOrThrow();
				return new ReferencedEnvelope(xMin, xMax, yMin, yMax, crs);
			}).composeProblems(Problems.foundWith(H5Dataset.class, pgaStdDevPath.getPath()));
		} catch (HDF5SymbolTableException e) {
			return ResultOrProblems.failed(
					GeneralProblems.get().noSuchObjectExists(pgaStdDevPath.getPath(), H5Dataset.class));
		}
	}

}
