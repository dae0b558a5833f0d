/*
 * Tests the daemon end to end. Its main class is started in a separate java process with the
 * current JVM and class path, one request line is written to its standard input, and its output is
 * read back. The run helper copies the sales fixture into the temp folder and sends a request that
 * points at that copy. It then follows the REFRESH line to the result file, which the tests parse
 * as pivot cells, a filter reply or an export reply naming a file to open.
 */
package com.gallarel.olap.daemon;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the daemon main in a child JVM (it calls System.exit), as OlapProcess does. */
class RunnableDaemonTest {

    /**
     * JUnit gives each test method a new folder. The two runs inside one test share it, which is
     * why run writes T.data again every time.
     */
    @TempDir
    Path dir;

    private String fixture(String name) throws Exception {
        return new String(getClass().getResourceAsStream("/olap/" + name).readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Sends the request; returns the result file named by the REFRESH line. */
    private String run(String request) throws Exception {
        Path data = dir.resolve("T.data"); // the daemon deletes it after reading
        Files.writeString(data, fixture("sales.dat"));
        // Standard error is discarded and standard output goes to the file out, so the reply can
        // still be read after the process has exited.
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), RunnableDaemon.class.getName(),
                "1", "J1", dir.resolve("log").toString(), dir.resolve("rep").toString(), "", "false", "16000", "0",
                dir.resolve("application.conf").toString())
                .redirectError(ProcessBuilder.Redirect.DISCARD).redirectOutput(dir.resolve("out").toFile()).start();
        try (OutputStream in = p.getOutputStream()) {
            // port 1: the box style download of the exporters fails at once
            in.write(("K1<@ukey@><@sinfo@>http://127.0.0.1:1<@contPath@>1<@dbType@>" + data
                    + "<@cacheFilePath@>false<@cacheUpdateFlag@>" + request + "<@a@>SELECT * FROM SALES<@EOF@>\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        // The process is killed whether or not it ended, so a hanging daemon does not outlive the
        // test. Only then is the timeout asserted.
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        p.destroyForcibly();
        assertTrue(ended, "daemon still running after 60 s");
        String out = Files.readString(dir.resolve("out")).trim();
        assertTrue(out.startsWith("REFRESH<@c@>"), out);
        return Files.readString(Path.of(out.substring("REFRESH<@c@>".length())));
    }

    private static double value(JsonArray cells, int r, int c) {
        return cells.get(r).getAsJsonArray().get(c).getAsJsonObject().get("Value").getAsDouble();
    }

    @Test
    void sliceAndFilter() throws Exception {
        // rows East, West, Grand Total; columns 2023, 2024, Grand Total x (AMOUNT, RATIO)
        JsonArray cells = JsonParser.parseString(run(fixture("slice.xml"))).getAsJsonObject().getAsJsonArray("DataCells");
        // Each year column holds AMOUNT then RATIO, so the column index is 2 * year + measure. (0,
        // 0) is East 2023 AMOUNT, (1, 3) is West 2024 RATIO and (2, 5) is the grand total RATIO.
        assertEquals(160, value(cells, 0, 0));
        // West 2024: sum(AMOUNT) / sum(COST) = 100 / 75, not a ratio of single records
        assertEquals(100.0 / 75, value(cells, 1, 3), 1e-9);
        assertEquals(490.0 / 255, value(cells, 2, 5), 1e-9);

        assertEquals("{\"Type\":\"Filter\", \"Items\":[\"East\",\"West\"]}", run(fixture("filter.xml")));
    }

    @Test
    void failedRunAnswersTheErrorMarker() throws Exception {
        // without arguments the run fails before the request is used
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), RunnableDaemon.class.getName())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        p.getOutputStream().close();
        // Standard output is read to its end before waiting, so the child cannot block on a full
        // pipe. The exit code must be 1 and the output exactly the error marker.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(1, p.waitFor());
        assertEquals("DAEMON-RUN-ERR<@c@> 'timeout' ", out);
    }

    @Test
    void exportsXlsxAndHml() throws Exception {
        // Each case gives three values: the format written into the fixture, the expected file
        // extension, and the first bytes of that file. These are PK for the zip container of xlsx
        // and <?xml for the HML text.
        for (String[] c : new String[][] { { "xls", "xlsx", "PK" }, { "hml", "hwp", "<?xml" } }) {
            String res = run(fixture("export.xml").replace("\"xls\"", "\"" + c[0] + "\""));
            // {"Type":"Export",...}<@r@><export file><@c@><download name>
            String file = res.substring(res.indexOf("<@r@>") + 5, res.indexOf("<@c@>"));
            assertTrue(file.endsWith("." + c[1]), res);
            // copyOf pads a shorter file with zero bytes, so a truncated file fails the comparison
            // instead of throwing.
            byte[] head = Arrays.copyOf(Files.readAllBytes(Path.of(file)), c[2].length());
            assertArrayEquals(c[2].getBytes(StandardCharsets.US_ASCII), head, file);
        }
    }
}
