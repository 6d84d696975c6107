/*
 * Checks ZalraviaChartPanel by building a chart from a temporary CSV, sizing the ChartPanel and
 * painting it once off-screen, then asserting on datasets or dispatching synthetic mouse clicks.
 * Painting fills in the legend entity areas and the data area that the click tests turn into pixel
 * positions. Each test runs with the format locale set to French and restored afterwards, so date
 * parsing must not rely on the desktop language. Tests cover how series are grouped onto range
 * axes, plotting by GPS Time, legend toggling and the position printed on a double click.
 */
package zalravia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.LegendItemEntity;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZalraviaChartPanelTest {

    @TempDir
    Path dir;

    /**
     * Captured before frenchDesktop changes it; JUnit creates a new instance per test, so this
     * always holds the default in force when the test started.
     */
    private final Locale locale = Locale.getDefault(Locale.Category.FORMAT);

    // Torque Pro writes English dates whatever the desktop's language.
    @BeforeEach
    void frenchDesktop() {
        Locale.setDefault(Locale.Category.FORMAT, Locale.FRENCH);
    }

    @AfterEach
    void restoreLocale() {
        Locale.setDefault(Locale.Category.FORMAT, locale);
    }

    private ChartPanel chart(String csv, String... pids) throws IOException {
        Path log = Files.writeString(dir.resolve("log.csv"), csv);
        ZalraviaChartPanel zcp = new ZalraviaChartPanel();
        // readCSV with null reads every column.
        zcp.showChart(log.toFile(), Zalravia.readCSV(log.toFile(), null), List.of(pids));
        ChartPanel cp = Gui.find(zcp, ChartPanel.class);
        cp.setSize(800, 500);
        // JFreeChart computes entity areas and the data area only when the chart is drawn, so this
        // paint makes getChartRenderingInfo usable by the click tests.
        cp.paint(new BufferedImage(800, 500, BufferedImage.TYPE_INT_RGB).createGraphics());
        return cp;
    }

    private static void click(ChartPanel cp, double x, double y, int count) {
        // A MOUSE_CLICKED event with the given click count, dispatched straight to the panel so
        // its chart mouse listeners run without a real screen; coordinates are truncated to whole
        // pixels.
        cp.dispatchEvent(new MouseEvent(cp, MouseEvent.MOUSE_CLICKED, 0, 0, (int) x, (int) y, count, false));
    }

    @Test
    void overlappingRangesShareAnAxis() throws Exception {
        // A and B both span 0 to 100 and Z is flat at 0 within that, so all three share dataset 0
        // in the order requested. C spans 0 to 10000 and gets its own dataset and range axis.
        XYPlot plot = chart("Device Time, A, B, C, Z\n"
                + "08-Nov-2013 00:17:16.460, 0, 10, 0, 0\n"
                + "08-Nov-2013 00:17:17.460, 100, 90, 10000, 0\n", "A", "C", "B", "Z").getChart().getXYPlot();
        List<List<Comparable>> keys = new ArrayList<>();
        for (int i = 0; i < plot.getDatasetCount(); i++) {
            List<Comparable> series = new ArrayList<>();
            for (int s = 0; s < plot.getDataset(i).getSeriesCount(); s++) {
                series.add(plot.getDataset(i).getSeriesKey(s));
            }
            keys.add(series);
        }
        assertEquals(List.of(List.of("A", "B", "Z"), List.of("C")), keys);
        // The second axis is labelled with its series name after a leading space.
        assertEquals(" C", plot.getRangeAxisForDataset(1).getLabel());
        // Disjoint ranges have nothing in common in either order.
        assertEquals(0.0, new ZalraviaRange(0, 10).percentageInCommon(new ZalraviaRange(20, 30)));
        assertEquals(0.0, new ZalraviaRange(20, 30).percentageInCommon(new ZalraviaRange(0, 10)));
    }

    @Test
    void gpsTimeColumnPlotsParsedRowsOnly() throws Exception {
        // tsColumn is static, so it is put back in finally to keep other tests on Device Time.
        Zalravia.tsColumn = "GPS Time";
        try {
            // The row with GPS Time "bad" is dropped, while the row with RPM "x" is kept with
            // value 0.0. EST times become UTC epoch milliseconds five hours later, e.g. 00:17:16
            // EST is 05:17:16Z.
            XYDataset ds = chart("GPS Time, Device Time, RPM\n"
                    + "Fri Nov 08 00:17:16 EST 2013,08-Nov-2013 00:17:16.460,800\n"
                    + "bad,08-Nov-2013 00:17:17.460,850\n"
                    + "Fri Nov 08 00:17:18 EST 2013,08-Nov-2013 00:17:18.460,x\n", "RPM").getChart().getXYPlot().getDataset();
            assertEquals(2, ds.getItemCount(0));
            assertEquals(Instant.parse("2013-11-08T05:17:16Z").toEpochMilli(), ds.getXValue(0, 0));
            assertEquals(800.0, ds.getYValue(0, 0));
            assertEquals(Instant.parse("2013-11-08T05:17:18Z").toEpochMilli(), ds.getXValue(0, 1));
            assertEquals(0.0, ds.getYValue(0, 1));
        } finally {
            Zalravia.tsColumn = "Device Time";
        }
    }

    @Test
    void legendClickTogglesItsSeries() throws Exception {
        ChartPanel cp = chart(ZalraviaTest.LOG, "Engine RPM(rpm)", "Speed (OBD)(km/h)");
        XYPlot plot = cp.getChart().getXYPlot();
        Rectangle2D area = null;
        Iterator<ChartEntity> it = cp.getChartRenderingInfo().getEntityCollection().iterator();
        while (it.hasNext()) {
            ChartEntity e = it.next();
            // The speed series' legend item is found by its key; the centre of its bounds is where
            // the clicks land.
            if (e instanceof LegendItemEntity && "Speed (OBD)(km/h)".equals(((LegendItemEntity) e).getSeriesKey())) {
                area = e.getArea().getBounds2D();
            }
        }
        click(cp, area.getCenterX(), area.getCenterY(), 1);
        // Speed is series 0 of the second renderer, so one click hides only it and leaves RPM on
        // renderer 0 visible; a second click shows it again.
        assertFalse(plot.getRenderer(1).isSeriesVisible(0));
        assertTrue(plot.getRenderer(0).isSeriesVisible(0));
        click(cp, area.getCenterX(), area.getCenterY(), 1);
        assertTrue(plot.getRenderer(1).isSeriesVisible(0));
    }

    @Test
    void firstSampleIsChartedAndDoubleClickPrintsItsPosition() throws Exception {
        ChartPanel cp = chart("Device Time, Latitude, Longitude, RPM\n"
                + "08-Nov-2013 00:17:16.460,43.017,-78.981,800\n"
                + "08-Nov-2013 00:17:17.460,43.018,-78.980,850\n"
                + "08-Nov-2013 00:17:18.460,43.019,-78.979,900\n"
                + "08-Nov-2013 00:17:19.460,43.020,-78.978,950\n", "RPM");
        XYPlot plot = cp.getChart().getXYPlot();
        // The first data row is plotted, not skipped.
        assertEquals(800.0, plot.getDataset().getYValue(0, 0));

        Rectangle2D area = cp.getChartRenderingInfo().getPlotInfo().getDataArea();
        // Samples are 1000 ms apart, so 1700 ms after the first lies between the second (1000) and
        // third (2000), nearer the third; the expected printout is the third row's latitude and
        // longitude.
        double justBeforeThird = plot.getDataset().getXValue(0, 0) + 1700;
        double x = plot.getDomainAxis().valueToJava2D(justBeforeThird, area, plot.getDomainAxisEdge());
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a buffer and restored in finally so the printed position can
        // be compared.
        System.setOut(new PrintStream(printed, true));
        try {
            click(cp, x, area.getCenterY(), 2);
        } finally {
            System.setOut(out);
        }
        assertEquals("43.019 -78.979", printed.toString().trim());
    }
}
