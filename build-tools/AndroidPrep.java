/*
 * Build step (exec-maven-plugin, phase generate-sources) that does for plain Maven what the Android
 * Gradle plugin does: puts every AAR's classes on the class path (unpacked into target/classes, or
 * target/test-classes for test-only AARs), runs Debian's aapt over src/main/res and the AARs' res
 * against framework-res.apk, writes the R classes of the app and of every AAR package, and writes
 * Robolectric's test_config.properties. JDK only; skips its work when nothing it reads changed.
 *
 * Usage: java build-tools/AndroidPrep.java <project dir> <app package> <android-all jar>
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * All state lives in static fields that main sets before it calls any helper, so the helpers are
 * meant to run only from within main.
 */
public class AndroidPrep {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * android is a scratch directory under target; main wipes and rebuilds it on every run that is
     * not up to date.
     */
    static Path base, target, android;
    static String appPackage;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        appPackage = args[1];
        String androidAll = args[2];
        target = base.resolve("target");
        android = target.resolve("android");
        List<Path> mainAars = readList(target.resolve("aars-main.txt"));
        List<Path> allAars = readList(target.resolve("aars-all.txt"));
        Set<Path> mainSet = new HashSet<>(mainAars);

        // The stamp hashes the AAR paths in list order, plus the path and bytes of every file
        // under src/main/res and of the manifest; the AARs' own bytes do not enter it.
        String stamp = digest(allAars, base.resolve("src/main/res"), base.resolve("src/main/AndroidManifest.xml"));
        Path stampFile = android.resolve("stamp.txt");
        // Skipping needs a matching stamp and both generated outputs, so deleting the app's
        // R.class or the test config forces a full run even when the stamp matches.
        if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp)
                && Files.exists(target.resolve("classes/" + appPackage.replace('.', '/') + "/R.class"))
                && Files.exists(target.resolve("test-classes/com/android/tools/test_config.properties"))) {
            System.out.println("[AndroidPrep] up to date");
            return;
        }
        // The wipe matters because rSrc is later walked as a directory, so R.java files left by an
        // earlier run under another package would otherwise be compiled again.
        deleteTree(android);
        Files.createDirectories(android);
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path testClasses = Files.createDirectories(target.resolve("test-classes"));

        // The framework attribute set is read once, before the loop, because patchRes needs it for
        // every XML resource of every AAR.
        Set<String> frameworkAttrs = frameworkAttrs();
        List<Path> resDirs = new ArrayList<>();
        List<String> activities = new ArrayList<>();
        // Insertion order follows allAars, and putIfAbsent below keeps the first AAR seen for a
        // package when several declare the same one.
        Map<String, Path> libraryRTxt = new LinkedHashMap<>(); // package -> R.txt
        // The value is true if any AAR with that package is on the main list; merge with logicalOr
        // makes main win over test-only.
        Map<String, Boolean> libraryMain = new HashMap<>();
        for (Path aar : allAars) {
            boolean main = mainSet.contains(aar);
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path out = main ? classes : testClasses;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                String pkg = null;
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    // Class jars go straight into the class directory chosen above, so test-only
                    // AARs never reach target/classes.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unpackJar(zip.getInputStream(e), out);
                    } else if (n.startsWith("res/") && !e.isDirectory()) {
                        Path dest = android.resolve("aar-res/" + name + "/" + n);
                        Files.createDirectories(dest.getParent());
                        byte[] data = zip.getInputStream(e).readAllBytes();
                        // Only XML files are patched; images and other binaries are copied byte
                        // for byte.
                        if (n.endsWith(".xml")) data = patchRes(new String(data, StandardCharsets.UTF_8), frameworkAttrs).getBytes(StandardCharsets.UTF_8);
                        Files.write(dest, data);
                    } else if (n.equals("AndroidManifest.xml")) {
                        String m = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                        Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(m);
                        if (pm.find()) pkg = pm.group(1);
                        // The pattern matches either a self-closing activity or one with a body;
                        // DOTALL with the reluctant .*? spans lines and stops at the first closing
                        // tag.
                        Matcher am = Pattern.compile("<activity\\b[^>]*/>|<activity\\b.*?</activity>", Pattern.DOTALL).matcher(m);
                        while (am.find()) activities.add(am.group().replaceAll("\\$\\{applicationId\\}", appPackage));
                    } else if (n.equals("R.txt")) {
                        Path dest = android.resolve("aar-r/" + name + ".txt");
                        Files.createDirectories(dest.getParent());
                        Files.write(dest, zip.getInputStream(e).readAllBytes());
                    }
                }
                Path rtxt = android.resolve("aar-r/" + name + ".txt");
                // A library R is made only when the manifest gave a package, R.txt is present and
                // non-empty, and the package differs from the app's, whose R already comes from
                // aapt's -J output.
                if (pkg != null && Files.exists(rtxt) && Files.size(rtxt) > 0 && !pkg.equals(appPackage)) {
                    libraryRTxt.putIfAbsent(pkg, rtxt);
                    libraryMain.merge(pkg, main, Boolean::logicalOr);
                }
            }
            // Resource directories are added in allAars order, after the app's own res on the aapt
            // command line.
            Path res = android.resolve("aar-res/" + name + "/res");
            if (Files.isDirectory(res)) resDirs.add(res);
        }

        // Merged manifest: the app's, plus the <activity> entries of the AARs.
        String manifest = Files.readString(base.resolve("src/main/AndroidManifest.xml"));
        // The app manifest must contain </application>; otherwise end is -1 and substring throws
        // StringIndexOutOfBoundsException.
        int end = manifest.lastIndexOf("</application>");
        manifest = manifest.substring(0, end) + String.join("\n", activities) + "\n" + manifest.substring(end);
        Path merged = android.resolve("AndroidManifest.xml");
        Files.writeString(merged, manifest);

        Path rSrc = Files.createDirectories(android.resolve("r-src"));
        // aapt gives precedence to the first -S directory, so src/main/res overrides same-named
        // AAR resources; --auto-add-overlay lets the later directories add resources the first one
        // lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", merged.toString(), "-I", FRAMEWORK, "-S", base.resolve("src/main/res").toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        // --output-text-symbols writes R.txt into the android directory, which the next block
        // reads for the final ids.
        cmd.addAll(List.of("-J", rSrc.toString(), "-F", android.resolve("resources.ap_").toString(),
                "--output-text-symbols", android.toString()));
        run(cmd);

        // Library R classes, with only their own symbols and the final ids from aapt's R.txt.
        Map<String, String> finalIds = new HashMap<>();
        Map<String, List<String>> finalStyleables = new HashMap<>();
        // An R.txt line has the form "type class name value". For "int string app_name 0x7f0b0001"
        // the key is "string/app_name" and the value "0x7f0b0001"; the split limit of 4 keeps a
        // styleable array such as "{ 0x1, 0x2 }" whole in p[3].
        for (String line : Files.readAllLines(android.resolve("R.txt"))) {
            String[] p = line.split(" ", 4);
            if (p.length < 4) continue;
            finalIds.put(p[1] + "/" + p[2], p[3]);
        }
        List<Path> mainSources = new ArrayList<>(), testSources = new ArrayList<>();
        // The app's R.java, written by aapt under its package path, always goes to the main
        // sources.
        try (Stream<Path> s = Files.walk(rSrc)) { s.filter(f -> f.toString().endsWith(".java")).forEach(mainSources::add); }
        for (Map.Entry<String, Path> e : libraryRTxt.entrySet()) {
            String pkg = e.getKey();
            // TreeMap sorts the generated inner classes by resource type name, so the output is
            // stable from run to run.
            Map<String, StringBuilder> byType = new TreeMap<>();
            for (String line : Files.readAllLines(e.getValue())) {
                String[] p = line.split(" ", 4);
                if (p.length < 4) continue;
                // A library symbol missing from the app's R.txt gets 0, or "{ }" for an int[]
                // styleable, so the library R still compiles.
                String value = finalIds.getOrDefault(p[1] + "/" + p[2], p[0].equals("int[]") ? "{ }" : "0");
                byType.computeIfAbsent(p[1], k -> new StringBuilder())
                        .append("    public static ").append(p[0]).append(' ').append(p[2]).append(" = ").append(value).append(";\n");
            }
            StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> t : byType.entrySet())
                src.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
            src.append("}\n");
            // libraryMain has an entry for every key of libraryRTxt, since both are filled
            // together, so this get never returns null.
            Path file = android.resolve((libraryMain.get(pkg) ? "lib-r-main/" : "lib-r-test/") + pkg.replace('.', '/') + "/R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, src);
            (libraryMain.get(pkg) ? mainSources : testSources).add(file);
        }
        // R sources compile against the android-all jar alone; test-only library R classes go to
        // test-classes.
        javac(mainSources, classes, androidAll);
        if (!testSources.isEmpty()) javac(testSources, testClasses, androidAll);

        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + merged + "\nandroid_resource_apk=" + android.resolve("resources.ap_")
                + "\nandroid_custom_package=" + appPackage + "\n");
        // The stamp is written last; a run that fails earlier leaves no stamp, since the wipe
        // removed it, so the next build redoes the work.
        Files.writeString(stampFile, stamp);
        System.out.println("[AndroidPrep] " + allAars.size() + " AARs, " + libraryRTxt.size() + " library R classes");
    }

    /** aapt 1 reads <item type="id"> only, and knows only the framework attributes of its framework-res.apk. */
    static String patchRes(String xml, Set<String> frameworkAttrs) {
        // A self-closing <id name="x"/> becomes <item name="x" type="id"/>.
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>");
        StringBuilder out = new StringBuilder();
        // Group 1 matches a self-closing android: attr declaration and group 2 an android: item,
        // either self-closing or with a body.
        Matcher m = Pattern.compile("<attr name=\"android:([A-Za-z0-9_]+)\"\\s*/>|<item name=\"android:([A-Za-z0-9_]+)\"[^>]*?(/>|>.*?</item>)", Pattern.DOTALL).matcher(xml);
        while (m.find()) {
            String attr = m.group(1) != null ? m.group(1) : m.group(2);
            // Framework attributes unknown to this framework-res.apk are removed; quoteReplacement
            // keeps any $ or \ in the kept text literal.
            m.appendReplacement(out, frameworkAttrs.contains(attr) ? Matcher.quoteReplacement(m.group()) : "");
        }
        m.appendTail(out);
        return out.toString();
    }

    static Set<String> frameworkAttrs() throws Exception {
        // The merged output is read to the end before waitFor, so a full pipe cannot block aapt.
        Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
        Set<String> attrs = new HashSet<>();
        Matcher m = Pattern.compile("android:attr/([A-Za-z0-9_]+)").matcher(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        while (m.find()) attrs.add(m.group(1));
        p.waitFor();
        return attrs;
    }

    static void unpackJar(InputStream in, Path out) throws IOException {
        try (ZipInputStream z = new ZipInputStream(in)) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                // Jar manifests are skipped, so no library's MANIFEST.MF lands in the class
                // directory.
                if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
                Path dest = out.resolve(e.getName()).normalize();
                // Entries whose normalized path falls outside out are skipped.
                if (!dest.startsWith(out)) continue;
                Files.createDirectories(dest.getParent());
                // Service files from several jars are concatenated; any other duplicate file is
                // replaced, so the last jar unpacked wins.
                if (e.getName().startsWith("META-INF/services/") && Files.exists(dest)) {
                    Files.write(dest, z.readAllBytes(), StandardOpenOption.APPEND);
                } else {
                    Files.copy(z, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void javac(List<Path> sources, Path out, String androidAll) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("javac", "-nowarn", "-encoding", "UTF-8", "-d", out.toString(), "-classpath", androidAll));
        for (Path s : sources) cmd.add(s.toString());
        run(cmd);
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit aborts the build with the first two words of the command, for example
        // "failed: aapt package".
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + cmd.get(0) + " " + cmd.get(1));
    }

    static List<Path> readList(Path file) throws IOException {
        // An empty or blank list file yields no AARs; otherwise entries are split on the platform
        // path separator, ":" on Unix.
        String text = Files.readString(file).trim();
        if (text.isEmpty()) return List.of();
        return Arrays.stream(text.split(File.pathSeparator)).map(Paths::get).collect(Collectors.toList());
    }

    static String digest(List<Path> aars, Path... inputs) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (Path a : aars) md.update(a.toString().getBytes(StandardCharsets.UTF_8));
        for (Path in : inputs) {
            if (!Files.exists(in)) continue;
            try (Stream<Path> s = Files.walk(in)) {
                // Files.walk has no fixed order, so the files are sorted to make the digest
                // repeatable.
                for (Path f : s.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                    md.update(f.toString().getBytes(StandardCharsets.UTF_8));
                    md.update(Files.readAllBytes(f));
                }
            }
        }
        // The result is 64 lowercase hex characters.
        return HexFormat.of().formatHex(md.digest());
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order visits children before their parents, because Files.delete fails on a
            // non-empty directory.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
