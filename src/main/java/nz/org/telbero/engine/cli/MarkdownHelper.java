package nz.org.telbero.engine.cli;

import java.util.Optional;

/**
 * Builds a markdown document, a block at a time.
 */
public class MarkdownHelper {

  private final StringBuilder document = new StringBuilder();

  public void addHeading(String heading) {
    addHeading(heading, 1);
  }

  public void addHeading(String heading, int level) {
    addBlock("#".repeat(level) + " " + heading);
  }

  /**
   * Text given by users, such as a description, as its own paragraph.
   */
  public void addNestedContent(String content) {
    if (!content.isBlank()) {
      addBlock(content.strip());
    }
  }

  public void addLine(String line) {
    addBlock(line);
  }

  /**
   * The table, or the text for an empty one when it has no rows.
   */
  public void addTable(Table table, Optional<String> emptyText) {
    if (table.isEmpty() && emptyText.isPresent()) {
      addLine(emptyText.get());
    } else {
      addBlock(table.toMarkdown().stripTrailing());
    }
  }

  private void addBlock(String block) {
    if (document.length() > 0) {
      document.append(System.lineSeparator());
    }
    document.append(block).append(System.lineSeparator());
  }

  public String build() {
    return document.toString();
  }
}
