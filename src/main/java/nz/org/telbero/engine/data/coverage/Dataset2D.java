package nz.org.telbero.engine.data.coverage;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.RSList;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;

/**
 * A grid of numbers, {@code width} columns by {@code height} rows, in one or more bands: each band's values row by
 * row from the first row, column by column in each.  NaN is a cell without a value.
 */
public class Dataset2D {

    @Getter private final int width;
    @Getter private final int height;
    private final double[][] bands;

    private Dataset2D(int width, int height, double[][] bands) {
        this.width = width;
        this.height = height;
        this.bands = bands;
    }

    public static Dataset2D fromDoubles(int width, int height, double[] values) {
        return new Dataset2D(width, height, new double[][] {values});
    }

    public static Dataset2D fromDoublesArray(int width, int height, double[][] bands) {
        return new Dataset2D(width, height, bands);
    }

    /**
     * The type of a cell's value: a number for one band, else a list of a number for each band.
     */
    public Type getType() {
        return bands.length == 1 ? Types.FLOATING : RSList.create(Nullable.of(Types.FLOATING));
    }

    /**
     * The cell's value, of {@link #getType()}: null for a single band without a value there, and null in the list for
     * each band without one.
     */
    public Object getValue(int column, int row) {
        int index = row * width + column;
        if (bands.length == 1) {
            return Double.isNaN(bands[0][index]) ? null : bands[0][index];
        }
        List<Double> values = new ArrayList<>(bands.length);
        for (double[] band : bands) {
            values.add(Double.isNaN(band[index]) ? null : band[index]);
        }
        return values;
    }
}
