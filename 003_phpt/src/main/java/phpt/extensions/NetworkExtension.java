/*
 * Provides PHP cookie and header functions for the test runtime by keeping cookies in a map held
 * by the extension instance. On each request start, a new _COOKIE superglobal array is created and
 * filled from that map, and the handle is dropped again at request end. A setcookie call writes
 * only to the map, so its cookie shows up in $_COOKIE from the next request on. The headers_sent
 * and header functions just check their argument count and return false.
 */
package phpt.extensions;

import com.ibm.phpj.xapi.ExtensionBaseImpl;
import com.ibm.phpj.xapi.RuntimeContext;
import com.ibm.phpj.xapi.VariableScope;
import com.ibm.phpj.xapi.VariableService;
import com.ibm.phpj.xapi.annotations.XAPIExtension;
import com.ibm.phpj.xapi.annotations.XAPIFunction;
import com.ibm.phpj.xapi.array.XAPIArray;
import com.ibm.phpj.xapi.types.XAPIString;

import java.util.HashMap;

@XAPIExtension("NetworkExtension")
public final class NetworkExtension extends ExtensionBaseImpl {

    /**
     * Keyed by cookie name, so setting the same name again replaces the earlier value; only
     * clearCookies empties it.
     */
    private HashMap<XAPIString, XAPIString> cookies = new HashMap<XAPIString, XAPIString>();
    /**
     * This is non-null only between onStartRequest and onEndRequest, which is what the asserts in
     * the PHP functions check.
     */
    private XAPIArray cookieGlobals = null;
    private static final String COOKIE_SUPER_GLOBAL = "_COOKIE";

    public void clearCookies() {
        this.cookies.clear();
    }

    @Override
    public void onStartRequest() {
        super.onStartRequest();

        VariableService variableService = this.getRuntimeServices().getVariableService();
        XAPIArray map = variableService.createArray();
        variableService.set(VariableScope.SuperGlobal, COOKIE_SUPER_GLOBAL, map, 0);
        // Writes go through the handle fetched for _COOKIE rather than through the local map.
        this.cookieGlobals = variableService.getArray(VariableScope.SuperGlobal, COOKIE_SUPER_GLOBAL);
        assert (this.cookieGlobals != null);
        for (XAPIString key : this.cookies.keySet()) {
            XAPIString value = this.cookies.get(key);
            this.cookieGlobals.put(key, value);
        }
    }

    @Override
    public void onEndRequest() {
        super.onEndRequest();
        this.cookieGlobals = null;
    }

    /************************************************************************/
    /* Cookie Functions */
    /************************************************************************/

    @XAPIFunction("setcookie")
    public void setCookie(RuntimeContext rc) {

        final int SESSION_SET_COOKIE_NAME = 0;
        final int SESSION_SET_COOKIE_VALUE = 1;

        try {
            assert (this.cookieGlobals != null);

            // With fewer than two arguments, the call raises the parameter-count warning and
            // returns false; arguments beyond the second are ignored.
            if (rc.countArguments() < 2) {
                wrongParameterCount();
                rc.setReturnValue(false);
                return;
            }

            XAPIString name = rc.getStringArgument(SESSION_SET_COOKIE_NAME);
            assert (name.getString().length() > 0);

            XAPIString value = rc.getStringArgument(SESSION_SET_COOKIE_VALUE);
            assert (value.getString().length() > 0);

            // The current request's $_COOKIE is not updated.
            this.cookies.put(name, value);

            rc.setReturnValue(true);

        } catch (Exception e) {
            // Any failure, such as an argument that cannot be read, makes setcookie return false.
            rc.setReturnValue(false);
        }
    }

    /************************************************************************/
    /* Network Functions */
    /************************************************************************/

    @XAPIFunction("headers_sent")
    public void headers_sent(RuntimeContext rc) {

        try {
            assert (this.cookieGlobals != null);

            // Zero to two arguments are accepted, and the result is false in every case.
            if (rc.countArguments() > 2) {
                wrongParameterCount();
                rc.setReturnValue(false);
                return;
            }

            rc.setReturnValue(false);
        } catch (Exception e) {
            rc.setReturnValue(false);
        }
    }

    @XAPIFunction("header")
    public void header(RuntimeContext rc) {

        try {
            assert (this.cookieGlobals != null);

            // One to three arguments are accepted; no header is emitted either way.
            if ((rc.countArguments() < 1) || (rc.countArguments() > 3)) {
                wrongParameterCount();
                rc.setReturnValue(false);
                return;
            }

            rc.setReturnValue(false);
        } catch (Exception e) {
            rc.setReturnValue(false);
        }
    }

}
