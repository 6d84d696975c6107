/*
 * Shows a table of CSV column labels, each with an include checkbox, inside a dialog that this
 * panel does not create. Ok gathers the checked labels and adds the timestamp, Latitude and
 * Longitude columns. It then hides the dialog, reads the file through Zalravia.readCSV and hands
 * the data to the chart panel. Reset clears every checkbox and Cancel only hides the dialog. The
 * table model keeps its state while hidden, so reopening the same dialog shows the earlier
 * choices, and setCSVFile lets a later Ok read a different file.
 */
package zalravia;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

public class SelectPanel extends JPanel
{
    /**
     * File that Ok reads; replaced through setCSVFile when a file with the same header is
     * reopened, so the panel and its checkboxes are reused.
     */
    private File file;

    public void setCSVFile(File file) {
        this.file = file;
    }

    public File getCSVFile() {
        return file;
    }

    public SelectPanel(final JDialog jd, final ZalraviaChartPanel cp, File csvFile, final List<String> cols) {
        super(new BorderLayout());

        file = csvFile;

        setPreferredSize(new Dimension(500, 400));
        setBorder(new EmptyBorder(10, 10, 15, 10));

        Object[] columnNames = {"Column", "Include"};
        // One row per label in cols, in list order, each starting unchecked; an empty list gives
        // an empty table, and Ok then always reports the no-selection error.
        Object data[][] = new Object[cols.size()][2];

        int i = 0;
        for (String col : cols) {
            data[i][0] = col;
            data[i++][1] = false;
        }

        final DefaultTableModel dtm = new DefaultTableModel(data, columnNames)
        {

            @Override
            public boolean isCellEditable(int row, int column) {

                if (column == 0) {
                    return false;
                } else {
                    return true;
                }

            }
        };

        JTable table = new JTable(dtm)
        {
            @Override
            public Class getColumnClass(int column) {
                // Reporting Boolean for column 1 makes JTable render and edit it as a checkbox;
                // without this the values would show as plain text.
                switch (column) {
                    case 0:
                        return String.class;
                    default:
                        return Boolean.class;
                }
            }
        };

        table.setPreferredScrollableViewportSize(table.getPreferredSize());

        JScrollPane scrollPane = new JScrollPane(table);
        add(scrollPane, BorderLayout.CENTER);

        final JButton okButton = new JButton("Ok");
        okButton.addActionListener(e -> {

            ArrayList<String> axis1Cols = new ArrayList<>();
            ArrayList<String> allCols = new ArrayList<>();
            for (int row = 0; row < cols.size(); row++) {
                // Rows are read by index up to cols.size(), which equals the model's row count
                // because the table was built from the same list and no rows are ever added.
                boolean axis1 = (Boolean) dtm.getValueAt(row, 1);
                String colLabel = (String) dtm.getValueAt(row, 0);
                if (axis1) {
                    axis1Cols.add(colLabel);
                    allCols.add(colLabel);
                }
            }

            if (axis1Cols.size() == 0) {
                JOptionPane.showMessageDialog(jd, "At least one PID must be selected.", "Pidantic Error", JOptionPane.ERROR_MESSAGE);
            } else {
                // The timestamp, Latitude and Longitude columns are always requested from the CSV.
                // If Latitude or Longitude was also checked it appears twice, which readCSV
                // tolerates because it only tests membership.
                allCols.add(Zalravia.tsColumn);
                allCols.add("Latitude");
                allCols.add("Longitude");
                // The dialog is hidden before reading, so a read error is reported with the dialog
                // already closed.
                jd.setVisible(false);
                try {
                    Map<String,List<String>> csvMap = Zalravia.readCSV(file, allCols);
                    // Stored on the chart panel so that reopening a file with the same header can
                    // read the same columns without showing this dialog.
                    cp.allCols = allCols;
                    cp.showChart(file, csvMap, axis1Cols);
                } catch(IOException ex) {
                    JOptionPane.showMessageDialog(jd, ex.getMessage(), "CSV Read Error", JOptionPane.ERROR_MESSAGE);
                    Logger.getLogger(SelectPanel.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

        final JButton cancelButton = new JButton("Cancel");

        final JButton resetButton = new JButton("Reset");
        resetButton.addActionListener(e -> {
            for (int j = 0; j < dtm.getRowCount(); j++) {
                dtm.setValueAt(false, j, 1);
            }
        });

        resetButton.setPreferredSize(cancelButton.getPreferredSize());
        okButton.setPreferredSize(cancelButton.getPreferredSize());

        JPanel buttonPanel = new JPanel(new FlowLayout());

        buttonPanel.add(okButton);

        buttonPanel.add(resetButton);

        cancelButton.addActionListener(e -> {
            jd.setVisible(false);
        });

        buttonPanel.add(cancelButton);

        add(buttonPanel, BorderLayout.SOUTH);
    }
}
