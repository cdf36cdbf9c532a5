/*
 * Checks the input, select, filter, join, unnest, sort, enlarge, save and subpipeline steps by
 * running small pipelines over in-memory relations and by checking the problem text of pipelines
 * that must fail to realize. Results are read through values, which gives each tuple's value list,
 * and column, which picks one position from each tuple. failures flattens a realization's
 * problems, with their codes and children, into one string for containsString checks.
 */
package nz.org.telbero.engine.steps;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.closeTo;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.instanceOf;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;

import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.data.Bookmark;
import nz.org.telbero.engine.defaults.data.CsvResolver;
import nz.org.telbero.engine.pipeline.RealizedPipeline;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.RSList;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.Problem;

public class StepsTest {

  private static final Struct ASSET = Struct.of("id", Types.INTEGER, "region", Nullable.of(Types.INTEGER),
      "items", Nullable.of(RSList.create(Types.TEXT)));
  private static final Struct REGION = Struct.of("code", Types.INTEGER, "name", Types.TEXT);

  /**
   * assets has ids 1 to 4 with regions 10, null, 20, 10 and items [a, b], [], null, [c]; regions
   * holds code 20 twice, so a match on 20 yields two rows.
   */
  private final PipelineFixture fixture = new PipelineFixture()
      .relation("assets", ASSET, Tuple.ofValues(ASSET, 1L, 10L, List.of("a", "b")),
          Tuple.ofValues(ASSET, 2L, null, List.of()), Tuple.ofValues(ASSET, 3L, 20L, null),
          Tuple.ofValues(ASSET, 4L, 10L, List.of("c")))
      .relation("regions", REGION, Tuple.ofValues(REGION, 10L, "north"), Tuple.ofValues(REGION, 20L, "south"),
          Tuple.ofValues(REGION, 20L, "south again"));

  @After
  public void close() {
    fixture.close();
  }

  private List<List<Object>> values(List<Tuple> tuples) {
    return tuples.stream().map(Tuple::getValues).collect(Collectors.toList());
  }

  private List<Object> column(List<Tuple> tuples, int index) {
    // toArray gives the values in member order, so index 0 is the first member, which is id for
    // assets.
    return tuples.stream().map(t -> t.toArray()[index]).collect(Collectors.toList());
  }

  /**
   * The text of the problems of the pipeline's failures.
   */
  private String failures(String pipeline) {
    RealizedPipeline realized = fixture.realize(pipeline);
    assertThat(realized.hasFailures(), equalTo(true));
    return realized.getFailures().stream().map(this::text).collect(Collectors.joining("\n"));
  }

  private String text(Problem problem) {
    // A problem with no code gets no prefix; its children follow recursively, separated by spaces.
    return (problem.getCode() == null ? "" : problem.getCode().name() + " ") + problem.getMessage()
        + problem.getChildren().stream().map(this::text).collect(Collectors.joining(" "));
  }

  @Test
  public void inputReadsABookmarkOrARelation() throws Exception {
    Path csv = Files.createTempFile("assets", ".csv");
    // A one-row CSV; the assertion below expects its values back as text, "1" rather than 1L.
    Files.writeString(csv, "id,name\n1,house\n");
    fixture.engine.getBookmarkResolvers().add(new CsvResolver(fixture.engine));
    Bookmark bookmark = new Bookmark("houses", csv.getParent().toUri(), Map.of("location", List.of(csv.toString())));
    fixture.project.getBookmarks().add(bookmark);

    assertThat(values(fixture.run("input('houses')")), contains(List.of("1", "house")));
    // Reading through the bookmark records it as used in the fixture's current context.
    assertThat(fixture.context.getUsedBookmarks(), contains(bookmark));
    assertThat(column(fixture.run("input(relation: assets())"), 0), contains(1L, 2L, 3L, 4L));
    assertThat(failures("input('nowhere.xyz')"), containsString("nowhere.xyz"));
    assertThat(failures("input(1)"), containsString("a bookmark or a relation"));
    // The file is deleted only if every assertion above passed.
    Files.delete(csv);
  }

  @Test
  public void selectGivesTheStructOfItsExpression() throws Exception {
    // filter after select sees the new struct; ids 1 and 2 pass, with tens 10 and 20.
    assertThat(values(fixture.run("input(assets()) -> select({id, id * 10 as tens}) -> filter(id < 3)")),
        contains(List.of(1L, 10L), List.of(2L, 20L)));
    assertThat(failures("input(assets()) -> select(id)"), containsString("a struct"));
  }

  @Test
  public void filterKeepsOnlyWhatIsTrueNotFalseOrNull() throws Exception {
    assertThat(column(fixture.run("input(assets()) -> filter(region = 10)"), 0), contains(1L, 4L));
    // Asset 2's null region makes region != 10 null rather than true, so only asset 3 is kept.
    assertThat(column(fixture.run("input(assets()) -> filter(region != 10)"), 0), contains(3L));
    assertThat(failures("input(assets()) -> filter(region)"), containsString("boolean"));
  }

  @Test
  public void joinMatchesEachLeftTupleWithTheRightOnes() throws Exception {
    // The join named j takes its sides from the steps that feed j.lhs and j.rhs.
    String inputs = "\ninput(assets()) -> j.lhs\ninput(regions()) -> j.rhs";
    List<Tuple> inner = fixture.run("join(on: lhs.region = rhs.code) as j -> select({lhs.id, rhs.name})" + inputs);
    // Asset 2 has no region and drops out; asset 3's region 20 matches both regions with code 20,
    // giving two rows.
    assertThat(values(inner), contains(List.of(1L, "north"), List.of(3L, "south"), List.of(3L, "south again"),
        List.of(4L, "north")));

    // unmatched tuples, as with a null region, come once with a null rhs; the chained input is lhs
    List<Tuple> outer = fixture.run("input(assets()) -> join(on: lhs.region = rhs.code, joinType: 'left-outer') as j"
        + "\ninput(regions()) -> j.rhs");
    // The four inner rows plus asset 2, which has no match.
    assertThat(outer.size(), equalTo(5));
    assertThat(outer.get(1).getValues().get(1), equalTo(null));
    assertThat(outer.get(1).getStruct().getMember("rhs").get().getType(), equalTo(Nullable.of(REGION)));

    assertThat(failures("join(on: lhs.id) as j" + inputs), containsString("boolean"));
  }

  @Test
  public void unnestGivesATupleForEachElement() throws Exception {
    // Asset 2's empty list and asset 3's null list give no tuples; asset 1 gives two and asset 4
    // gives one.
    assertThat(values(fixture.run("input(assets()) -> unnest(items) -> select({id, items})")),
        contains(List.of(1L, "a"), List.of(1L, "b"), List.of(4L, "c")));
    // a nested list's elements are added after the other members
    List<Tuple> nested = fixture.run("input(assets()) -> select({id, {items} as s}) -> unnest(s.items)");
    assertThat(nested.get(0).getStruct().getMember("items").get().getType(), equalTo(Types.TEXT));
    // items follows id and s, so it sits at position 2.
    assertThat(column(nested, 2), contains("a", "b", "c"));

    assertThat(failures("input(assets()) -> unnest(id)"), containsString("a list"));
    assertThat(failures("input(assets()) -> unnest(id + 1)"), containsString("an attribute"));
  }

  @Test
  public void sortOrdersByEachKeyInTurnWithNullsLastAscending() throws Exception {
    // Descending by region, then by id, with the null region first: 2 (null), 3 (20), then 4 and 1
    // (both 10, higher id first).
    assertThat(column(fixture.run("input(assets()) -> sort(by: [region, id], direction: 'desc')"), 0),
        contains(2L, 3L, 4L, 1L));
    // Ascending puts the null region last; ids 1 and 4 share region 10.
    assertThat(column(fixture.run("input(assets()) -> sort(by: region)"), 0), contains(1L, 4L, 3L, 2L));
    // items is a list, which sort refuses as a key.
    assertThat(failures("input(assets()) -> sort(by: items)"), containsString("comparable"));
  }

  @Test
  public void enlargeBuffersEveryGeometry() throws Exception {
    Struct located = Struct.of("id", Types.INTEGER, "at", Types.POINT);
    fixture.relation("sites", located,
        Tuple.ofValues(located, 1L, new GeometryFactory().createPoint(new Coordinate(1, 2))));

    // The point becomes a buffer polygon, so the member's type widens from POINT to GEOMETRY.
    Tuple enlarged = fixture.run("input(sites()) -> enlarge(distance: 2)").get(0);
    assertThat(enlarged.getStruct().getMember("at").get().getType(), equalTo(Types.GEOMETRY));
    Polygon area = (Polygon) enlarged.getValues().get(1);
    // A circle of radius 2 has area 4π, about 12.57; the tolerance allows for the polygon only
    // approximating the circle.
    assertThat(area.getArea(), closeTo(Math.PI * 4, 0.1));
    assertThat(area.getCentroid().getX(), closeTo(1, 0.001));

    // assets has no geometry member to buffer.
    assertThat(failures("input(assets()) -> enlarge(distance: 1)"), containsString("geometry"));
    assertThat(failures("input(sites()) -> enlarge(distance: 'far')"), containsString("far"));
  }

  @Test
  public void saveStoresItsInputByNameAndFormat() throws Exception {
    fixture.run(fixture.realize("input(assets()) -> save()\ninput(regions()) -> save(name: 'areas')"));
    // The unnamed save is stored as save, and the other under its name argument.
    assertThat(fixture.outputs.keySet(), contains("save", "areas"));
    assertThat(failures("input(assets()) -> save(format: 'nosuch')"), containsString("nosuch"));
  }

  @Test
  public void subpipelineRunsAPipelineFileWithItsInputAndParameters() throws Exception {
    Path file = Files.createTempFile("sub", ".txt");
    // in refers to the input chained into the subpipeline step, and $min to its parameters.
    Files.writeString(file, "in -> filter(id > $min) -> select({id})\n");
    String location = "'" + file.toUri() + "'";

    RealizedPipeline pipeline = fixture.realize(
        "input(assets()) -> subpipeline(pipeline: " + location + ", parameters: {min: 2}) as sub");
    assertThat(pipeline.getFailures(), empty());
    // The file's steps are realized under the step's alias, as in sub.filter.
    assertThat(pipeline.getStep("sub.filter").isPresent(), equalTo(true));
    fixture.run(pipeline);
    // Only the ids above min 2, that is 3 and 4, reach the output named sub.
    assertThat(column(fixture.outputs.get("sub"), 0), contains(3L, 4L));

    // With nothing chained in, the file's in reference has no input.
    assertThat(failures("subpipeline(pipeline: " + location + ", parameters: {min: 2})"),
        containsString("LocalProblems.inStepRefButNoInput"));
    assertThat(failures("input(assets()) -> subpipeline(pipeline: " + location + ")"), containsString("min"));
    // The step's first problem carries the file location as a URI argument.
    assertThat(fixture.realize("input(assets()) -> subpipeline(pipeline: " + location + ")").getStep("subpipeline")
        .get().getProblems().get(0).getArguments().get(0), instanceOf(java.net.URI.class));
    Files.delete(file);
  }
}
