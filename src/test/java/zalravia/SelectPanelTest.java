/*
 * Drives SelectPanel over a four-PID log with its table and buttons. It checks that Reset clears
 * every tick, and that Ok with nothing ticked shows an error dialog and charts nothing. It also
 * checks that Ok with one PID ticked hands that PID, plus the columns the chart reads, to
 * ZalraviaChartPanel.
 */
package zalravia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SelectPanelTest {

    @Test
    void okChartsTickedPidsAndNeedsOne(@TempDir Path dir) throws Exception {
        Path log = Files.writeString(dir.resolve("log.csv"), ZalraviaTest.LOG);
        JDialog jd = new JDialog();
        ZalraviaChartPanel cp = new ZalraviaChartPanel();
        SelectPanel sp = new SelectPanel(jd, cp, log.toFile(),
                List.of("Longitude", "Latitude", "Engine RPM(rpm)", "Speed (OBD)(km/h)"));
        JTable table = Gui.find(sp, JTable.class);
        JButton ok = Gui.find(sp, JButton.class, "Ok");

        Gui.edt(() -> {
            // Column 1 holds the tick box; rows 2 and 3 are the RPM and speed PIDs, in the order
            // passed to the constructor.
            table.setValueAt(true, 2, 1);
            table.setValueAt(true, 3, 1);
            Gui.find(sp, JButton.class, "Reset").doClick(0);
        });
        for (int row = 0; row < table.getRowCount(); row++) {
            assertEquals(false, table.getValueAt(row, 1));
        }
        // Queued with invokeLater, not edt, because the error dialog is modal and would block
        // invokeAndWait until dismissed.
        SwingUtilities.invokeLater(() -> ok.doClick(0));
        JDialog error = Gui.dialog("Pidantic Error");
        assertEquals("At least one PID must be selected.", Gui.find(error, JOptionPane.class).getMessage());
        Gui.edt(error::dispose);
        assertNull(Gui.find(cp, ChartPanel.class));

        Gui.edt(() -> {
            table.setValueAt(true, 3, 1);
            ok.doClick(0);
        });
        assertEquals(List.of("Speed (OBD)(km/h)"), cp.selectedCols);
        // The ticked PID comes first, followed by the Device Time, Latitude and Longitude columns
        // that the chart reads besides the chosen PIDs.
        assertEquals(List.of("Speed (OBD)(km/h)", "Device Time", "Latitude", "Longitude"), cp.allCols);
        ChartPanel chart = Gui.find(cp, ChartPanel.class);
        assertNotNull(chart);
        assertEquals("Speed (OBD)(km/h)", chart.getChart().getXYPlot().getDataset(0).getSeriesKey(0));
    }
}
