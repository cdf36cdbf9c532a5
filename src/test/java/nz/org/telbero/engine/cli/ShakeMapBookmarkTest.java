/*
 * Runs pipeline models through the MainTest command line harness against a project folder that
 * holds a ShakeMap HDF5 fixture, a CSV of three points and a usgs plugin entry, then reads the
 * saved pga.csv. run writes the model and a project.ini whose pga bookmark uses the usgs-shakemap
 * format, with an optional percentile line. pga requires a successful run and returns the values
 * sampled at points a and b.
 */
package nz.org.telbero.engine.cli;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.closeTo;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nz.org.telbero.hdf5.H5Fixtures;

/**
 * A ShakeMap file (see fixtures.py: ln PGA means 0.1 to 1.2 by 0.1 over 3 rows of 4 one degree cells, standard
 * deviation 0.5, 0 in the south east cell) as a {@code usgs-shakemap} bookmark, through {@link Main}.
 */
public class ShakeMapBookmarkTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	final MainTest cli = new MainTest();
	Path dir;

	@Before
	public void setUp() throws Exception {
		// The harness reads the rule's folder during setUp, so the folder has to be handed over
		// first.
		cli.tmp = tmp;
		cli.setUp();
		dir = cli.projectFolder();
		cli.write(cli.appHome.resolve("plugins/usgs/plugin.properties"), "id=usgs\nclass=nz.org.telbero.usgs.UsgsPlugin\n");
		H5Fixtures.write("shakemap", dir.resolve("shake_result.hdf"));
		// Point out lies outside the ShakeMap's cells, so its value is left empty in the output.
		cli.write(dir.resolve("points.csv"), "name,lat,lon\na,-42.5,172.5\nb,-43.5,173.5\nout,-40,172\n");
	}

	int run(String location, String percentile) throws IOException {
		cli.write(dir.resolve("m.txt"), "input(relation: 'points') -> select({name, "
				+ "pga: sample_one(create_point(float(lat), float(lon), 'EPSG:4326'), bookmark('pga'))}) -> save(name: 'pga')");
		// percentile is spliced into the pga section as whole lines, so it must be empty or end
		// with a newline.
		Path project = cli.write(dir.resolve("project.ini"), "[bookmark pga]\nlocation = " + location
				+ "\nformat = usgs-shakemap\n" + percentile + "[bookmark points]\nlocation = points.csv\n"
				+ "[model m]\nframework = pipeline\nlocation = m.txt\n");
		return cli.run("-P", project.toString(), "model", "run", "m", "-o", dir + "/out");
	}

	double[] pga(String percentile) throws IOException {
		assertThat(run("shake_result.hdf", percentile), equalTo(0));
		List<String> lines = Files.readAllLines(dir.resolve("out/pga.csv"));
		// Row 0 is the header, and rows 1 to 3 follow the CSV's order a, b, out.
		assertThat(lines.get(3), equalTo("out,"));
		return new double[] {Double.parseDouble(lines.get(1).split(",")[1]),
				Double.parseDouble(lines.get(2).split(",")[1])};
	}

	@Test
	public void samplesGiveTheCellsMedianOrPercentile() throws IOException {
		// a is in row 1 (from the north) and column 2: mean ln 0.7; b in the south east cell, with no spread
		double[] median = pga("");
		assertThat(median[0], closeTo(0.7, 1e-9));
		assertThat(median[1], closeTo(1.2, 1e-9));
		// exp(ln 0.7 + 0.5 * 0.9944578832), the standard normal's 84th percentile
		double[] p84 = pga("percentile = 84\n");
		// 0.7 × exp(0.49723) = 0.7 × 1.64416 ≈ 1.15091.
		assertThat(p84[0], closeTo(1.1509112, 1e-6));
		assertThat(p84[1], closeTo(1.2, 1e-9));
	}

	@Test
	public void aFileThatIsNotHdf5OrAPercentileOf100IsAProblem() throws IOException {
		cli.write(dir.resolve("notes.hdf"), "name,lat\n");
		assertThat(run("notes.hdf", ""), equalTo(1));
		assertThat(cli.err, containsString("The ShakeMap file " + dir.resolve("notes.hdf") + " could not be read\n"
				+ "          " + dir.resolve("notes.hdf") + ": Not an HDF5 file"));

		assertThat(run("shake_result.hdf", "percentile = 100\n"), equalTo(1));
		// The percentile must be at least 1 and below 100, so 100 fails the run with status 1.
		assertThat(cli.err, containsString("percentile must be within [1.0..100.0), but is 100"));
	}
}
