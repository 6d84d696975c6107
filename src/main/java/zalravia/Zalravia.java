/*
 * Starts the Swing application: a window holding a ZalraviaChartPanel and a File menu whose Open
 * item picks a CSV file and checks its header. It then either redraws the chart directly or opens
 * a SelectPanel dialog for choosing columns. Static fields carry state between menu actions: the
 * last header line, the current dialog and panel, the chosen timestamp column and the last
 * directory browsed. readCSV turns a file into lists of values keyed by header label, and both the
 * Open path and SelectPanel's Ok button call it before showChart. The PIDs item stays disabled
 * until a dialog exists, and Prefs switches the timestamp column and reopens the dialog.
 */
package zalravia;

import com.google.common.base.Splitter;
import com.google.common.io.Files;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

public class Zalravia {

    private static JDialog selectDialog;
    /**
     * Header line of the last file that went through the column dialog; an Open whose header
     * equals it can skip the dialog.
     */
    private static String  saveLine;

    private static SelectPanel selectPanel;
    private static JComponent  glassPane;

    private final static boolean cheerJp = false;

    /**
     * Header label used as the time column; every opened file's header must contain it, and only
     * the Prefs menu item changes it.
     */
    public static String tsColumn = "Device Time";

    /**
     * Opens url in the system browser when the desktop supports browsing; if it does not, the URI
     * is malformed or browsing fails, it returns without any message.
     */
    public static void openWebPage(String url)
    {
        try {
            Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
            if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
                desktop.browse(new URI(url));
            }
        } catch (Exception e) {
        }
    }

    public static void main(String[] args) throws IOException {

        EventQueue.invokeLater(() -> {
            try 
            {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception e) {}

            JFrame frame = new JFrame("ZALRAVIA");
            final ZalraviaChartPanel chartPanel = new ZalraviaChartPanel();
            frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

            JMenuBar menuBar = new JMenuBar();

            final JMenuItem pidItem = new JMenuItem("PIDs");
            pidItem.setEnabled(false);

            JMenu fileMenu = new JMenu("File");
            JMenuItem fileMenuItem = new JMenuItem("Open");
            fileMenuItem.addActionListener((ActionEvent e) -> {
                File csvFile = openFile(frame);
                if (csvFile != null) {
                    String firstLine = null;
                    try {
                        firstLine = Files.asCharSource(csvFile, Charset.defaultCharset()).readFirstLine();
                    } catch(IOException ex) {
                        JOptionPane.showMessageDialog(frame, ex.getMessage(), "CSV Read Error", JOptionPane.ERROR_MESSAGE);
                        Logger.getLogger(Zalravia.class.getName()).log(Level.SEVERE, null, ex);						
                        return;
                    }
                    // indexOf is a substring test on the whole line, so a header containing
                    // tsColumn anywhere passes, even inside a longer label; an empty file gives
                    // null and is rejected.
                    if (firstLine == null || firstLine.indexOf(tsColumn) == -1) {
                        JOptionPane.showMessageDialog(frame, "Invalid CSV format", "Invalid", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    // Same header as the last dialog and a chart panel that already has selected
                    // columns, so the earlier choice is reused with the new file instead of asking
                    // again.
                    if (chartPanel.selectedCols != null && firstLine.equals(saveLine)) {
                        try {
                            // Keeps the dialog in step, so a later Ok from the PIDs item reads
                            // this file rather than the previous one.
                            selectPanel.setCSVFile(csvFile);
                            // tsColumn may have changed in Prefs since allCols was built, so it is
                            // added here; the old timestamp label stays in the list and is read as
                            // well.
                            if (!chartPanel.allCols.contains(tsColumn)) {
                                chartPanel.allCols.add(tsColumn);
                            }
                            Map<String,List<String>> csv = readCSV(csvFile, chartPanel.allCols);
                            chartPanel.showChart(csvFile, csv, chartPanel.selectedCols);
                        } catch(IOException ex) {
                            JOptionPane.showMessageDialog(frame, ex.getMessage(), "CSV Read Error", JOptionPane.ERROR_MESSAGE);
                            Logger.getLogger(Zalravia.class.getName()).log(Level.SEVERE, null, ex);						
                        }
                    } else {
                        saveLine = firstLine;
                        // Split on commas and trimmed the same way readCSV parses the header, so
                        // the checkbox labels match the map keys.
                        List<String> labels = Splitter.on(",").trimResults().splitToList(firstLine);
                        // Both time columns are kept out of the checkboxes whichever one tsColumn
                        // names; SelectPanel adds the current one back on Ok.
                        String[] excludeArray = {"GPS Time", "Device Time"}; 
                        ArrayList<String> includeList = new ArrayList<>();
                        List<String> excludeList = Arrays.asList(excludeArray);
                        for (String label : labels) {
                            if (!excludeList.contains(label)) {
                                includeList.add(label);
                            }
                        }
                        // A new dialog and panel replace any previous ones, so earlier checkbox
                        // choices are dropped when the header differs.
                        JOptionPane jop = new JOptionPane();
                        selectDialog = jop.createDialog(frame, "Select PIDs");
                        selectPanel = new SelectPanel(selectDialog, chartPanel, csvFile, includeList);
                        selectDialog.setContentPane(selectPanel);
                        selectDialog.pack();
                        selectDialog.setLocationRelativeTo(frame);
                        selectDialog.setVisible(true);                
                        pidItem.setEnabled(true);
                    }
                }
            });
            fileMenu.add(fileMenuItem);
            fileMenu.add(pidItem);

            // selectDialog is null until the first dialog is built; pidItem stays disabled until
            // then, so this listener cannot run before it exists.
            pidItem.addActionListener((ActionEvent ae) -> {
                selectDialog.setVisible(true);
            });

            fileMenu.addSeparator();

            JMenuItem prefsMenuItem = new JMenuItem("Prefs");

            prefsMenuItem.addActionListener((ActionEvent ae) -> {
                Object[] possibleValues = {"Device Time", "GPS Time"};
                int idx = tsColumn.equals("Device Time") ? 0 : 1;
                Object selectedValue = JOptionPane.showInputDialog(null,
                                             "Use 'Device Time' to prevent GPS time issues.", "Input",
                                             JOptionPane.INFORMATION_MESSAGE, null,
                                             possibleValues, possibleValues[idx]);
                if (selectedValue != null) {
                    tsColumn = (String) selectedValue;
                    // After a choice the column dialog reopens so Ok rereads the file with the new
                    // timestamp column; with no dialog yet the value applies to the next Open.
                    if (selectPanel != null) {
                        selectDialog.setVisible(true);                
                    }
                }
            });
            fileMenu.add(prefsMenuItem);

            fileMenu.addSeparator();

            JMenuItem exitMenuItem = new JMenuItem("Exit");
            exitMenuItem.addActionListener((ActionEvent ae) -> {
                System.exit(0);
            });
            fileMenu.add(exitMenuItem);

            menuBar.add(fileMenu);

            JMenu helpMenu = new JMenu("Help");

            JMenuItem aboutMenuItem = new JMenuItem("About");

            aboutMenuItem.addActionListener((ActionEvent ae) -> {
                JOptionPane
                        .showMessageDialog(frame, "<html>ZALRAVIA 1.4<br>Graph Torque Pro Logs<br><br>by<br>Alex Sample", "About", JOptionPane.PLAIN_MESSAGE);
            });

            helpMenu.add(aboutMenuItem);

            menuBar.add(helpMenu);

            frame.setJMenuBar(menuBar);

            frame.getContentPane().add(chartPanel, BorderLayout.CENTER);

            frame.pack();
            frame.setLocationRelativeTo(null);

            Zalravia.glassPane = (JComponent) (frame.getGlassPane());
            Zalravia.glassPane.setFocusable(true);

            Zalravia.glassPane.addMouseListener(new MouseAdapter() { });

            frame.setVisible(true);
        });
    }

    /**
     * Directory of the last chosen file, so the next chooser opens there; null until a file is
     * chosen.
     */
    private static File currentDir;

    /**
     * Returns the chosen file, or null when the chooser is cancelled or closed.
     */
    private static File openFile(JFrame frame) {
        JFileChooser fc = null;
        if (currentDir == null) {
            fc = new JFileChooser();
        } else {
            fc = new JFileChooser(currentDir);
        }

        FileNameExtensionFilter filter = new FileNameExtensionFilter("CSV File", "csv");
        fc.setFileFilter(filter);

        int retVal = fc.showOpenDialog(frame);
        if (retVal == JFileChooser.APPROVE_OPTION) {
            currentDir = fc.getSelectedFile().getParentFile();
            return fc.getSelectedFile();
        }
        return null;
    }

    /**
     * Reads the file into a map from header label to that column's values in row order, kept as
     * strings. The first line is the header; a null includeCols keeps every column, otherwise only
     * labels it contains are kept. Splitting is a plain comma split, so a quoted field holding a
     * comma becomes two fields.
     */
    public static Map<String,List<String>> readCSV(File path, List<String> includeCols) throws FileNotFoundException, IOException {
        BufferedReader reader = null;
        HashMap<String,List<String>> map = new HashMap<>();
        try {
            reader = new BufferedReader(new FileReader(path));
            String line = null;
            boolean firstLine = true;
            List<String> header = null;
            while((line = reader.readLine()) != null) {
                if (firstLine) {
                    firstLine = false;
                    header = Splitter.on(',').trimResults().splitToList(line);
                    continue;
                }

                int idx = 0;
                List<String> items = Splitter.on(',').trimResults().splitToList(line);
                // Fields are matched to header labels by position. A row with more fields than the
                // header makes header.get throw IndexOutOfBoundsException, and a shorter row
                // leaves later columns without a value for it. Example: header a,b,c and row 1,2
                // add 1 to a and 2 to b only.
                for (String item : items) {
                    String col = header.get(idx++);

                    if (includeCols != null && !includeCols.contains(col)) {
                        continue;
                    }

                    // Lists are created on the first value, so a requested column with no data
                    // rows, or missing from the header, has no key in the result; duplicate header
                    // labels share one list.
                    List<String> mapList = map.get(col);
                    if (mapList == null) {
                        mapList = new ArrayList<>();
                        map.put(col,mapList);
                    }

                    mapList.add(item);
                }
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        return map;
    }


}
