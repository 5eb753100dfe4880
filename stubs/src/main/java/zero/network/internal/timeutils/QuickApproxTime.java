// Stand-in for the transport's cheap clock (zero.network.internal.timeutils.QuickApproxTime),
// called members only: it hands on to System.currentTimeMillis().
package zero.network.internal.timeutils;

public class QuickApproxTime {
    private static final QuickApproxTime REF = new QuickApproxTime();

    public static QuickApproxTime getRef() {
        return REF;
    }

    /**
     * @return the time in milliseconds
     */
    public long getApproxTime() {
        return System.currentTimeMillis();
    }
}
