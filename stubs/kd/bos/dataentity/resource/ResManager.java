/* Stand-in for the host business platform: resource texts, given back as written in the code. */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String resourceGroup) {
        return text;
    }
}
