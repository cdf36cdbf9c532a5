/*
 * Builds a grid of strings by applying each column's getter to each row object, with headers taken
 * from a resource bundle. The grid is rendered either as space-padded columns under a dashed
 * underline or as a markdown table. Cells are fixed as text when the table is built.
 */
package nz.org.telbero.engine.cli;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Function;

import lombok.Getter;

/**
 * Rows of values under column headers, printed as aligned text or as markdown.
 */
public class Table {

  /**
   * A column: its name and how to get its value from a row.
   */
  public static class Property<T> {
    @Getter private final String name;
    /**
     * Applied once per row by fromList, and its result is turned to text with String.valueOf, so a
     * null shows as "null".
     */
    private final Function<T, ?> getter;

    private Property(String name, Function<T, ?> getter) {
      this.name = name;
      this.getter = getter;
    }

    public static <T> Property<T> of(String name, Function<T, ?> getter) {
      return new Property<>(name, getter);
    }
  }

  @Getter private final List<String> headers;
  @Getter private final List<List<String>> rows;

  private Table(List<String> headers, List<List<String>> rows) {
    this.headers = headers;
    this.rows = rows;
  }

  /**
   * A table of the rows, one column a property.  A column's header is the label {@code <labelClass>.<name>}, or the
   * name when there is no such label.
   */
  public static <T> Table fromList(List<T> rows, Class<?> labelClass, ResourceBundle labels,
      List<Property<T>> properties) {
    List<String> headers = new ArrayList<>();
    for (Property<T> property : properties) {
      // For a labelClass of Model and a property named id, the key is Model.id.
      String key = labelClass.getSimpleName() + "." + property.getName();
      headers.add(labels.containsKey(key) ? labels.getString(key) : property.getName());
    }
    List<List<String>> cells = new ArrayList<>();
    for (T row : rows) {
      List<String> line = new ArrayList<>();
      for (Property<T> property : properties) {
        line.add(String.valueOf(property.getter.apply(row)));
      }
      cells.add(line);
    }
    return new Table(headers, cells);
  }

  public boolean isEmpty() {
    return rows.isEmpty();
  }

  /**
   * Columns padded to their widest value, headers underlined.
   */
  public String toText() {
    int[] widths = new int[headers.size()];
    // Copied, so inserting the header and underline lines leaves the rows field unchanged.
    List<List<String>> all = new ArrayList<>(rows);
    all.add(0, headers);
    for (List<String> line : all) {
      for (int i = 0; i < line.size(); i++) {
        // Headers count toward the widths: a header "id" over the values "a" and "roads" gives a
        // width of 5.
        widths[i] = Math.max(widths[i], line.get(i).length());
      }
    }
    List<String> underline = new ArrayList<>();
    for (int width : widths) {
      underline.add("-".repeat(width));
    }
    // Inserted only after the widths are known, between the header and the first row.
    all.add(1, underline);
    StringBuilder builder = new StringBuilder();
    for (List<String> line : all) {
      for (int i = 0; i < line.size(); i++) {
        // The last cell is left unpadded so lines carry no trailing spaces; every other cell is
        // padded to its width plus two spaces.
        String cell = i == line.size() - 1 ? line.get(i) : String.format("%-" + widths[i] + "s  ", line.get(i));
        builder.append(cell);
      }
      builder.append(System.lineSeparator());
    }
    return builder.toString();
  }

  public String toMarkdown() {
    StringBuilder builder = new StringBuilder();
    markdownLine(builder, headers);
    // One |--- for each column, so two columns give |---|---|.
    builder.append("|---".repeat(headers.size())).append("|").append(System.lineSeparator());
    rows.forEach(row -> markdownLine(builder, row));
    return builder.toString();
  }

  private void markdownLine(StringBuilder builder, List<String> cells) {
    for (String cell : cells) {
      // Pipes are escaped and newlines become spaces, so each value stays in its own cell and on
      // its row's line.
      builder.append("| ").append(cell.replace("|", "\\|").replace("\n", " ")).append(" ");
    }
    builder.append("|").append(System.lineSeparator());
  }
}
