/*
 * Runs LegacyOfficeReader as its callers do, in a child JVM on this test run's class path, on
 * files that POI's own writers make in a temp folder, and checks the status line, the exit code
 * and the JSON written to the output file.
 */
package alrerix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.FormulaError;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test builds its input with POI, runs the reader through runOn, and compares the child's
 * exit code, standard output and output file against fixed expectations.
 */
class LegacyOfficeReaderTest {

    /**
     * JUnit gives each test a fresh folder, so an out.json left by one test is never read back by
     * another.
     */
    @TempDir
    Path dir;

    /**
     * The child JVMs get this JVM's own class path, so they find the reader class and the POI jars
     * it links against.
     */
    private static final String CLASS_PATH = System.getProperty("java.class.path");

    /** Exit code, standard output and the text of the temp folder's out.json ("" when unwritten). */
    private record Run(int exit, String stdout, String out) {}

    /**
     * Most tests use the full class path; only the scratchpad case passes a trimmed one to runOn.
     */
    private Run run(final String... args) throws Exception {
        return runOn(CLASS_PATH, args);
    }

    private Run runOn(final String classPath, final String... args) throws Exception {
        final List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + "/bin/java", "-cp", classPath, "alrerix.LegacyOfficeReader"));
        command.addAll(List.of(args));
        final Process process = new ProcessBuilder(command)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        // Standard output is read to its end before waitFor, so a child that fills the pipe cannot
        // block while the test waits for it to exit; standard error is discarded for the same
        // reason.
        final String stdout = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        final int exit = process.waitFor();
        // out.json is read whatever arguments were passed, so a run that fails before writing, or
        // writes elsewhere, records "".
        final Path out = Path.of(out());
        return new Run(exit, stdout, Files.exists(out) ? Files.readString(out) : "");
    }

    /** The OUT path that every run's result is read back from. */
    private String out() {
        return dir.resolve("out.json").toString();
    }

    /**
     * Both sides are parsed and printed again, so the line breaks and indentation in the expected
     * text blocks do not affect the comparison.
     */
    private static void assertJson(final String expected, final String actual) {
        assertEquals(new JSONObject(expected).toString(), new JSONObject(actual).toString());
    }

    private String write(final String name, final HSSFWorkbook workbook) throws Exception {
        final File file = dir.resolve(name).toFile();
        // The resource list closes both the workbook and the stream once the bytes are written.
        try (workbook; var output = new FileOutputStream(file)) {
            workbook.write(output);
        }
        return file.getPath();
    }

    /**
     * The expected JSON shows rows counted from 1 and columns from 0, with each cell as row,
     * column, formatted text and formula or null.
     */
    @Test
    void sheetsWritesEachSheetsCells() throws Exception {
        final var workbook = new HSSFWorkbook();
        final var data = workbook.createSheet("Data");
        final var format = workbook.createDataFormat();
        final var percent = workbook.createCellStyle();
        percent.setDataFormat(format.getFormat("0%"));
        final var date = workbook.createCellStyle();
        date.setDataFormat(format.getFormat("yyyy-mm-dd"));
        final var dateTime = workbook.createCellStyle();
        dateTime.setDataFormat(format.getFormat("yyyy-mm-dd hh:mm:ss"));

        final var first = data.createRow(0);
        first.createCell(0).setCellValue("text");
        first.createCell(1).setCellValue(42);
        first.createCell(2).setCellValue(0.5);
        first.getCell(2).setCellStyle(percent);
        final var second = data.createRow(1);
        second.createCell(0).setCellValue(LocalDate.of(2024, 3, 15));
        second.getCell(0).setCellStyle(date);
        second.createCell(1).setCellValue(LocalDateTime.of(2024, 3, 15, 14, 30, 45));
        second.getCell(1).setCellStyle(dateTime);
        second.createCell(2).setCellValue(true);
        final var third = data.createRow(2);
        third.createCell(0).setCellFormula("1+1");
        third.createCell(1).setCellErrorValue(FormulaError.DIV0.getCode());
        third.createCell(2);
        // A formula whose cached result is "" is still a cell.
        third.createCell(3).setCellFormula("\"\"");
        // Evaluating stores each formula's result in the file, which the expected JSON shows as
        // "2" and "".
        workbook.getCreationHelper().createFormulaEvaluator().evaluateAll();
        // A row holding only a blank cell is no data row, so lastRow stays at 3.
        data.createRow(4).createCell(0);
        workbook.createSheet("Hidden").createRow(0).createCell(0).setCellValue("secret");
        // The hidden sheet is still listed, with hidden true and its cell.
        workbook.setSheetHidden(1, true);
        workbook.createSheet("Empty");

        final Run run = run("sheets", write("book.xls", workbook), out());

        assertEquals(0, run.exit());
        assertEquals("{\"ok\":true}", run.stdout());
        // The blank cell at column 2 of the third row is left out, and the date-time format drops
        // the seconds, giving "2024-03-15 14:30".
        assertJson("""
                {"sheets":[
                 {"name":"Data","hidden":false,"rowsWithData":3,"lastRow":3,"cells":[
                  [1,0,"text",null],[1,1,"42",null],[1,2,"50%",null],
                  [2,0,"2024-03-15",null],[2,1,"2024-03-15 14:30",null],[2,2,"TRUE",null],
                  [3,0,"2","=1+1"],[3,1,"#DIV/0!",null],[3,3,"","=\\"\\""]]},
                 {"name":"Hidden","hidden":true,"rowsWithData":1,"lastRow":1,"cells":[[1,0,"secret",null]]},
                 {"name":"Empty","hidden":false,"rowsWithData":0,"lastRow":0,"cells":[]}]}
                """, run.out());
    }

    @Test
    void slidesWritesTitleBlocksAndNotes() throws Exception {
        final File file = dir.resolve("deck.ppt").toFile();
        try (var show = new HSLFSlideShow(); var output = new FileOutputStream(file)) {
            final var first = show.createSlide();
            // The expected title "Q1 Results" shows the line break in a title joined with a space.
            first.addTitle().setText("Q1\nResults");
            // Only the first title becomes the slide's title; this one is expected as an ordinary
            // text block.
            first.addTitle().setText("Second title");
            first.createTextBox().setText("Line one\nLine two");
            // The cell at row 1, column 1 is never set and is expected as "".
            final var table = first.createTable(2, 2);
            table.getCell(0, 0).setText("a");
            table.getCell(0, 1).setText("b");
            table.getCell(1, 0).setText("c");
            // Text inside a group is expected as its own block, in place between the table and the
            // last box.
            first.createGroup().createTextBox().setText("grouped");
            first.createTextBox().setText("last");
            // A slide with no title is expected with title "".
            show.createSlide().createTextBox().setText("untitled");
            show.write(output);
        }

        final Run run = run("slides", file.getPath(), out());

        assertEquals(0, run.exit());
        assertEquals("{\"ok\":true}", run.stdout());
        assertJson("""
                {"slides":[
                 {"title":"Q1 Results","notes":"","blocks":[
                  {"text":"Second title"},{"text":"Line one\\nLine two"},{"table":[["a","b"],["c",""]]},
                  {"text":"grouped"},{"text":"last"}]},
                 {"title":"","notes":"","blocks":[{"text":"untitled"}]}]}
                """, run.out());
    }

    /**
     * With 2003 rows of 2 cells, 4000 emitted cells means 2000 rows are written, yet the counts
     * cover all 2003.
     */
    @Test
    void sheetsCapsEmittedRowsButKeepsCounting() throws Exception {
        final var workbook = new HSSFWorkbook();
        final var sheet = workbook.createSheet("Big");
        for (int r = 0; r < 2003; r++) {
            final var row = sheet.createRow(r);
            row.createCell(0).setCellValue(r);
            row.createCell(1).setCellValue("x");
        }

        final Run run = run("sheets", write("big.xls", workbook), out());

        final var result = new JSONObject(run.out()).getJSONArray("sheets").getJSONObject(0);
        final var cells = result.getJSONArray("cells");
        assertEquals(4000, cells.length());
        // Cell 3999 is the second cell of the 2000th row, holding "x" at row 2000 when rows count
        // from 1.
        assertEquals("[2000,1,\"x\",null]", cells.getJSONArray(3999).toString());
        assertEquals(2003, result.getInt("rowsWithData"));
        assertEquals(2003, result.getInt("lastRow"));
    }

    /**
     * The statuses checked here map to exit 2 for a password-protected document, 3 for bad
     * arguments, an unknown operation, a missing input or an unwritable output, and 4 when the
     * slide classes cannot load.
     */
    @Test
    void failuresReportTheirStatusAndExitCode() throws Exception {
        final String out = out();
        final String password = "{\"ok\":false,\"error\":\"document-password-required\"}";
        // While this password is set, POI writes the workbook encrypted; clearing it in finally
        // keeps later writes on this thread plain.
        Biff8EncryptionKey.setCurrentUserPassword("secret");
        final String locked;
        try {
            final var workbook = new HSSFWorkbook();
            workbook.createSheet("Locked").createRow(0).createCell(0).setCellValue("hidden");
            locked = write("locked.xls", workbook);
        } finally {
            Biff8EncryptionKey.setCurrentUserPassword(null);
        }
        assertEquals(new Run(2, password, ""), run("sheets", locked, out));

        final File encrypted = dir.resolve("encrypted.ppt").toFile();
        // This container holds only an EncryptionInfo stream of eight zero bytes, which the slide
        // reader is expected to treat as needing a password.
        try (var filesystem = new POIFSFileSystem(); var output = new FileOutputStream(encrypted)) {
            filesystem.createDocument(new ByteArrayInputStream(new byte[8]), "EncryptionInfo");
            filesystem.writeFilesystem(output);
        }
        assertEquals(new Run(2, password, ""), run("slides", encrypted.getPath(), out));

        // Leaving out OUT is reported as an argument error before any file is read.
        assertEquals(new Run(3, "{\"ok\":false,\"error\":\"legacy-office-args\"}", ""), run("sheets", locked));
        // "words" is not an operation the reader accepts, so it fails with the operation error,
        // even though the input and output are valid.
        assertEquals(new Run(3, "{\"ok\":false,\"error\":\"legacy-office-op\"}", ""), run("words", locked, out));

        // For a file that does not exist only the exit code and a non-empty error are checked, not
        // the message text.
        final Run absent = run("sheets", dir.resolve("missing.xls").toString(), out);
        assertEquals(3, absent.exit());
        assertFalse(new JSONObject(absent.stdout()).getString("error").isEmpty());

        // The output is written before "ok" is printed, so an unwritable OUT is a failure too.
        final String plain = write("plain.xls", new HSSFWorkbook());
        // The parent folder does not exist, so the write fails.
        final String unwritable = dir.resolve("no-such-folder").resolve("out.json").toString();
        final Run unwritten = run("sheets", plain, unwritable);
        assertEquals(3, unwritten.exit());
        // The expected error text is the output path itself.
        assertEquals(unwritable, new JSONObject(unwritten.stdout()).getString("error"));

        // Without poi-scratchpad on the class path, the slide classes fail to link.
        final String withoutScratchpad = Arrays.stream(CLASS_PATH.split(File.pathSeparator))
                .filter(entry -> !entry.contains("poi-scratchpad"))
                .collect(Collectors.joining(File.pathSeparator));
        // The input here is a workbook, not a slide show, so exit 4 comes from the missing classes
        // rather than from reading the file.
        assertEquals(new Run(4, "{\"ok\":false,\"error\":\"document-office-adapter-unavailable\"}", ""),
                runOn(withoutScratchpad, "slides", plain, out));
    }
}
