/*
 * Tests the registry-style preferences command-line tool by running it in a child JVM for each
 * call, with a fresh temporary folder serving as both the user and the system preference root. The
 * run helper launches the child, discards stderr, checks the exit code and returns stdout, which
 * each test compares against the expected output. The tests cover adding and listing values,
 * deleting values, deleting keys, the -L system root, the install-time key, applying a UTF-16
 * command file, and usage errors.
 */
package com.qualara.tools.jregedit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs JRegEdit's main in a child java process, with both preference roots in a temporary folder. */
class JRegEditTest {

    /**
     * A new folder is injected for each test, so no test sees another test's stored preferences.
     */
    @TempDir
    Path dir;

    /** Without DIR/.systemPrefs the JDK would fall back to a folder inside java.home. */
    @BeforeEach
    void createSystemRoot() throws Exception {
        // The folder is new for every test, so this must run before each test rather than once for
        // the class.
        Files.createDirectories(dir.resolve(".systemPrefs"));
    }

    private String run(int expectedExit, String... args) throws Exception {
        // Using this JVM's own java binary keeps the child on the same JDK. The relative
        // target/classes path needs the working directory to be the project root and the main
        // classes to be compiled already.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.util.prefs.userRoot=" + dir, "-Djava.util.prefs.systemRoot=" + dir,
                "-cp", "target/classes", JRegEdit.class.getName()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Stdout is read to the end before waitFor, so a child that fills the pipe cannot block
        // forever.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // On failure, the assertion message shows the child's output.
        assertEquals(expectedExit, p.waitFor(), out);
        return out;
    }

    @Test
    void addsAndLists() throws Exception {
        // Giving -k with no name creates the key and prints nothing.
        assertEquals("", run(0, "-k", "a/b"));
        assertTrue(Files.isDirectory(dir.resolve(".java/.userPrefs/a/b")));
        run(0, "-k", "a", "-n", "x", "-v", "1");
        run(0, "-k", "a", "-n", "y", "-v", "2");
        // Each listed line has the form HCU/key/name, a tab, then the value.
        assertEquals("HCU/a/x\t1\nHCU/a/y\t2\n", run(0, "-k", "a", "-l"));
        assertEquals("HCU/a/y\t2\n", run(0, "-k", "a", "-n", "y", "-l"));
        assertEquals("", run(0, "-k", "a", "-n", "z", "-l"));
        assertEquals("", run(0, "-k", "none", "-l"));
        // Listing a key that does not exist leaves it uncreated.
        assertFalse(Files.exists(dir.resolve(".java/.userPrefs/none")));
    }

    @Test
    void deletesNameOrKeyWithSubkeys() throws Exception {
        run(0, "-k", "a", "-n", "x", "-v", "1");
        run(0, "-k", "a", "-n", "y", "-v", "2");
        run(0, "-k", "a/b", "-n", "z", "-v", "3");
        run(0, "-k", "a", "-n", "x", "-d");
        // Listing a key shows only that key's own names, not values stored in subkeys such as a/b.
        assertEquals("HCU/a/y\t2\n", run(0, "-k", "a", "-l"));
        run(0, "-k", "a", "-d");
        // Deleting key a also removes its subkey a/b.
        assertEquals("", run(0, "-k", "a", "-l") + run(0, "-k", "a/b", "-l"));
    }

    @Test
    void systemRootWithL() throws Exception {
        run(0, "-L", "-k", "s", "-n", "z", "-v", "9");
        assertEquals("HLM/s/z\t9\n", run(0, "-L", "-k", "s", "-l"));
        // Without -L, the user root is read, so the system value does not show.
        assertEquals("", run(0, "-k", "s", "-l"));
    }

    @Test
    void installKeyStoresTimeInSystemRootOnly() throws Exception {
        long before = System.currentTimeMillis();
        assertEquals("", run(0, "-I", "inst"));
        String line = run(0, "-L", "-k", "inst", "-l");
        assertTrue(line.startsWith("HLM/inst/InstallDateTime\t"), line);
        long stored = Long.parseLong(line.substring(line.indexOf('\t') + 1).trim());
        // The stored value must fall between the times taken before and after the child ran.
        assertTrue(stored >= before && stored <= System.currentTimeMillis(), line);
        assertFalse(Files.exists(dir.resolve(".java/.userPrefs/inst")));
    }

    @Test
    void appliesFile() throws Exception {
        Path file = dir.resolve("in.txt");
        Files.writeString(file, String.join("\n",
                "'r' 'HCU' 'src/sub' 'a' '1'",
                "'r' 'HCU' 'src' 'b' '2'",
                "'r' 'HCU' 'dst' 'b' 'old'",
                "'r' 'HCU' 'dst' 'own' '3' ",
                "'r' 'HLM' 'sys' 'n' 'v'",
                "'r' 'HCU' 'src' 'c'",
                "'r' 'HCU'",
                "'c' 'HCU' 'src' 'dst'",
                "'ur' 'HCU' 'src' 'b' "), StandardCharsets.UTF_16);
        assertEquals("", run(0, "-f", file.toString()));
        // After the copy, dst's b becomes 2 instead of old, and its own name is kept.
        assertEquals("HCU/dst/b\t2\nHCU/dst/own\t3\n", run(0, "-k", "dst", "-l"));
        assertEquals("HCU/dst/sub/a\t1\n", run(0, "-k", "dst/sub", "-l"));
        assertEquals("", run(0, "-k", "src", "-l"));
        assertEquals("HLM/sys/n\tv\n", run(0, "-L", "-k", "sys", "-l"));
        // A missing file still exits 0 with no output.
        assertEquals("", run(0, "-f", dir.resolve("missing.txt").toString()));
    }

    @Test
    void badCommandLinePrintsUsage() throws Exception {
        // The cases are no arguments at all, -l together with -d, and -k with no value after it.
        for (String[] args : new String[][] {{}, {"-k", "a", "-l", "-d"}, {"-k"}}) {
            String out = run(1, args);
            assertTrue(out.startsWith("Invalid paramer") && out.contains("Usage:"), out);
        }
    }
}
