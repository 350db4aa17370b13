// Stands in for a service found by org.xbill.mDNS (mdnsjava), which no registry serves; wraps a jmdns ServiceInfo.
package org.xbill.mDNS;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.ServiceInfo;

public class ServiceInstance {

    private final Map<String, String> textAttributes = new HashMap<String, String>();

    ServiceInstance(ServiceInfo info) {
        for (Enumeration<String> keys = info.getPropertyNames(); keys.hasMoreElements();) {
            String key = keys.nextElement();
            textAttributes.put(key, info.getPropertyString(key));
        }
    }

    public Map<String, String> getTextAttributes() {
        return textAttributes;
    }
}
