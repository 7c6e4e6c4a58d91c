/*
 * Reads pubspec.lock from the working directory and copies each listed package's folder out of the
 * pub cache under the given prefix into a new local pub-cache directory. Hosted packages are
 * located by registry host and name-version, git packages by repository name and resolved ref, and
 * sdk or other sources are skipped.
 */
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.stream.Stream;

import org.yaml.snakeyaml.Yaml;

public class App {

    public static void main(String[] args) throws IOException {

        if (args.length == 0) {
            System.err
                    .println("Specify '.pub-cache' location as an argument.\nFor Flutter ≥ 3.7 it's usually $HOME\nFor Flutter < 3.7 it's usually $FLUTTER_ROOT\nExample1: java -jar flutter-cache.jar /Users/alex/\nExample2: java -jar flutter-cache.jar /usr/local/flutter/");
            System.exit(1);
        }

        String output = "pub-cache";
        String prefix = args[0];

        try (FileReader fileReader = new FileReader("pubspec.lock")) {
            Yaml yaml = new Yaml();
            Map<String, Map<String, Map<String, Object>>> root = yaml.load(fileReader);

            // Fails if pub-cache already exists, so it must be removed before running again.
            Files.createDirectory(Paths.get(output));

            root.get("packages").forEach((libName, libProps) -> {
                String libSource = libProps.get("source").toString();
                // For example, package path at version 1.8.3 becomes "path-1.8.3".
                String fullLibName = String.format("%s-%s", libName, libProps.get("version"));
                Path destination = Paths.get(output, fullLibName);

                switch (libSource) {
                    case "hosted": {
                        String libUrl = ((String) ((Map<?, ?>) libProps.get("description")).get("url"))
                                .split("https?://")[1];
                        Path source = Paths.get(prefix, ".pub-cache", libSource, libUrl, fullLibName);
                        System.out.printf("Copying: %s -> %s\n", source, destination);
                        copyFolder(source, destination);
                        break;
                    }
                    case "git": {
                        Map<String, String> description = (Map<String, String>) libProps.get("description");
                        String resolvedRef = description.get("resolved-ref");

                        String[] url = description.get("url").split("/");
                        String name = url[url.length - 1].split("\\.git$")[0];
                        Path source = Paths.get(prefix, ".pub-cache", libSource, name + "-" + resolvedRef);
                        System.out.printf("Copying: %s -> %s\n", source, destination);
                        copyFolder(source, destination);
                        break;
                    }
                    case "sdk": {
                        // SDK packages are not copied
                        break;
                    }
                    default:
                        break;
                }
            });
        }

        System.out.println("Done!");
    }

    private static void copyFolder(Path src, Path dest) {
        // Files.walk yields src itself first, which relativizes to an empty path and creates dest,
        // and parents always come before their children, so each directory exists before files are
        // copied into it.
        try (Stream<Path> stream = Files.walk(src)) {
            stream.forEach(source -> {
                try {
                    Files.copy(
                            source, dest.resolve(src.relativize(source)));
                } catch (Throwable e) {
                    // The lambda cannot throw checked exceptions, so errors are wrapped, and the
                    // outer catch wraps them again.
                    throw new RuntimeException(e);
                }
            });
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }
}
