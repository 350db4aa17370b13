// Stands in for the mDNS lookup of org.xbill.mDNS (mdnsjava), which no registry serves; hands on to org.jmdns:jmdns.
package org.xbill.mDNS;

import java.io.IOException;
import java.util.ArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class Lookup {

    private static final long TIMEOUT_MILLIS = 5000;

    private final String[] names;

    /**
     * type and dclass are ignored in this stub, whereas mdnsjava's Lookup queries with that record
     * type and class.
     */
    public Lookup(String[] names, int type, int dclass) {
        this.names = names;
    }

    public ServiceInstance[] lookupServices() throws IOException {
        ArrayList<ServiceInstance> services = new ArrayList<ServiceInstance>();
        JmDNS jmdns = JmDNS.create();
        try {
            for (String name : names) {
                for (ServiceInfo info : jmdns.list(name, TIMEOUT_MILLIS)) {
                    services.add(new ServiceInstance(info));
                }
            }
        } finally {
            jmdns.close();
        }
        return services.toArray(new ServiceInstance[services.size()]);
    }
}
