package zalravia;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.LegendItemEntity;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;

/**
 * Shows a logo card until the first chart. After that it shows a chart card that is rebuilt on
 * every showChart call.
 */
public class ZalraviaChartPanel extends JPanel
{

    public List<String> selectedCols;
    public List<String> allCols;
    private JPanel cardPanel;
    private String currentPanelName;
    private JPanel cPanel;

    public ZalraviaChartPanel() {
        super(new BorderLayout());

        setPreferredSize(new Dimension(1000, 600));

        // This show override records the visible card's name in currentPanelName.
        cardPanel = new JPanel(new CardLayout()
        {
            @Override
            public void show(Container parent, String name) {
                super.show(parent, name);
                currentPanelName = name;
            }
        });

        JPanel logoPanel = new JPanel(new GridBagLayout());
        logoPanel.add(new JLabel("<html>ZALRAVIA<br>Torque Pro Log Viewer<br><br>by<br>Alex Sample"), new GridBagConstraints());
        cardPanel.add("Thumb", logoPanel);

        cardPanel.add("Chart", cPanel = new JPanel(new BorderLayout()));
        add(cardPanel, BorderLayout.CENTER);
    }

    /**
     * Draws axisCols against tsColumn. map must hold a list for tsColumn and for each column in
     * axisCols, all indexed by the same rows.
     */
    public void showChart(File file,
                          Map<String,List<String>> map,
                          List<String> axisCols)
    {

        // Remembered so that opening a file with the same header can redraw these columns.
        selectedCols = axisCols;

        // Removes the previous chart before the new one is added.
        cPanel.removeAll();

        ArrayList<Date> convertedDates = new ArrayList<>();
        List<String>    timeList = map.get(Zalravia.tsColumn);
        boolean useDeviceTime = Zalravia.tsColumn.equals("Device Time");

        for (int i = 0; i < timeList.size(); i++) {
            try {
                convertedDates.add(convertDate(timeList.get(i), useDeviceTime));
            } catch(ParseException ex) {
                // A null entry keeps this list aligned with row indexes. createDataset and the
                // double-click search skip such rows.
                convertedDates.add(null);
            }
        }

        ArrayList<XYDataset> dataSets = new ArrayList<>();
        // Filled only while the first column is built, with one "lat lon" entry per point actually
        // added. The tooltip looks entries up by item index.
        ArrayList<String> coordList = new ArrayList<>();
        // Groups columns whose value ranges overlap into shared datasets, so several columns can
        // share one range axis.
        ZalraviaData pd = new ZalraviaData();
        for (String col : axisCols) {
            dataSets.add(createDataset(col, map, convertedDates, coordList, pd));
        }

        final XYPlot plot = new XYPlot();

        DateAxis domainAxis = new DateAxis();
        domainAxis.setDateFormatOverride(new SimpleDateFormat("MM-dd-yyyy HH:mm:ss"));
        domainAxis.setLowerMargin(0.0);
        domainAxis.setUpperMargin(0.0);

        plot.setDomainAxis(domainAxis);

        int count = 0;

        // Each dataset group gets its own renderer and range axis, at the same index. The axis
        // label lists every series in the group.
        for (XYDataset dataset : pd.getDatasets()) {
            XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
            renderer.setDefaultToolTipGenerator(new XYToolTipGenerator() {
                @Override
                public String generateToolTip(XYDataset xyd, int i, int i1) {
                    return "<html>" + xyd.getSeriesKey(i) + ": " +
                                      xyd.getYValue(i, i1) + "<br>" +
                                      new Date((long) xyd.getXValue(i, i1)) + "<br>" +
                                      ((coordList.size() > 0) ? coordList.get(i1) : "");
                }
            });
            String axisLabel = "";
            for (int i = 0; i < dataset.getSeriesCount(); i++) {
                renderer.setSeriesShapesVisible(i, false);
                axisLabel += " " + dataset.getSeriesKey(i);
            }
            plot.setDataset(count, dataset);
            plot.setRenderer(count, renderer);
            plot.setRangeAxis(count, new NumberAxis(axisLabel));
            plot.mapDatasetToRangeAxis(count, count);
            count++;
        }

        // Extra right inset is used only when there is a single range axis.
        double rightPad = count == 1 ? 10.0 : 0.0;
        plot.setInsets(new RectangleInsets(0.0, 0.0, 8.0, rightPad));
        plot.setBackgroundPaint(Color.DARK_GRAY);
        final JFreeChart chart = new JFreeChart(plot);
        chart.setTitle(file.getName());
        chart.setBackgroundPaint(Color.LIGHT_GRAY);
        chart.getLegend().setBackgroundPaint(Color.BLACK);
        chart.getLegend().setItemPaint(Color.WHITE);

        final ChartPanel cp = new ChartPanel(chart, false, true, true, true, true);

        LegendItemCollection legendItems = plot.getLegendItems();

        // Fixing the legend items keeps entries for series hidden by a click, so clicking the
        // entry again can bring the series back.
        plot.setFixedLegendItems(legendItems);

        cp.addChartMouseListener(new ChartMouseListener() {
            @Override
            public void chartMouseClicked(ChartMouseEvent event) {
                ChartEntity entity = event.getEntity();
                // A legend click toggles that series. The renderer index is the dataset's position
                // in pd, which is the same index passed to setDataset.
                if (entity instanceof LegendItemEntity) {
                    LegendItemEntity itemEntity = (LegendItemEntity) entity;
                    XYDataset dataset = (XYDataset) itemEntity.getDataset();
                    int index = dataset.indexOf(itemEntity.getSeriesKey());
                    XYPlot plot = (XYPlot) event.getChart().getPlot();
                    int dsIndex = 0;
                    for (XYDataset ds : pd.getDatasets()) {
                        if (ds == dataset) {
                            break;
                        }
                        dsIndex++;
                    }
                    XYItemRenderer renderer = plot.getRenderer(dsIndex);
                    renderer.setSeriesVisible(index, !renderer.isSeriesVisible(index));
                } else if (event.getTrigger().getClickCount() == 2) {
                    int mouseX = event.getTrigger().getX();
                    int mouseY = event.getTrigger().getY();

                    Point2D p = cp.translateScreenToJava2D(new Point(mouseX, mouseY));

                    XYPlot plot = (XYPlot) chart.getPlot();
                    ChartRenderingInfo info = cp.getChartRenderingInfo();
                    Rectangle2D dataArea = info.getPlotInfo().getDataArea();
                    DateAxis domainAxis = (DateAxis) plot.getDomainAxis();
                    RectangleEdge domainAxisEdge = plot.getDomainAxisEdge();
                    double chartX = domainAxis.java2DToValue(p.getX(), dataArea, domainAxisEdge);
                    long closestDate = (long) chartX;
                    for (int i = 0; i < convertedDates.size(); i++) {
                        if (convertedDates.get(i) != null) {
                            // Takes the first row in file order whose time is not before the
                            // clicked time. If there is no such row, nothing happens.
                            if (closestDate - convertedDates.get(i).getTime() <= 0L) {
                                // Acts only when both coordinate columns were read.
                                if (map.get("Latitude") != null && map.get("Longitude") != null) {
                                    String lat = map.get("Latitude").get(i);
                                    String lon = map.get("Longitude").get(i);
                                    Zalravia.openWebPage("http://www.google.com/maps/place/" + lat + "," + lon + "/data=!3m1!1e3");
                                    System.out.println(map.get("Latitude").get(i) + " " + map.get("Longitude").get(i));
                                }
                                break;
                            }
                        }
                    }
                }
            }

            @Override
            public void chartMouseMoved(ChartMouseEvent cme) {
            }
        });

        cPanel.add(cp, BorderLayout.CENTER);
        // Revalidate so the new chart is laid out inside the panel that is already showing.
        cPanel.revalidate();

        ((CardLayout) cardPanel.getLayout()).show(cardPanel, "Chart");
    }

    // Sun Nov 10 18:57:09 EST 2013
    private SimpleDateFormat gpsTimeFormatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);

    // 08-Nov-2013 00:17:16.460
    private SimpleDateFormat deviceTimeFormatter = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss.SSS", Locale.ENGLISH);

    /**
     * Throws ParseException when the text does not match the chosen format. The device format
     * requires milliseconds.
     */
    private Date convertDate(String date, boolean useDeviceTime) throws ParseException
    {
        if (useDeviceTime) {
            return deviceTimeFormatter.parse(date);
        }
        return gpsTimeFormatter.parse(date);
    }

    /**
     * Builds one time series for col and adds it to the dataset that pd picks for the series'
     * value range.
     */
    private TimeSeriesCollection createDataset(String col,
                                         Map<String,List<String>> map,
                                         List<Date> dateList,
                                         List<String> coordList,
                                         ZalraviaData pd)
    {
        // Only the first call, while coordList is still empty, records coordinates.
        boolean populateCoords = false;
        if (coordList.size() == 0) {
            populateCoords = true;
        }

        List<String> latList  = map.get("Latitude");
        List<String> lonList  = map.get("Longitude");

        TimeSeries series = new TimeSeries(col);

        List<String> l = map.get(col);
        // Both bounds start at 0, so the recorded range always includes zero. Values from 20 to 80
        // give the range 0..80.
        double max = 0.0, min = 0.0;
        for (int row = 0; row < l.size(); row++) {
            if (dateList.get(row) != null) {
                String s = l.get(row);
                Double d = null;
                try {
                    d = new Double(s);
                } catch(NumberFormatException nfe) {
                    // A non-numeric cell is plotted as 0.
                    d = 0.0;
                }
                try {
                    // Any exception skips the row and only prints the trace. For example,
                    // TimeSeries.add throws on a duplicate millisecond. Because coordinates and
                    // min/max are updated only after add succeeds, coordList stays aligned with
                    // the points.
                    series.add(new Millisecond(dateList.get(row)), d);
                    if (populateCoords && latList != null && lonList != null) {
                        coordList.add(latList.get(row) + " " + lonList.get(row));
                    }
                    if (d > max) max = d;
                    if (d < min) min = d;
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        TimeSeriesCollection dataset = pd.getXYDataset(min, max);
        dataset.addSeries(series);
        return dataset;
    }
}
