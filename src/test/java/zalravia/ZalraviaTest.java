/*
 * Runs the whole program through its main window and also tests readCSV directly. The main test
 * checks the menus, then opens logs through the Open file chooser. A valid log brings up Select
 * PIDs and charts the ticked PID, and a second log with the same header is charted without the
 * dialog. A log lacking Device Time gives an Invalid error and leaves the previous chart in place.
 * Finally Prefs switches the time column to GPS Time and the chart's first x value is checked
 * against it.
 */
package zalravia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZalraviaTest {

    /**
     * Shared two-row sample log, also used by SelectPanelTest and ZalraviaChartPanelTest; only the
     * four columns after the two time columns are offered as PIDs.
     */
    static final String LOG = "GPS Time, Device Time, Longitude, Latitude, Engine RPM(rpm), Speed (OBD)(km/h)\n"
            + "Fri Nov 08 00:17:16 EST 2013,08-Nov-2013 00:17:16.460,-78.981,43.017,800,10\n"
            + "Fri Nov 08 00:17:17 EST 2013,08-Nov-2013 00:17:17.460,-78.980,43.018,850,12\n";

    @TempDir
    Path dir;

    @Test
    void fileOpenShowsSelectPidsThenChartsLogs() throws Exception {
        Path a = Files.writeString(dir.resolve("a.csv"), LOG);
        Path b = Files.writeString(dir.resolve("b.csv"), LOG);
        Path bad = Files.writeString(dir.resolve("bad.csv"), LOG.replace("Device Time", "Clock"));

        Zalravia.main(new String[0]);
        // Lets events queued so far on the event thread run before the frames are searched.
        Gui.edt(() -> { });
        JFrame frame = null;
        for (Frame f : Frame.getFrames()) {
            if (f.isShowing() && "ZALRAVIA".equals(f.getTitle())) {
                frame = (JFrame) f;
            }
        }
        JMenu file = frame.getJMenuBar().getMenu(0);
        JMenu help = frame.getJMenuBar().getMenu(1);
        assertEquals(List.of("File", "Open", "PIDs", "Prefs", "Exit", "Help", "About"), List.of(file.getText(),
                file.getItem(0).getText(), file.getItem(1).getText(), file.getItem(3).getText(),
                file.getItem(5).getText(), help.getText(), help.getItem(0).getText()));
        JMenuItem pids = file.getItem(1);
        // PIDs stays disabled until a log has been charted.
        assertFalse(pids.isEnabled());

        open(file.getItem(0), a);
        JDialog select = Gui.dialog("Select PIDs");
        JTable table = Gui.find(select, JTable.class);
        List<Object> listed = new ArrayList<>();
        for (int row = 0; row < table.getRowCount(); row++) {
            listed.add(table.getValueAt(row, 0));
        }
        assertEquals(List.of("Longitude", "Latitude", "Engine RPM(rpm)", "Speed (OBD)(km/h)"), listed);
        Gui.edt(() -> {
            table.setValueAt(true, 2, 1);
            Gui.find(select, JButton.class, "Ok").doClick(0);
        });
        Gui.edt(() -> { });
        assertTrue(pids.isEnabled());
        // The chart title is the opened file's name.
        assertEquals("a.csv", title(frame));

        open(file.getItem(0), b);
        Gui.edt(() -> { });
        // b.csv has the same header as a.csv, so it is charted directly without showing Select
        // PIDs.
        assertFalse(select.isShowing());
        assertEquals("b.csv", title(frame));

        open(file.getItem(0), bad);
        JDialog invalid = Gui.dialog("Invalid");
        // bad.csv renames Device Time to Clock, which is rejected; the chart keeps showing b.csv.
        assertEquals("Invalid CSV format", Gui.find(invalid, JOptionPane.class).getMessage());
        Gui.edt(invalid::dispose);
        Gui.edt(() -> { });
        assertEquals("b.csv", title(frame));

        // Prefs picks GPS Time, the PID dialog is cancelled: a log with the same header still charts, by GPS Time.
        SwingUtilities.invokeLater(() -> file.getItem(3).doClick(0));
        // Setting the option pane's value closes its Input dialog as if OK had been pressed.
        JOptionPane prefs = Gui.find(Gui.dialog("Input"), JOptionPane.class);
        try {
            Gui.edt(() -> {
                prefs.setInputValue("GPS Time");
                prefs.setValue(JOptionPane.OK_OPTION);
            });
            Gui.dialog("Select PIDs");
            // Cancel is looked up in the earlier select dialog, so this relies on Select PIDs
            // being the same dialog object as before.
            Gui.edt(() -> Gui.find(select, JButton.class, "Cancel").doClick(0));
            open(file.getItem(0), a);
            Gui.edt(() -> { });
            assertEquals("a.csv", title(frame));
            // The first x value equals the first row's GPS Time, 00:17:16 EST, as UTC epoch
            // milliseconds.
            assertEquals(Instant.parse("2013-11-08T05:17:16Z").toEpochMilli(), Gui.find(frame.getContentPane(),
                    ChartPanel.class).getChart().getXYPlot().getDataset().getXValue(0, 0));
        } finally {
            Zalravia.tsColumn = "Device Time";
        }
        frame.dispose();
    }

    private static void open(JMenuItem item, Path path) throws Exception {
        // The file chooser is modal, so the click is queued rather than run through invokeAndWait,
        // which would block.
        SwingUtilities.invokeLater(() -> item.doClick(0));
        JFileChooser fc = Gui.find(Gui.dialog("Open"), JFileChooser.class);
        Gui.edt(() -> {
            fc.setSelectedFile(path.toFile());
            // approveSelection closes the chooser as if Open had been pressed.
            fc.approveSelection();
        });
    }

    private static String title(JFrame frame) {
        return Gui.find(frame.getContentPane(), ChartPanel.class).getChart().getTitle().getText();
    }

    @Test
    void readCsvKeepsAskedColumnsInFileOrder() throws Exception {
        Path a = Files.writeString(dir.resolve("a.csv"), LOG);
        // Only the asked columns come back, keyed by header without the space after each comma,
        // with values in row order.
        Map<String, List<String>> some = Zalravia.readCSV(a.toFile(), List.of("Device Time", "Engine RPM(rpm)"));
        assertEquals(Map.of("Device Time", List.of("08-Nov-2013 00:17:16.460", "08-Nov-2013 00:17:17.460"),
                "Engine RPM(rpm)", List.of("800", "850")), some);
        Map<String, List<String>> all = Zalravia.readCSV(a.toFile(), null);
        // With null, all six columns are read.
        assertEquals(6, all.size());
        assertEquals(List.of("43.017", "43.018"), all.get("Latitude"));
    }
}
