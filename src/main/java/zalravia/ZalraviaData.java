/*
 * Groups chart series into TimeSeriesCollections by value range. getXYDataset reuses the first
 * collection whose stored range shares more than 40% of the longer range's length with the
 * request, or, for a 0 to 0 request, one whose range contains zero. Otherwise it creates a new
 * collection. getDatasets returns the collections in creation order.
 */
package zalravia;

import java.util.ArrayList;

import org.jfree.data.time.TimeSeriesCollection;

public class ZalraviaData {

    private static class ZalraviaBox {
        public ZalraviaBox(TimeSeriesCollection tsc, double min, double max) {
            this.tsc = tsc;
            this.max = max;
            this.min = min;
        }
        TimeSeriesCollection tsc;
        double max, min;
    }

    private ArrayList<ZalraviaBox> datasetList = new ArrayList<>();

    public ArrayList<TimeSeriesCollection> getDatasets() {
        ArrayList<TimeSeriesCollection> retList = new ArrayList<>();
        for (ZalraviaBox pb : datasetList) {
            retList.add(pb.tsc);
        }
        return retList;
    }

    public TimeSeriesCollection getXYDataset(double min, double max) {
        if (datasetList.isEmpty()) {
            TimeSeriesCollection dataset = new TimeSeriesCollection();
            datasetList.add(new ZalraviaBox(dataset, min, max));
            return dataset;
        }
        for (ZalraviaBox pb : datasetList) {
            // Stored ranges keep the request that created them and are never widened. Example:
            // stored 0..80 and request 0..100 share 80 of length 100, 0.8, so it is reused;
            // request 70..300 shares 10 of 230, about 0.04, so a new collection is made.
            if (min == 0.0 && max == 0.0 && pb.min <= 0.0 && pb.max >= 0.0) {
                return pb.tsc;
            } 

            ZalraviaRange pr1 = new ZalraviaRange(min, max);
            ZalraviaRange pr2 = new ZalraviaRange(pb.min, pb.max);

            if (pr1.percentageInCommon(pr2) > 0.4) {
                return pb.tsc;
            }
        }
        TimeSeriesCollection dataset = new TimeSeriesCollection();
        datasetList.add(new ZalraviaBox(dataset, min, max));
        return dataset;
    }
}
