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
        double c = low >= r.low && low <= r.high ? low : r.low;
        double d = high >= r.low && high <= r.high ? high : r.high;
        double shared = d - c;
        return shared / max(this, r).length();
    }

    public ZalraviaRange max(ZalraviaRange r1, ZalraviaRange r2) {
        if (r1.length() >= r2.length()) {
            return r1;
        }
        return r2;
    }
}
