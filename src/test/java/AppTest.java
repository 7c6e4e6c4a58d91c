/*
 * Tests a command-line App by running it in a child JVM against a temporary project. Each test
 * starts with a pubspec.lock that lists hosted, git, sdk and path packages, and a fake .pub-cache
 * under a separate home folder holding one file per hosted or git package. The tests then check
 * the exit status, the printed output and which package folders App creates under the project's
 * pub-cache folder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppTest {

    /**
     * TemporaryFolder gives each test fresh folders and deletes them afterwards, so every test
     * begins with no pub-cache in the project.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Path project;
    private Path prefix;

    // Cache file under <prefix>/.pub-cache, then where it must land under pub-cache.
    private static final String[][] FILES = {
            {"hosted/pub.dev/a-1.0.0/lib/a.dart", "a-1.0.0/lib/a.dart"},
            {"hosted/pub.dartlang.org/b-2.1.0/pubspec.yaml", "b-2.1.0/pubspec.yaml"},
            {"git/c_repo-abc123/lib/src/c.dart", "c-0.1.0/lib/src/c.dart"}};

    @Before
    public void setUp() throws Exception {
        project = tmp.newFolder("project").toPath();
        prefix = tmp.newFolder("home").toPath();
        // The sdk and path entries have no cache files, and the listing check expects no folders
        // for them; the git entry's repo name and resolved-ref match the cache folder
        // c_repo-abc123, while its copy is named by package and version, c-0.1.0.
        Files.writeString(project.resolve("pubspec.lock"), """
                packages:
                  a: {source: hosted, version: 1.0.0, description: {url: "https://pub.dev"}}
                  b: {source: hosted, version: 2.1.0, description: {url: "https://pub.dartlang.org"}}
                  c: {source: git, version: 0.1.0, description: {resolved-ref: abc123, url: "https://github.com/x/c_repo.git"}}
                  flutter: {source: sdk, version: 0.0.0, description: flutter}
                  d: {source: path, version: 1.0.0, description: {path: ../d}}
                """);
        for (String[] file : FILES) {
            Path source = prefix.resolve(".pub-cache/" + file[0]);
            Files.createDirectories(source.getParent());
            // Each cache file holds its own cache-relative path, so a copied file shows which
            // source it came from.
            Files.writeString(source, file[0]);
        }
    }

    /** Runs App in a child JVM from the project folder; returns exit status, stdout and stderr. */
    private String[] run(String... args) throws Exception {
        // Reuses the test JVM's java binary and class path so that App loads from the same
        // compiled classes.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "App");
        builder.command().addAll(List.of(args));
        File err = tmp.newFile();
        Process process = builder.directory(project.toFile()).redirectError(err).start();
        // Stdout is read to the end before waitFor, so a full pipe cannot block the child; stderr
        // goes to a file instead.
        String out = new String(process.getInputStream().readAllBytes());
        return new String[] {String.valueOf(process.waitFor()), out, Files.readString(err.toPath())};
    }

    @Test
    public void withoutArgumentPrintsUsageAndExits1() throws Exception {
        String[] result = run();
        assertEquals("1", result[0]);
        assertTrue(result[2].contains("Specify '.pub-cache' location as an argument."));
    }

    @Test
    public void copiesHostedAndGitPackagesOnly() throws Exception {
        // The argument is the folder that contains .pub-cache, passed with a trailing slash.
        String[] result = run(prefix + "/");
        assertEquals("0", result[0]);
        assertTrue(result[1].contains("Done!"));
        for (String[] file : FILES) {
            assertEquals(file[0], Files.readString(project.resolve("pub-cache/" + file[1])));
        }
        // Exactly three folders are expected, so nothing may be created for the flutter sdk
        // package or the path package d.
        try (var names = Files.list(project.resolve("pub-cache"))) {
            assertEquals(List.of("a-1.0.0", "b-2.1.0", "c-0.1.0"),
                    names.map(p -> p.getFileName().toString()).sorted().toList());
        }
    }

    @Test
    public void secondRunWithPubCachePresentFailsAndKeepsFirstCopy() throws Exception {
        assertEquals("0", run(prefix + "/")[0]);
        // The file is added only after the first copy, so its absence shows that the failing
        // second run copied nothing new.
        Files.writeString(prefix.resolve(".pub-cache/hosted/pub.dev/a-1.0.0/lib/new.dart"), "new");
        assertNotEquals("0", run(prefix + "/")[0]);
        assertFalse(Files.exists(project.resolve("pub-cache/a-1.0.0/lib/new.dart")));
        assertEquals(FILES[2][0], Files.readString(project.resolve("pub-cache/" + FILES[2][1])));
    }
}
