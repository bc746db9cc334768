/*
 * Command-line helper that reads legacy binary Office files with Apache POI and writes their text
 * content as JSON to an output file, reporting only a status JSON on standard output. main
 * dispatches on the operation name to sheets, which renders every non-empty cell through
 * cellValue, or to slides, which first rejects encrypted files and then walks each slide's shapes
 * through the recursive collect. collect and slides share a two-slot titles array per slide, and
 * the only class-level state is the MAX_ROWS constant.
 */
package alrerix;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.hslf.usermodel.HSLFGroupShape;
import org.apache.poi.hslf.usermodel.HSLFShape;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hslf.usermodel.HSLFTable;
import org.apache.poi.hslf.usermodel.HSLFTextParagraph;
import org.apache.poi.hslf.usermodel.HSLFTextShape;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.sl.usermodel.TextShape;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public final class LegacyOfficeReader {

    /**
     * Caps how many rows with data per sheet have their cells emitted; rowsWithData and lastRow
     * keep counting past it, so callers can tell the output was cut.
     */
    private static final int MAX_ROWS = 2000;

    /**
     * Arguments are operation ("sheets" or "slides"), input path and output path. Success prints
     * {"ok":true} and exits 0, a password-protected file exits 2, any other failure exits 3, and a
     * class that fails to link exits 4.
     */
    public static void main(final String[] args) {
        try {
            // A wrong argument count lands in the generic catch, so it reports
            // "legacy-office-args" with exit code 3.
            if (args.length != 3) throw new IllegalArgumentException("legacy-office-args");
            final File file = new File(args[1]);
            final JSONObject result;
            switch (args[0]) {
                case "sheets" -> result = sheets(file);
                case "slides" -> result = slides(file);
                default -> throw new IllegalArgumentException("legacy-office-op");
            }
            // The result is written before "ok" is printed, so a failed write reports an error
            // instead of success.
            Files.writeString(new File(args[2]).toPath(), result.toString(), StandardCharsets.UTF_8);
            System.out.print("{\"ok\":true}");
        } catch (final EncryptedDocumentException exception) {
            System.out.print("{\"ok\":false,\"error\":\"document-password-required\"}");
            System.exit(2);
        } catch (final LinkageError exception) {
            System.out.print("{\"ok\":false,\"error\":\"document-office-adapter-unavailable\"}");
            System.exit(4);
        } catch (final Throwable exception) {
            // Exceptions without a message report their class name, e.g. a bare
            // NullPointerException yields "NullPointerException".
            final String message = exception.getMessage() == null
                    ? exception.getClass().getSimpleName()
                    : exception.getMessage();
            System.out.print(new JSONObject().put("ok", false).put("error", message).toString());
            System.exit(3);
        }
    }

    /**
     * Formula cells are rendered from their cached result type, not re-evaluated, so =1+1 cached
     * as NUMERIC 2 gives "2". Blank and other types give "", which the caller treats as no data.
     */
    private static String cellValue(final Cell cell, final DataFormatter formatter) {
        final CellType type = cell.getCellType() == CellType.FORMULA
                ? cell.getCachedFormulaResultType()
                : cell.getCellType();
        return switch (type) {
            case STRING -> cell.getRichStringCellValue().getString();
            case NUMERIC -> {
                if (DateUtil.isCellDateFormatted(cell)) {
                    // A value with a time of 14:30:45 renders as the date, a space and "14:30",
                    // because seconds and nanos are zeroed.
                    final var date = cell.getLocalDateTimeCellValue();
                    // Dates without a time part are rendered as plain dates.
                    yield date.toLocalTime().toSecondOfDay() == 0
                            ? date.toLocalDate().toString()
                            : date.toLocalDate() + " " + date.toLocalTime().withSecond(0).withNano(0);
                }
                // Plain numbers use the cell's own format, so 0.5 under a "0%" format becomes
                // "50%".
                yield formatter.formatRawCellContents(
                        cell.getNumericCellValue(),
                        cell.getCellStyle().getDataFormat(),
                        cell.getCellStyle().getDataFormatString());
            }
            case BOOLEAN -> cell.getBooleanCellValue() ? "TRUE" : "FALSE";
            case ERROR -> {
                try {
                    // Codes unknown to FormulaError throw IllegalArgumentException, which maps to
                    // "#ERROR".
                    yield FormulaError.forInt(cell.getErrorCellValue()).getString();
                } catch (IllegalArgumentException e) {
                    yield "#ERROR";
                }
            }
            default -> "";
        };
    }

    private static JSONObject sheets(final File file) throws Exception {
        final JSONArray sheets = new JSONArray();
        final DataFormatter formatter = new DataFormatter();
        // Opened read-only with no password, so an encrypted workbook surfaces as
        // EncryptedDocumentException in main.
        try (var workbook = WorkbookFactory.create(file, null, true)) {
            for (int sheetIndex = 0; sheetIndex < workbook.getNumberOfSheets(); sheetIndex++) {
                var sheet = workbook.getSheetAt(sheetIndex);
                final JSONArray cells = new JSONArray();
                int rowsWithData = 0;
                int lastRow = 0;
                for (final var row : sheet) {
                    boolean rowHasData = false;
                    for (final var cell : row) {
                        final String value = cellValue(cell, formatter);
                        String formula = null;
                        // The formula text is prefixed with "="; if reading it throws, the cell
                        // keeps only its cached value.
                        if (cell.getCellType() == CellType.FORMULA) {
                            try {
                                formula = "=" + cell.getCellFormula();
                            } catch (RuntimeException e) {
                                // formula stays null.
                            }
                        }
                        // A cell is dropped only when it has neither a value nor a formula, so a
                        // formula with an empty cached string is still emitted.
                        if (value.isEmpty() && formula == null) continue;
                        rowHasData = true;
                        // Cells are only emitted for the first MAX_ROWS rows with data; counting continues.
                        if (rowsWithData < MAX_ROWS) {
                            // Each entry is [1-based row, 0-based column, rendered value, formula
                            // or null].
                            cells.put(new JSONArray()
                                    .put(row.getRowNum() + 1)
                                    .put(cell.getColumnIndex())
                                    .put(value)
                                    .put(formula == null ? JSONObject.NULL : formula));
                        }
                    }
                    if (rowHasData) {
                        rowsWithData++;
                        // Overwritten for every data row, so it ends as the 1-based number of the
                        // last data row seen, or 0 for an empty sheet.
                        lastRow = row.getRowNum() + 1;
                    }
                }
                sheets.put(new JSONObject()
                        .put("name", sheet.getSheetName())
                        .put("hidden", workbook.isSheetHidden(sheetIndex) || workbook.isSheetVeryHidden(sheetIndex))
                        .put("rowsWithData", rowsWithData)
                        .put("lastRow", lastRow)
                        .put("cells", cells));
            }
        }
        return new JSONObject().put("sheets", sheets);
    }

    /**
     * Collects table and text blocks from the shapes. titles[0] receives the first title text found,
     * titles[1] holds the slide's own title used to recognize it.
     */
    private static void collect(
            final List<HSLFShape> shapes, final JSONArray blocks, final String[] titles) {
        for (final var shape : shapes) {
            // Tables are tested before groups because an HSLFTable is itself a group shape;
            // reversing the order would break tables into separate text blocks.
            if (shape instanceof HSLFTable table) {
                final JSONArray rows = new JSONArray();
                // Tables become a row-major grid of cell text, and absent cells become "" so every
                // row has the full column count.
                for (int r = 0; r < table.getNumberOfRows(); r++) {
                    final JSONArray row = new JSONArray();
                    for (int c = 0; c < table.getNumberOfColumns(); c++) {
                        final var cell = table.getCell(r, c);
                        row.put(cell == null ? "" : cell.getText());
                    }
                    rows.put(row);
                }
                blocks.put(new JSONObject().put("table", rows));
            } else if (shape instanceof HSLFGroupShape group) {
                // Recursion shares blocks and titles, so grouped text keeps its place among
                // siblings and a title inside a group can still be found.
                collect(group.getShapes(), blocks, titles);
            } else if (shape instanceof HSLFTextShape text) {
                // Empty or null text is skipped entirely and can never become the title.
                final String value = text.getText() == null ? "" : text.getText().trim();
                if (value.isEmpty()) continue;
                var placeholder = text.getTextPlaceholder();
                boolean isTitle = placeholder == TextShape.TextPlaceholder.TITLE
                        || placeholder == TextShape.TextPlaceholder.CENTER_TITLE
                        || TextShape.TextPlaceholder.isTitle(text.getRunType());
                // Only the first title-like shape, or one matching the slide's own title, becomes
                // the title; later ones go into blocks as text. Whitespace runs collapse, so
                // "Q1\nResults" becomes "Q1 Results", while block text keeps its line breaks.
                if (titles[0] == null && (isTitle || value.equals(titles[1]))) {
                    titles[0] = value.replaceAll("\\s+", " ");
                } else {
                    blocks.put(new JSONObject().put("text", value));
                }
            }
        }
    }

    private static JSONObject slides(final File file) throws Exception {
        final JSONArray slides = new JSONArray();
        // Encrypted presentations carry an EncryptionInfo stream in the root directory.
        try (var filesystem = new POIFSFileSystem(file, true)) {
            if (filesystem.getRoot().hasEntry("EncryptionInfo")) {
                throw new EncryptedDocumentException("document-password-required");
            }
        }
        try (var input = new FileInputStream(file);
             var show = new HSLFSlideShow(input)) {
            for (final var slide : show.getSlides()) {
                final JSONArray blocks = new JSONArray();
                // Slot 1 holds the trimmed slide title for matching; slot 0 starts null and is
                // filled by collect.
                final String[] titles = {null, slide.getTitle() == null ? null : slide.getTitle().trim()};
                collect(slide.getShapes(), blocks, titles);
                StringBuilder notes = new StringBuilder();
                var notesSlide = slide.getNotes();
                if (notesSlide != null) {
                    // Each paragraph group's raw text is trimmed, and non-empty groups are joined
                    // with "\n", with no leading newline.
                    for (var paragraphs : notesSlide.getTextParagraphs()) {
                        final String text = HSLFTextParagraph.getRawText(paragraphs).trim();
                        if (!text.isEmpty()) {
                            notes.append(notes.length() == 0 ? "" : "\n").append(text);
                        }
                    }
                }
                slides.put(new JSONObject()
                        .put("title", titles[0] == null ? "" : titles[0])
                        .put("blocks", blocks)
                        .put("notes", notes.toString()));
            }
        }
        return new JSONObject().put("slides", slides);
    }
}
