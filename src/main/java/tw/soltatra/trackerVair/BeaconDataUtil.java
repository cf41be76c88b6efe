/*
 * Static helpers for beacon tracking: they turn scanned iBeacons into a compact JSON array of id
 * and proximity entries, test two such arrays for a match with JSONassert, hash strings to MD5
 * hex, and sort beacons by major then minor. The methods share no state, and compareBeacons can
 * compare two arrays built by beaconsToJSON.
 */
package tw.soltatra.trackerVair;

import com.radiusnetworks.ibeacon.IBeacon;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.skyscreamer.jsonassert.JSONCompareMode;
import org.skyscreamer.jsonassert.JSONCompareResult;
import org.skyscreamer.jsonassert.comparator.DefaultComparator;

public class BeaconDataUtil {
    /**
     * Convert collection of iBeacon into JSONArray.
     * 
     * @param iBeacons
     * @return JSONArray
     * @throws JSONException
     */
    public static JSONArray beaconsToJSON(Collection<IBeacon> iBeacons)
            throws JSONException {
        JSONArray json = new JSONArray();
        // Each beacon adds one object, so an empty collection gives an empty array.
        for (Iterator<IBeacon> beacon = iBeacons.iterator(); beacon.hasNext();) {
            IBeacon bn = beacon.next();
            JSONObject obj = new JSONObject();
            String beaconUUID;
            // Three known proximity UUIDs map to short codes, and any other UUID maps to "9", so
            // unknown UUIDs with equal major and minor get the same id.
            if (bn.getProximityUuid().equals("e2c56db5-dffb-48d2-b060-d0f5a71096e0"))
                beaconUUID = "0";
            else if (bn.getProximityUuid().equals("d3556e50-c856-11e3-8408-0221a885ef40"))
                beaconUUID = "1";
            else if (bn.getProximityUuid().equals("fe011df0-46f7-11e4-916c-0800200c9a66"))
                beaconUUID = "1001";
            else
                beaconUUID = "9";
            // For example, code "1" with major 5 and minor 12 gives "1-5-12".
            String id = String.format("%s-%d-%d", beaconUUID, bn.getMajor(), bn.getMinor());
            obj.put("id", id);
            obj.put("px", bn.getProximity());
            json.put(obj);
        }
        return json;
    }

    /**
     * Compare two JSONArray of beacons, allowing no extra fields.
     * 
     * @param beacons1
     * @param beacons2
     * @return
     * @throws JSONException
     */
    public static boolean compareBeacons(JSONArray beacons1, JSONArray beacons2)
            throws JSONException {
        JSONCompareResult result;
        DefaultComparator comparator = new DefaultComparator(
                JSONCompareMode.NON_EXTENSIBLE);
        // Non-extensible mode ignores array order but fails on extra fields; passed() is true only
        // on a full match.
        result = comparator.compareJSON(beacons1, beacons2);
        return result.passed();
    }

    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            // The string is encoded in the platform default charset before hashing.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable, and callers then get an empty string.
        return "";
    }

    public static IBeacon[] sortBeaconByMajorAndMinor(Collection<IBeacon> iBeacons, boolean descend) {
        // Sorts a new array, so the order of the given collection is left as it was.
        IBeacon[] list = iBeacons.toArray(new IBeacon[0]);
        Arrays.sort(list,  new BeaconComparator(descend));
        return list;
    }

    private static class BeaconComparator implements Comparator<IBeacon> {
        private int factor = 1;

        public BeaconComparator(boolean descend) {
            if (descend)
                factor = -1;
        }

        @Override
        public int compare(IBeacon lhs, IBeacon rhs) {
            // With descend, comparing (1,5) to (1,7) gives a minor result of -1, times -1 is 1, so
            // (1,7) sorts first.
            int result = Integer.valueOf(lhs.getMajor()).compareTo(Integer.valueOf(rhs.getMajor()));
            if (result != 0)
                return factor * result;
            result = Integer.valueOf(lhs.getMinor()).compareTo(Integer.valueOf(rhs.getMinor()));
            return factor * result;
        }
    }
}
