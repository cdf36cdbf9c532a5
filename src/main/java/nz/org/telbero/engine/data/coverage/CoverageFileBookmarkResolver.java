/*
 * Reads a grid file into a DatasetCoverage of one band of numbers. build finds a local path, takes
 * the bookmark's format or else the one its extension maps to, and sends geotiff to readGeoTiff
 * and anything else to readAsciiGrid. Each reader works out the north-west corner, the cell sizes,
 * the values row by row from the north and any system named by the file, and passes them through
 * grid, which clears no-data values, and coverage, which settles the system. Input, parse and
 * runtime failures surface as one notAGrid problem carrying the exception's message.
 */
package nz.org.telbero.engine.data.coverage;

import java.awt.image.Raster;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFImageReadParam;
import javax.imageio.stream.ImageInputStream;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.SRIDSet;
import nz.org.telbero.engine.bind.ParameterField;
import nz.org.telbero.engine.coverage.TypedCoverage;
import nz.org.telbero.engine.data.BaseBookmarkResolver;
import nz.org.telbero.engine.data.BookmarkParameters;
import nz.org.telbero.engine.data.BookmarkProblems;
import nz.org.telbero.problem.ProblemException;
import nz.org.telbero.problem.ResultOrProblems;

import org.apache.sis.referencing.CRS;
import org.apache.sis.referencing.crs.AbstractCRS;
import org.apache.sis.referencing.cs.AxesConvention;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.util.FactoryException;

/**
 * Reads grid files as coverages of numbers: GeoTIFF (extensions tif and tiff, format geotiff), its first band placed
 * by its ModelPixelScale and ModelTiepoint tags, in the EPSG system of its GeoKeys, with GDAL's no-data tag; and ESRI
 * ASCII grids (extension asc, format ascii-grid), in the system of the .prj file beside them.  A file that names no
 * system is in the bookmark's {@code crs}, such as {@code EPSG:2193}.  A grid's x is its easting (or longitude),
 * whatever the axis order of its system.
 */
public class CoverageFileBookmarkResolver extends BaseBookmarkResolver<CoverageFileBookmarkResolver.Parameters> {

    /**
     * Ids of the TIFF tags and GeoKeys read below, and the key values that the code compares
     * against.
     */
    private static final int MODEL_PIXEL_SCALE = 33550;
    private static final int MODEL_TIEPOINT = 33922;
    private static final int GEO_KEY_DIRECTORY = 34735;
    private static final int GDAL_NODATA = 42113;
    private static final int RASTER_TYPE_KEY = 1025;
    private static final int PIXEL_IS_POINT = 2;
    private static final int GEOGRAPHIC_TYPE_KEY = 2048;
    private static final int PROJECTED_TYPE_KEY = 3072;
    private static final int USER_DEFINED = 32767;

    /**
     * Used only when the file names no system.
     */
    public static class Parameters extends BookmarkParameters {
        @ParameterField
        public Optional<CoordinateReferenceSystem> crs = Optional.empty();

        @Override
        public Class<?> getDataType() {
            return TypedCoverage.class;
        }
    }

    public CoverageFileBookmarkResolver(Engine engine) {
        super(engine);
    }

    @Override
    protected Map<String, String> getExtensionsToFormats() {
        // Keys are lower case, matching how build and canResolve lower-case names.
        return Map.of("tif", "geotiff", "tiff", "geotiff", "asc", "ascii-grid");
    }

    @Override
    protected ResultOrProblems<TypedCoverage> build(Parameters parameters) {
        // For a location that is not a file URI this is a local copy.
        Path path = getBookmarkedPath(parameters);
        String name = path.getFileName().toString();
        // The extension is the text after the last dot, lower-cased: dem.TIF gives tif, so
        // geotiff.
        String format = parameters.format.orElse(getExtensionsToFormats()
                .getOrDefault(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT), ""));
        return ProblemException.catching(() -> {
            try {
                // Any format other than geotiff goes to the ASCII reader.
                return format.equals("geotiff") ? readGeoTiff(path, parameters) : readAsciiGrid(path, parameters);
            } catch (IOException | RuntimeException e) {
                // String.valueOf keeps a null exception message from failing here.
                throw new ProblemException(BookmarkProblems.get().notAGrid(parameters.getLocation().toString(), format,
                        String.valueOf(e.getMessage())));
            }
        });
    }

    private TypedCoverage readGeoTiff(Path path, Parameters parameters) throws IOException, ProblemException {
        try (ImageInputStream input = ImageIO.createImageInputStream(path.toFile())) {
            // A missing reader throws NoSuchElementException, which also becomes notAGrid.
            ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
            reader.setInput(input);
            TIFFImageReadParam readParam = new TIFFImageReadParam();
            // Without this the reader skips tags it does not know, including the geo tags read
            // below.
            readParam.setReadUnknownTags(true);
            // Only the first image is read, and below only its first band.
            Raster raster = reader.read(0, readParam).getRaster();
            TIFFDirectory directory = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0));
            TIFFField scale = directory.getTIFFField(MODEL_PIXEL_SCALE);
            TIFFField tiepoint = directory.getTIFFField(MODEL_TIEPOINT);
            // Without both the grid cannot be placed.
            if (scale == null || tiepoint == null) {
                throw new IOException("it has no ModelPixelScale and ModelTiepoint tags");
            }
            Map<Integer, Integer> geoKeys = new HashMap<>();
            TIFFField keyDirectory = directory.getTIFFField(GEO_KEY_DIRECTORY);
            // a header of four numbers, then four for each key: its id, where its value is (0 for in place), count, value
            for (int i = 4; keyDirectory != null && i + 3 < keyDirectory.getCount(); i += 4) {
                // Keys whose values are stored in other tags are skipped, so geoKeys holds only
                // in-place values.
                if (keyDirectory.getAsInt(i + 1) == 0) {
                    geoKeys.put(keyDirectory.getAsInt(i), keyDirectory.getAsInt(i + 3));
                }
            }
            // The projected key wins over the geographic one; a file with neither, or a
            // user-defined one, gets no system here and falls back to the bookmark's crs.
            int code = geoKeys.getOrDefault(PROJECTED_TYPE_KEY, geoKeys.getOrDefault(GEOGRAPHIC_TYPE_KEY, USER_DEFINED));
            CoordinateReferenceSystem crs = code == USER_DEFINED ? null : decode("EPSG:" + code);

            int width = raster.getWidth();
            int height = raster.getHeight();
            TIFFField noData = directory.getTIFFField(GDAL_NODATA);
            double[] values = new double[width * height];
            for (int row = 0; row < height; row++) {
                for (int column = 0; column < width; column++) {
                    // Row 0 is the top row of the image, matching NORTH_WEST_CORNER.
                    values[row * width + column] = raster.getSampleDouble(column, row, 0);
                }
            }
            // the tiepoint ties the raster point (i, j) to the model point (x, y): the corner of a pixel, or its centre
            double centre = geoKeys.getOrDefault(RASTER_TYPE_KEY, 1) == PIXEL_IS_POINT ? 0.5 : 0;
            // Tiepoint (0, 0) at (1000, 5000) with scale 10 gives west 1000 and north 5000; with
            // pixel-is-point the tie is a pixel centre, so west 995 and north 5005.
            double west = tiepoint.getAsDouble(3) - (tiepoint.getAsDouble(0) + centre) * scale.getAsDouble(0);
            double north = tiepoint.getAsDouble(4) + (tiepoint.getAsDouble(1) + centre) * scale.getAsDouble(1);
            // The no-data tag is parsed from its trimmed text; without it NaN is passed, which
            // equals nothing, so no cell is cleared.
            return coverage(parameters, crs, west, north, scale.getAsDouble(0), scale.getAsDouble(1),
                    grid(width, height, values, noData == null ? Double.NaN : Double.parseDouble(noData.getAsString(0).trim())));
        }
    }

    private TypedCoverage readAsciiGrid(Path path, Parameters parameters) throws IOException, ProblemException {
        // Header and values are one list of words: the header is the leading pairs whose key
        // starts with a letter, and the first value such as -9999 ends it.
        String[] words = Files.readString(path).trim().split("\\s+");
        Map<String, Double> header = new HashMap<>();
        int first = 0;
        while (first + 1 < words.length && Character.isLetter(words[first].charAt(0))) {
            // Keys are lower-cased so NCOLS and ncols match; a non-numeric value throws and
            // becomes notAGrid.
            header.put(words[first].toLowerCase(Locale.ROOT), Double.valueOf(words[first + 1]));
            first += 2;
        }
        // intValue truncates, so 3.7 columns becomes 3.
        int width = required(header, "ncols").intValue();
        int height = required(header, "nrows").intValue();
        double cellSize = required(header, "cellsize");
        // the lower left corner, or else the centre of the lower left cell
        double west = header.containsKey("xllcenter") ? header.get("xllcenter") - cellSize / 2
                : required(header, "xllcorner");
        // yllcenter 5005 with cellsize 10 gives south 5000.
        double south = header.containsKey("yllcenter") ? header.get("yllcenter") - cellSize / 2
                : required(header, "yllcorner");
        // Extra or missing values fail rather than shifting rows.
        if (words.length - first != width * height) {
            throw new IOException(String.format("it has %d values for %d columns and %d rows", words.length - first,
                    width, height));
        }
        double[] values = new double[width * height];
        for (int i = 0; i < values.length; i++) {
            values[i] = Double.parseDouble(words[first + i]);
        }
        // dem.asc gives dem.prj beside it; only the last extension is replaced.
        Path prj = path.resolveSibling(path.getFileName().toString().replaceFirst("\\.[^.]*$", "") + ".prj");
        CoordinateReferenceSystem crs = null;
        if (Files.exists(prj)) {
            try {
                crs = CRS.fromWKT(Files.readString(prj));
            } catch (FactoryException e) {
                // Made an IOException so build reports it as notAGrid.
                throw new IOException(prj + ": " + e.getMessage(), e);
            }
        }
        // North is derived from the lower edge: south 5000 and 100 rows of 10 give north 6000;
        // cells are square.
        return coverage(parameters, crs, west, south + height * cellSize, cellSize, cellSize,
                grid(width, height, values, header.getOrDefault("nodata_value", Double.NaN)));
    }

    /**
     * The values as a grid, in which those of the no-data value have none.
     */
    private static Dataset2D grid(int width, int height, double[] values, double noData) {
        // The array is changed in place; equality is exact, so a NaN no-data value matches no
        // cell.
        for (int i = 0; i < values.length; i++) {
            if (values[i] == noData) {
                values[i] = Double.NaN;
            }
        }
        return Dataset2D.fromDoubles(width, height, values);
    }

    private static Double required(Map<String, Double> header, String key) throws IOException {
        Double value = header.get(key);
        if (value == null) {
            // The message reads, for example, its header has no ncols.
            throw new IOException("its header has no " + key);
        }
        return value;
    }

    private static CoordinateReferenceSystem decode(String code) throws IOException {
        try {
            // Lookup failures become IOException so they too surface as notAGrid.
            return CRS.forCode(code);
        } catch (FactoryException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * The coverage of the grid whose north-west corner is at (west, north), in the file's system or else the bookmark's,
     * with easting as x.
     */
    private TypedCoverage coverage(Parameters parameters, CoordinateReferenceSystem fileCrs, double west, double north,
            double cellWidth, double cellHeight, Dataset2D dataset) throws ProblemException {
        // The file's system first, then the bookmark's crs, else a noCrs problem.
        CoordinateReferenceSystem crs = Optional.ofNullable(fileCrs).or(() -> parameters.crs)
                .orElseThrow(() -> new ProblemException(BookmarkProblems.get().noCrs(parameters.getLocation().toString())));
        SRIDSet sridSet = parameters.getProject().getSridSet();
        // The right-handed convention puts easting or longitude first; the round trip through the
        // SRID set swaps in the project's own system object for that SRID.
        crs = sridSet.get(sridSet.get(AbstractCRS.castOrCopy(crs).forConvention(AxesConvention.RIGHT_HANDED)));
        // East is west plus width cells and south is north less height cells, so the envelope
        // holds exactly the grid.
        return new DatasetCoverage(new ReferencedEnvelope(west, west + dataset.getWidth() * cellWidth,
                north - dataset.getHeight() * cellHeight, north, crs), dataset,
                DatasetCoverage.GridStartPoint.NORTH_WEST_CORNER, sridSet);
    }
}
