package nz.org.telbero.engine.cli;

/**
 * Marker for the CLI integration test category.
 */
public interface CliIntegrationTest {
    // this is just a tag interface
}
