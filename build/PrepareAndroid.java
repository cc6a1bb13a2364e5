// Build step run by the pom before javac (java's single-file launcher, nothing to compile first):
// puts each AAR's classes on the class path, gathers the AARs' resources and makes R with Debian's aapt.
// Arguments: the target directory and the framework-res.apk that aapt links against.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class PrepareAndroid {
    /**
     * Must match the package of src/main/AndroidManifest.xml: aapt with -m writes the app's R.java
     * under the manifest's package, and main then reads it back from this package's directory.
     */
    static final String APP = "net.elrenor.gobrowserkiosklockdown";

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]);
        String frameworkRes = args[1];
        List<Path> aars = new ArrayList<>();
        // aars.txt holds AAR paths joined by the platform path separator (':' on Unix). Blank
        // pieces are skipped, so an empty file gives no AARs and only the app's own resources are
        // linked.
        for (String p : Files.readString(target.resolve("aars.txt")).trim().split(File.pathSeparator)) {
            if (!p.isBlank()) aars.add(Paths.get(p));
        }
        Path classes = target.resolve("classes"), unpacked = target.resolve("aars"),
                rDir = target.resolve("generated-sources/r"), stamp = target.resolve("android.stamp");
        String digest = digest(aars);
        // The early exit needs both a matching stamp and an existing R directory. The digest takes
        // only the AAR path strings, plus the path and bytes of the app's manifest, res and assets
        // files.
        if (Files.exists(stamp) && Files.readString(stamp).equals(digest) && Files.exists(rDir)) return;

        Files.createDirectories(classes);
        List<String> resDirs = new ArrayList<>();
        Set<String> libraryPackages = new TreeSet<>();
        for (Path aar : aars) {
            // String.replace removes every ".aar" in the name, not only the suffix; each AAR is
            // unpacked into its own folder under target/aars.
            Path out = unpacked.resolve(aar.getFileName().toString().replace(".aar", ""));
            unzip(Files.newInputStream(aar), out, null);
            // Library classes are merged flat into target/classes without their META-INF/ entries.
            // A later jar overwrites a same-named class file from an earlier one.
            for (Path jar : jarsOf(out)) unzip(Files.newInputStream(jar), classes, "META-INF/");
            Path manifest = out.resolve("AndroidManifest.xml");
            // Takes the first package="..." attribute in the AAR manifest; with none, pkg stays
            // null and no R class is made for that AAR.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
            String pkg = m.find() ? m.group(1) : null;
            Path res = out.resolve("res"), rTxt = out.resolve("R.txt");
            // Counts as having resources only if res/ exists and holds at least one entry; an
            // empty res/ is not passed to aapt.
            boolean hasRes = Files.isDirectory(res) && Files.list(res).findAny().isPresent();
            if (hasRes) {
                rewriteForAapt1(res);
                resDirs.add(res.toString());
            }
            // A library gets an R class if it has resources or a non-empty R.txt. For example, an
            // AAR with no res/ but R.txt entries still gets one, since its code may refer to R.
            if (pkg != null && (hasRes || (Files.exists(rTxt) && Files.size(rTxt) > 0))) libraryPackages.add(pkg);
        }
        // Dropped so that the stub loop does not overwrite the app's own R.java with a subclass of
        // itself.
        libraryPackages.remove(APP);

        // Clearing the directory first removes R files of libraries that are no longer on the
        // list.
        deleteTree(rDir);
        Files.createDirectories(rDir);
        // The paths are relative, so the step must run from the project root. src/main/res is the
        // first -S, and aapt gives the leftmost resource directory precedence. --auto-add-overlay
        // lets the library directories add resources the app lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
                "-M", "src/main/AndroidManifest.xml", "-I", frameworkRes, "-S", "src/main/res"));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        if (Files.isDirectory(Paths.get("src/main/assets"))) { cmd.add("-A"); cmd.add("src/main/assets"); }
        cmd.addAll(List.of("-J", rDir.toString(), "-F", target.resolve("resources.ap_").toString()));
        // inheritIO sends aapt's messages to the build log. A non-zero exit throws before the
        // stamp is written, so the next run starts over.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Library R classes extend the app's R, so a library's R$x.y resolves through the superclass.
        Path appR = rDir.resolve(APP.replace('.', '/')).resolve("R.java");
        // Nested R classes lose final so the library stubs below can extend them.
        String r = Files.readString(appR).replace("public static final class ", "public static class ");
        Files.writeString(appR, r);
        List<String> kinds = new ArrayList<>();
        // Collects each nested class name that aapt wrote, such as attr, id or string.
        Matcher k = Pattern.compile("public static class (\\w+) \\{").matcher(r);
        while (k.find()) kinds.add(k.group(1));
        for (String pkg : libraryPackages) {
            StringBuilder sb = new StringBuilder("package " + pkg + ";\npublic final class R {\n");
            // For example, with pkg androidx.appcompat and kind string, this writes "public static
            // class string extends net.elrenor.gobrowserkiosklockdown.R.string {}".
            for (String kind : kinds) sb.append("  public static class ").append(kind).append(" extends ")
                    .append(APP).append(".R.").append(kind).append(" {}\n");
            Path f = rDir.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, sb.append("}\n").toString());
        }
        // Written last, so a run that fails earlier leaves no stamp equal to the digest, and the
        // next run rebuilds.
        Files.writeString(stamp, digest);
    }

    static List<Path> jarsOf(Path aar) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(aar.resolve("classes.jar"))) jars.add(aar.resolve("classes.jar"));
        Path libs = aar.resolve("libs");
        if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) {
            s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
        }
        return jars;
    }

    // aapt 1 cannot read some aapt2-only forms that newer AARs use: rewrite the unpacked copies.
    static void rewriteForAapt1(Path res) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            // The walk is collected before any file is rewritten.
            for (Path f : s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                String x = Files.readString(f), y = x;
                // Matches qualified folders too, such as values-v21.
                boolean values = f.getParent().getFileName().toString().startsWith("values");
                if (values) {
                    y = y.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                    // Both attribute orders are handled. Format is dropped only from attrs whose
                    // name starts with android:.
                    y = y.replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"");
                    y = y.replaceAll("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"", "<attr name=\"$1\"");
                    // Only dimens whose text ends in '%' are turned into typed items.
                    y = y.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\">$2</item>");
                } else {
                    // In layouts and other non-values XML, every "@id/ reference becomes "@+id/,
                    // so an id that no values file declares is created.
                    y = y.replaceAll("\"@id/", "\"@+id/");
                }
                // Files are written only when a rewrite changed them.
                if (!y.equals(x)) Files.writeString(f, y);
            }
        }
    }

    static void unzip(InputStream in, Path dest, String skipPrefix) throws IOException {
        // Closing the ZipInputStream also closes the stream passed in.
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (skipPrefix != null && e.getName().startsWith(skipPrefix)) continue;
                Path f = dest.resolve(e.getName()).normalize();
                // Entries whose normalized path falls outside dest, such as "../x", are skipped.
                if (!f.startsWith(dest)) continue;
                if (e.isDirectory()) { Files.createDirectories(f); continue; }
                Files.createDirectories(f.getParent());
                // Copies only the current entry's bytes, because ZipInputStream stops at the
                // entry's end.
                Files.copy(zip, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse ordering puts "a/b" before "a", so each directory is empty by the time it is
            // deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }

    // The stamp covers the AARs and every file of the app's manifest and resources.
    static String digest(List<Path> aars) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (Path a : aars) md.update(a.toString().getBytes(StandardCharsets.UTF_8));
        // The manifest is always read; if it is missing, readAllBytes throws and the build step
        // fails.
        List<Path> inputs = new ArrayList<>(List.of(Paths.get("src/main/AndroidManifest.xml")));
        for (String dir : List.of("src/main/res", "src/main/assets")) {
            if (Files.isDirectory(Paths.get(dir))) try (Stream<Path> s = Files.walk(Paths.get(dir))) {
                // Sorting keeps the file order, and so the digest, the same between runs.
                s.filter(Files::isRegularFile).sorted().forEach(inputs::add);
            }
        }
        for (Path f : inputs) {
            md.update(f.toString().getBytes(StandardCharsets.UTF_8));
            md.update(Files.readAllBytes(f));
        }
        // 32 digest bytes become 64 hex characters, which are stored as the stamp text.
        return HexFormat.of().formatHex(md.digest());
    }
}
