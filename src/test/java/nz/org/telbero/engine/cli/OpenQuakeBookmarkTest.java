/*
 * Runs the CLI against a project whose bookmarks all point at one OpenQuake HDF5 calculation file,
 * each in a different mode, and checks the CSV files its pipelines save. setUp builds a fresh
 * project folder, registers the oq plugin and writes the HDF5 fixture and a CSV of points. run
 * then writes the project and pipeline and runs model m, and output reads what one save step
 * wrote. The second test checks the errors for a file that is not HDF5 and for a dataset the file
 * lacks.
 */
package nz.org.telbero.engine.cli;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nz.org.telbero.hdf5.H5Fixtures;

/**
 * An OpenQuake calculation file (see fixtures.py) as a bookmark in each mode, through {@link Main} as a user runs it.
 */
public class OpenQuakeBookmarkTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    final MainTest cli = new MainTest();
    Path dir;

    @Before
    public void setUp() throws Exception {
        cli.tmp = tmp;
        cli.setUp();
        dir = cli.projectFolder();
        cli.write(cli.appHome.resolve("plugins/oq/plugin.properties"), "id=oq\nclass=nz.org.telbero.oq.OpenQuakePlugin\n");
        H5Fixtures.write("openquake", dir.resolve("calc_1.hdf5"));
        // The points include one far from any site and one just east of site 0, so the
        // nearest-site sampling gets both hits and a miss.
        cli.write(dir.resolve("points.csv"), "name,lat,lon\nwellington,-41.3,174.8\nchristchurch,-43.5,172.6\n"
                + "nowhere,-30,160\neast,-41.29,174.88\n");
    }

    /**
     * Each call rewrites m.txt and project.ini, adding the points bookmark and model m to the
     * given bookmarks, and returns the exit status; each save step writes one CSV named after it
     * under out.
     */
    int run(String bookmarks, String pipeline) throws IOException {
        cli.write(dir.resolve("m.txt"), pipeline);
        Path project = cli.write(dir.resolve("project.ini"), bookmarks
                + "[bookmark points]\nlocation = points.csv\n[model m]\nframework = pipeline\nlocation = m.txt\n");
        return cli.run("-P", project.toString(), "model", "run", "m", "-o", dir + "/out");
    }

    String output(String name) throws IOException {
        return Files.readString(dir.resolve("out/" + name + ".csv"));
    }

    @Test
    public void eachModeGivesWhatTheFileHolds() throws IOException {
        // site_coverage gives no mode, so it is read in its default mode, which sample_one samples
        // for the nearest site's sid.
        assertThat(run("[bookmark sites]\nlocation = calc_1.hdf5\nmode = relation-site-ids\n"
                + "[bookmark site_coverage]\nlocation = calc_1.hdf5\n"
                + "[bookmark gmv]\nlocation = calc_1.hdf5\nmode = lookup-gmv-by-site\n"
                + "[bookmark events]\nlocation = calc_1.hdf5\nmode = lookup-event-metadata\n",
                "input(relation: 'sites') -> save(name: 'sites')\n"
                + "input(relation: 'points') -> select({name, site: sample_one(create_point(float(lat), float(lon), "
                + "'EPSG:4326'), bookmark('site_coverage')).sid, unknown: lookup(bookmark('gmv'), 7)})"
                + " -> save(name: 'nearest')\n"
                + "input(relation: 'sites') -> select({siteid, motions: lookup(bookmark('gmv'), siteid)}) -> unnest(motions)"
                + " -> select({siteid, eid: motions.eid, gmv: motions.gmv, event: lookup(bookmark('events'), motions.eid)})"
                + " -> save(name: 'motions')\n"), equalTo(0));
        // coordinates are read as floats
        assertThat(output("sites"), equalTo("siteid,location\n0,POINT (-41.290000915527344 174.77999877929688)\n"
                + "1,POINT (-43.529998779296875 172.6300048828125)\n2,POINT (-36.849998474121094 174.75999450683594)\n"));
        // 8.4 km east of site 0, within the 10 km default; no site 7
        assertThat(output("nearest"),
                equalTo("name,site,unknown\nwellington,0,\nchristchurch,1,\nnowhere,,\neast,0,\n"));
        // unnest gives no rows for site 2, which has no motions, and site 0 gives two rows for its
        // two events. Each event's fields are flattened under an event. prefix.
        assertThat(output("motions"), equalTo("siteid,eid,gmv,event.source_id,event.rup_id,event.n_occ,"
                + "event.occurrence_rate,event.event_rate\n0,0,0.25,src_b,1,2,0.004,0.002\n0,2,0.125,src_b,1,2,0.004,0.002\n"
                + "1,1,0.75,src_a,0,1,0.01,0.01\n"));
    }

    @Test
    public void aFileThatIsNotHdf5OrADatasetNotInItIsAProblem() throws IOException {
        // The file holds CSV text under an .hdf5 name, so it is rejected by its content, not by
        // its extension.
        cli.write(dir.resolve("notes.hdf5"), "name,lat\n");
        assertThat(run("[bookmark sites]\nlocation = notes.hdf5\nmode = relation-site-ids\n",
                "input(relation: 'sites') -> save(name: 'sites')\n"), equalTo(1));
        assertThat(cli.err, containsString("Problems found with bookmark 'sites'\n      " + dir.resolve("notes.hdf5")
                + ": Not an HDF5 file"));

        // sitecolDataset names the dataset the site mode reads; this path is not in the fixture,
        // so the run ends with exit status 1.
        assertThat(run("[bookmark sites]\nlocation = calc_1.hdf5\nmode = relation-site-ids\n"
                + "sitecolDataset = /site_collection\n", "input(relation: 'sites') -> save(name: 'sites')\n"), equalTo(1));
        assertThat(cli.err, containsString(dir.resolve("calc_1.hdf5") + " has no dataset /site_collection"));
    }
}
