/*
 * Numeric interval used to measure how much two value ranges overlap, as a fraction of the longer
 * one's length.
 */
package zalravia;

public class ZalraviaRange {
    private double low, high;
    public  ZalraviaRange(double low, double high) { 
        this.low = low;
        this.high = high;
    }

    public double length() {
        return high - low;
    }
 
    public double percentageInCommon(ZalraviaRange r) {
        double c = Math.max(low, r.low);
        double d = Math.min(high, r.high);
        double shared = Math.max(0.0, d - c);
        // If both ranges have zero length this is 0 divided by 0, giving NaN, which compares false
        // against any threshold.
        return shared / max(this, r).length();
    }

    public ZalraviaRange max(ZalraviaRange r1, ZalraviaRange r2) {
        if (r1.length() >= r2.length()) {
            return r1;
        }
        return r2;
    }
}
